/*
 * Login screen. It restores the saved username, password, server address and remember flag from
 * private SharedPreferences. On the login button it validates input, saves preferences and starts
 * a background thread that sends a GET login request with GB2312-encoded credentials. The worker
 * reads the Set-Cookie and Server headers, turns the outcome into a numeric code and posts it to
 * EbHandler. On the main thread, EbHandler either shows a toast or opens the control screen or the
 * forced password-change screen, passing along the server URL and cookie. The username, password,
 * serverurl and userCookerStr fields are shared between the UI thread and the worker, and
 * UserLogin sets the first three before the thread starts.
 */
package cn.fenverio.bell;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Name of the preferences file read in onCreate and written in UserLogin.
     */
    private static final String INIfileName="EtBellIni";
    EditText U1;
    public String username;
    EditText P1;
    public String password;
    EditText IP1;
    public int rememuserpass;
    CheckBox Rem1;
    public Handler MyHandle;
    /**
     * Values of the Set-Cookie header as joined by the worker with the list brackets removed;
     * forwarded to the next screen.
     */
    public String userCookerStr;
    public String serverurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userCookerStr="";
        setContentView(R.layout.activity_main);
        U1=(EditText)findViewById(R.id.username);
        P1=(EditText)findViewById(R.id.password);
        IP1=(EditText)findViewById(R.id.ServerIp);
        Rem1=(CheckBox) findViewById(R.id.RemUserAndPass);
        SharedPreferences mySharePreferences = super.getSharedPreferences(INIfileName, MODE_PRIVATE);
        U1.setText(mySharePreferences.getString("username", ""));
        P1.setText(mySharePreferences.getString("password", ""));
        // Defaults to just the scheme, so on first run the user only adds the host part.
        String sURL=mySharePreferences.getString("serverurl","http://");
        IP1.setText(sURL);
        // A local variable, separate from the field of the same name; a missing key yields 1, so
        // the box starts checked.
        int rememuserpass=mySharePreferences.getInt("IsRem", 1);
        if(rememuserpass == 1)
            Rem1.setChecked(true);
        else
            Rem1.setChecked(false);
        // Must exist before any login thread runs, since the worker posts to it.
        MyHandle= new EbHandler();
        // 以下为查看权限处理部分
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            TextView myTV=(TextView) findViewById(R.id.main_bottom_TV);
            myTV.setText("软件正常运行需要存储和麦克风权限(录音和无线话筒功能)，请在登陆后予以授权，否则不能正常工作！\n示例网络工作室 www.bellstudio.example");
        }
    }

    class EbHandler extends Handler {
        public void handleMessage(Message msg){
            // Codes come from the worker: a one-character body parsed as its digit, 5 to 7 for an
            // unexpected Server header, 11 for a non-200 status and 12 for any exception. Codes
            // with no case, such as 8 or 9, show nothing.
            switch(msg.what){
                case 0:
                    Toast.makeText(MainActivity.this,"远程控制已被关闭，请至打铃系统的音控面板中打开远程控制！",Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    // Successful login opens the control screen with message 1 and the cookie;
                    // this activity is not finished, so it stays on the back stack.
                    Intent intent=new Intent(MainActivity.this,ControlActivity.class);
                    intent.putExtra("message",1);
                    intent.putExtra("ServerUrl",serverurl);
                    intent.putExtra("cookie",userCookerStr);
                    startActivity(intent);
                    break;
                case 2:
                    Toast.makeText(MainActivity.this,"帐号或密码错误，请检查后再登陆！",Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // Code 3 opens the password-change screen with 61, which hides the
                    // old-password field there.
                    Intent intent1=new Intent(MainActivity.this,ChangPassActivity.class);
                    intent1.putExtra("message",61);
                    intent1.putExtra("serverurl",serverurl);
                    intent1.putExtra("cookie",userCookerStr);
                    startActivity(intent1);
                    break;
                case 11:
                case 12:
                    Toast.makeText(MainActivity.this,"连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！",Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(MainActivity.this,"您已连续三次输错密码，已被限制登陆，请等待五分钟后再试！",Toast.LENGTH_LONG).show();
                    break;
                case 5:
                case 6:
                    // obj holds the bracketed Server header text, or the body when the digit came
                    // from the server reply, and it is shown in front of the message.
                    String sval=msg.obj.toString();
                    Toast.makeText(MainActivity.this,sval+"雨花石音乐打铃系统版本太旧，请到电脑下载安装最新版雨花石音乐打铃系统！",Toast.LENGTH_LONG).show();
                    break;
                case 7:
                    sval=msg.obj.toString();
                    Toast.makeText(MainActivity.this,sval+"手机APP版本太旧，请安装最新版的手机远程控制APP！",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    //结束程序
    public void appquit(View a){
        // After finish, System.exit ends the whole process, including any login thread still
        // running.
        finish();
        System.exit(0);
    }
    //离线录音回放
    public void lixianuserrec(View b){
        // Opens playback without any server contact; the string "null" is passed for cookie and
        // URL, with LiXian set to 1.
        Intent intent=new Intent(MainActivity.this,RecPlay_Activity.class);
        intent.putExtra("cookie","null");
        intent.putExtra("URL","null");
        intent.putExtra("LiXian",1);
        startActivity(intent);
    }

    /**
     * Clears all WebView cookies through CookieManager and syncs the change; it runs at the start
     * of each login.
     */
    private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Sends the login request and classifies the result into a message code for MyHandle. The
     * connection is kept in a field so the finally block can disconnect it.
     */
    public class UserLoginRunnable implements Runnable{
        public HttpURLConnection conn;
        @Override
        public void run(){
            //在 ？后传递参数
            String App="ETAPP";
            try {
                URL url = new URL(serverurl+"/userlogin.html"+"?str1="+URLEncoder.encode(username,"gb2312")+"&str2="+URLEncoder.encode(password,"gb2312"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // 请求gb2312编码的内容
                conn.setRequestProperty("Accept-Charset", "gb2312");
                conn.setRequestProperty("Authorization", App);
                conn.connect();
                // If Set-Cookie or Server is absent, get returns null and the toString call below
                // throws, which ends in code 12.
                Map<String,List<String>> mp=conn.getHeaderFields();

                // List.toString gives "[a, b]"; stripping the brackets leaves the cookie strings
                // joined by ", ", so "[sid=1]" becomes "sid=1".
                userCookerStr=mp.get("Set-Cookie").toString();
                userCookerStr=userCookerStr.replace("[","");
                userCookerStr=userCookerStr.replace("]","");
                String SERVERmsg=mp.get("Server").toString();
                // Headers are read before the status is checked; a non-200 status posts 11.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Message Nmsg=MyHandle.obtainMessage(11);
                    MyHandle.sendMessage(Nmsg);
                } else { if("[ethomewsv-20-]".equals(SERVERmsg)){
                    BufferedInputStream bis=new BufferedInputStream(conn.getInputStream());
                    InputStreamReader isr=new InputStreamReader(bis,"gb2312");
                    StringBuffer  MyreadMSG = new StringBuffer();
                    int ch;
                    // The body is read one character at a time through a GB2312 reader; the result
                    // is turned back into bytes with the default charset and decoded again as
                    // UTF-8.
                    while((ch = isr.read())!= -1){
                        MyreadMSG.append((char)ch);
                    }
                    bis.close();
                    String strBack =new String(MyreadMSG.toString().getBytes(),"UTF-8");
                    int MSG1=0;
                    // Only a one-character body becomes a code. For example, "1" posts 1 and opens
                    // the control screen, while a longer body posts 0, which is shown as remote
                    // control switched off.
                    if(strBack.length()==1){MSG1=Integer.parseInt(strBack);}
                    Message Nmsg=MyHandle.obtainMessage(MSG1);
                    Nmsg.obj= strBack;
                    MyHandle.sendMessage(Nmsg);
                }
                else {
                    Message Nmsg;
                    // The header is split on dashes: anything other than three parts gives 5, a
                    // middle part below 21 gives 6, and otherwise 7 is posted. "[x-19-y]" gives 6
                    // and "[x-22-y]" gives 7, and a non-numeric middle part throws and ends in 12.
                    if(SERVERmsg.split("-").length!=3){
                        Nmsg=MyHandle.obtainMessage(5);
                        Nmsg.obj=SERVERmsg;
                    }
                    else if(Integer.parseInt(SERVERmsg.split("-")[1])<21){
                        Nmsg=MyHandle.obtainMessage(6);
                        Nmsg.obj=SERVERmsg;
                    }
                    else{
                        Nmsg=MyHandle.obtainMessage(7);
                        Nmsg.obj=SERVERmsg;
                    }
                    MyHandle.sendMessage(Nmsg);
                }
                }
            } catch (Exception e) {
                // Any exception posts 12, and the handler shows the same connection toast for 11
                // and 12.
                Message Nmsg=MyHandle.obtainMessage(12);
                MyHandle.sendMessage(Nmsg);
            } finally {
                // conn stays null when building the URL or opening the connection throws, hence
                // the check.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Clears cookies and reads and trims the three inputs, stopping with a toast at the first
     * empty one. It then saves preferences and starts the worker, so the worker sees this tap's
     * values.
     */
    public void UserLogin(View a){
        removeCookie(this);
        username=U1.getText().toString();
        username=username.trim();
        password=P1.getText().toString();
        password=password.trim();
        serverurl=IP1.getText().toString();
        serverurl=serverurl.trim();

        if(username.length()==0) {
            Toast.makeText(MainActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        if(password.length()==0) {
            Toast.makeText(MainActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(serverurl.length()==0) {
            Toast.makeText(MainActivity.this, "请输入运行雨花石音乐打铃系统的电脑的IP地址，可到打铃系统音控面板中复制！", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences myini = super.getSharedPreferences(INIfileName, MODE_PRIVATE);
        // 2030年以后提示更新，不再登陆
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calendar.getTime());
        // Past the cut-off year, only a dialog is shown, and the method returns before preferences
        // are saved or any request is sent.
        if (calendar.get(Calendar.YEAR) > 2030) {
            final AlertDialog isExit = new AlertDialog.Builder(MainActivity.this).create();
            // 设置对话框标题
            isExit.setTitle("更新提醒！");
            // 设置对话框消息
            isExit.setMessage("手机APP已过期，请马上更新，以获得得好的使用体验！更新网址：\nhttp://www.bellstudio.example！");
            // 添加选择按钮并注册监听
            isExit.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // 显示对话框
            isExit.show();
            return;
        }
        SharedPreferences.Editor mySharePreferencesEdit = myini.edit();
        int rememuserpass=0;
        // When the box is unchecked, the saved username and password are blanked, but the server
        // URL is still stored below.
        if(Rem1.isChecked())
        {
            rememuserpass=1;
            mySharePreferencesEdit.putString("username", username);
            mySharePreferencesEdit.putString("password", password);
            mySharePreferencesEdit.putInt("IsRem", rememuserpass);
        }
        else{
            rememuserpass=0;
            mySharePreferencesEdit.putString("username", "");
            mySharePreferencesEdit.putString("password", "");
            mySharePreferencesEdit.putInt("IsRem", rememuserpass);
        }
        mySharePreferencesEdit.putString("serverurl", serverurl);
        // commit writes synchronously on the main thread, so the values are on disk before the
        // request starts.
        mySharePreferencesEdit.commit();
        new Thread(new MainActivity.UserLoginRunnable()).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
