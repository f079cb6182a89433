/*
 * Performs one GET request carrying the given cookie on a background thread and passes the reply
 * text to a Handler. The constructor stores its arguments and starts httpthread at once. The
 * thread sends retnum with the decoded body for a 200 reply, 101 for any other status, and 102
 * when an exception is thrown.
 */
package cn.fenverio.bell;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//用于通用AJAX通信，兼容http
public class httpajax {

private Handler MyHandle;
private int retnum;
private String usercookie;
private String urlstr;
public httpajax(Handler handles,int returnnum,String url,String cookie){
    MyHandle=handles;
    retnum=returnnum;
    usercookie=cookie;
    urlstr=url;
    // All fields are assigned before the thread starts, because the thread reads them as soon as
    // it runs.
    new Thread(new httpthread()).start();
}

class httpthread implements Runnable {
    public Message ThreadMsg;
    public HttpURLConnection conn;
    public void run() {
        try {
                //打开HttpURLConnection连接
                conn = (HttpURLConnection) new URL(urlstr).openConnection();
                //设置获取信息方式
                conn.setRequestMethod("GET");
                //设置连接超时时间
                conn.setConnectTimeout(3000);
                //设置读取超时时间
                conn.setReadTimeout(3000);
                //设置Cookie
                conn.setRequestProperty("Cookie", usercookie);
                //设置返回文字编码
                conn.setRequestProperty("Accept-Charset", "gb2312");
                //连接打开
                conn.connect();
                // The body is read one character at a time through a gb2312 reader. The text is
                // then turned back into bytes with the platform default charset and read again as
                // UTF-8.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream is = new BufferedInputStream(
                            conn.getInputStream());
                    InputStreamReader isr = new InputStreamReader(is, "gb2312");
                    StringBuffer buffer = new StringBuffer();
                    int ch = 0;
                    while ((ch = isr.read()) != -1) {
                        buffer.append((char) ch);
                    }
                    is.close();
                    String newString = new String(buffer.toString().getBytes(),
                            "UTF-8");
                    ThreadMsg = MyHandle.obtainMessage();
                    ThreadMsg.what=retnum;
                    ThreadMsg.obj=newString;
                    MyHandle.sendMessage(ThreadMsg);
                }else{
                    ThreadMsg = MyHandle.obtainMessage();
                    ThreadMsg.what=101;
                    ThreadMsg.obj="";
                    MyHandle.sendMessage(ThreadMsg);
                }
        }catch (Exception e) {
            ThreadMsg = MyHandle.obtainMessage();
            ThreadMsg.what=102;
            ThreadMsg.obj="";
            MyHandle.sendMessage(ThreadMsg);
        }finally {
            // This runs on every path, so the connection is released whether the request
            // succeeded, got another status or threw.
            if (conn != null) conn.disconnect();
        }
    }
}


}
