/*
 * Lets a logged-in user change their password on the server. The button handler checks the two
 * new-password entries locally. It then starts a background thread that sends the old and new
 * passwords as GB2312-encoded query parameters, together with the session cookie taken from the
 * starting intent. The reply text comes back to the main thread through the handler, which maps a
 * one-character reply to a toast and decides whether the screen closes. When the activity is
 * started with message code 61, the old-password field is prefilled and hidden, so only the new
 * password must be typed.
 */
package cn.fenverio.bell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ChangPassActivity extends AppCompatActivity {
    EditText oldpass;
    EditText newpass;
    EditText newpass2;
    /**
     * Session cookie handed over by the login screen; it is sent unchanged as the Cookie header of
     * the change request.
     */
    String usercookie;
    Intent intent;
    String serverurl;
    /**
     * Trimmed entries captured on the UI thread in changepassvoid before the worker starts; the
     * worker reads these fields rather than the views.
     */
    String oldpassstr;
    String newpassstr;
    boolean isFirst;
    /**
     * Created in onCreate; the worker posts every outcome through it, so no request may start
     * before onCreate has run.
     */
    public Handler MyHandle2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chang_pass);
        intent=this.getIntent();
        // Defaults to 0 when the extra is absent, so only an explicit 61 switches to first-login
        // mode.
        int INUM=intent.getIntExtra("message",0);
        serverurl=intent.getStringExtra("serverurl");
        usercookie=intent.getStringExtra("cookie");
        oldpass=(EditText)findViewById(R.id.oldpass);
        newpass=(EditText)findViewById(R.id.newpass);
        newpass2=(EditText)findViewById(R.id.newpass2);
        isFirst=false;
        if(INUM==61){
            isFirst=true;
            TextView tip1= (TextView) findViewById(R.id.tip1);
            tip1.setText("首次登陆必须修改初始密码,新密码至少六位且由数字和字母组成。");
            // Because the field is hidden, it is filled here; changepassvoid reads it like any
            // other entry and sends it as str1.
            oldpass.setText("1234");
            oldpass.setVisibility(View.INVISIBLE);
            TextView olt= (TextView) findViewById(R.id.olt);
            olt.setVisibility(View.INVISIBLE);
        }
        MyHandle2= new CPHandler();
    }
    //定义负责接受子线程任务的Handler
    class CPHandler extends Handler {
        public void handleMessage(Message msg){
            // Runs on the main thread; each branch of the worker sends what 1 with a string in
            // obj.
            if (1==msg.what) {
                String reply=msg.obj.toString();
                int tt=0;
                // Only a one-character reply is parsed; anything else stays 0. For example, "1"
                // selects case 1, while "10" or an empty reply falls to case 0 and closes the
                // screen.
                if(reply.length()==1){
                    tt=Integer.parseInt(reply);
                }
                switch(tt){
                    case 0:
                        Toast.makeText(ChangPassActivity.this,"无效登陆，请重新登陆！",Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 1:
                        Toast.makeText(ChangPassActivity.this,"密码修改成功，请使用新密码重新登陆！",Toast.LENGTH_SHORT).show();
                        ChangPassActivity.this.intent.putExtra("message",11);
                        finish();
                        break;
                    case 2:
                        Toast.makeText(ChangPassActivity.this,"原密码错误，请重新输入原密码！",Toast.LENGTH_SHORT).show();
                        ChangPassActivity.this.intent.putExtra("message",11);
                        finish();
                        break;
                    case 3:
                        Toast.makeText(ChangPassActivity.this,"新密码未达要求，密码至少6位，且由字母和数学组成！",Toast.LENGTH_SHORT).show();
                        break;
                    // Replies 4 and 5 are produced by the worker itself, for a non-200 status and
                    // for an I/O failure; the screen stays open so the user can retry.
                    case 4:
                    case 5:
                        Toast.makeText(ChangPassActivity.this,"服务器未正确响应，请确认手机已连接WIFI且雨花石音乐打铃系统正在运行！",Toast.LENGTH_SHORT).show();
                        break;
                    // Any other single digit, 6 to 9, lands here.
                    default:
                        Toast.makeText(ChangPassActivity.this,"您已连续三次输错密码，被限制登陆，请等待五分钟后再试！",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }


    /**
     * Performs the blocking network request off the main thread and reports back through
     * MyHandle2.
     */
    public class UserChangePassRnb implements Runnable{
        private String str;
        private Message ThreadMsg;
        @Override
        public void run(){
            //在 ？后传递参数
            try {
                str=serverurl+"/changepass.html"+"?str1="+URLEncoder.encode(oldpassstr,"gb2312")+"&str2="+URLEncoder.encode(newpassstr,"gb2312");
                URL url = new URL(str);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Both timeouts are 3 seconds; a timeout surfaces as an IOException and becomes
                // reply 5.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("Accept-Charset", "gb2312");
                conn.setRequestProperty("Cookie", usercookie);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader( new InputStreamReader(conn.getInputStream()));
                    str="";
                    String str2;
                    // Lines are joined without separators, so a body of "1" followed by a newline
                    // arrives as "1" and passes the handler's one-character check.
                    while ((str2=reader.readLine() )!= null){
                        str=str+str2;
                    }
                    //  显示从服务器响应流读到的文本数据
                    ThreadMsg = MyHandle2.obtainMessage();
                    ThreadMsg.what = 1;
                    ThreadMsg.obj = str;
                    MyHandle2.sendMessage(ThreadMsg);
                } else {
                    // A non-200 status does not throw; it is reported as the reply "4".
                    ThreadMsg=MyHandle2.obtainMessage();
                    ThreadMsg.what=1;
                    ThreadMsg.obj="4";
                    MyHandle2.sendMessage(ThreadMsg);
                }
            } catch (IOException e) {
                // Malformed URLs, unsupported encodings, timeouts and read errors are all
                // IOExceptions, so each of them is reported as "5".
                ThreadMsg=MyHandle2.obtainMessage();
                ThreadMsg.what=1;
                ThreadMsg.obj="5";
                MyHandle2.sendMessage(ThreadMsg);
            }
        }
    }

    /**
     * Reads and trims all three entries, requires the two new entries to match and the new one to
     * be at least 6 characters, then starts the worker. The letter-and-digit rule named in the
     * messages is not checked here; the server's reply 3 reports it.
     */
    public void changepassvoid(View v){
        oldpassstr=oldpass.getText().toString();
        oldpassstr=oldpassstr.trim();
        newpassstr=newpass.getText().toString();
        newpassstr=newpassstr.trim();
        if(newpassstr.equals(newpass2.getText().toString().trim())){
            // Length is measured after trimming, so "  abc12 " counts as 5 characters and is
            // rejected.
            if(newpassstr.length()<6)
                Toast.makeText(ChangPassActivity.this,"新密码不得少于6位，且由字母和数学组成，请重新输入新密码！",Toast.LENGTH_SHORT).show();
            else
                new Thread(new ChangPassActivity.UserChangePassRnb()).start();
        }else{
            Toast.makeText(ChangPassActivity.this,"新密码两次输入不一致，请重新输入新密码！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes without contacting the server.
     */
    public void quitchangepass(View v){
        finish();
    }
}
