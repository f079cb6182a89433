/*
 * Keeps the server address and login cookie handed over by the login screen, and asks for the
 * microphone and storage permissions when created. Each button then opens its function screen with
 * both values attached.
 */
package cn.fenverio.bell;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The screen after login: asks for the microphone and storage permissions, then opens each function
 * with the server address and the login cookie.
 */
public class ControlActivity extends AppCompatActivity {
    String serverurl;
    String usercookie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        Intent intent = getIntent();
        serverurl = intent.getStringExtra("ServerUrl");
        usercookie = intent.getStringExtra("cookie");
        // 登陆后申请录音和存储权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    //录音广播
    public void recplay_void(View v) {
        openscreen(RecPlay_Activity.class, "URL");
    }

    //临时铃点
    public void lingshiadd_void(View v) {
        openscreen(LingShiAddActivity.class, "URL");
    }

    //无线话筒
    public void wifimic_void(View v) {
        openscreen(WifiMicActivity.class, "URL");
    }

    //修改密码
    public void changepass_void(View v) {
        // The password screen reads the address under the key "serverurl", and the other three
        // screens read it under "URL".
        openscreen(ChangPassActivity.class, "serverurl");
    }

    /**
     * Every screen opened here gets the cookie under "cookie"; only the key for the address
     * changes, with urlname.
     */
    private void openscreen(Class<?> screen, String urlname) {
        Intent intent = new Intent(ControlActivity.this, screen);
        intent.putExtra(urlname, serverurl);
        intent.putExtra("cookie", usercookie);
        startActivity(intent);
    }
}
