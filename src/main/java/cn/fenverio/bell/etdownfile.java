/*
 * Downloads one named file from the bell server into a local folder on a background thread and
 * reports the outcome to a Handler. The constructor stores its arguments, makes sure the folder
 * exists and starts down_file. That runnable builds the request URL, streams the reply into the
 * file while moving the progress bar, and sends one Message. The caller learns the result only
 * through that message, so it should not read the file before then.
 */
package cn.fenverio.bell;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

//本类用于下载文件
public class etdownfile {
    private int retnum;
    String serverUrl;
    int bellno=0;
    private Handler MyHandle;
    String savefile;
    String usercookie;
    String downfileStr;
    ProgressBar parB;
    int FileLen;
    public etdownfile(Handler h,String serverurl,String cookie, String downfile_name,String path,int returnnum,int blno
            ,ProgressBar Pa){
        MyHandle=h;
        downfileStr=downfile_name;
        // This is plain concatenation, so path must end with a separator: path "bells/" and name
        // "a.mp3" give "bells/a.mp3".
        savefile=path+downfileStr;
        usercookie=cookie;
        retnum=returnnum;
        parB=Pa;
        bellno=blno;
        serverUrl=serverurl;
        File destDir = new File(path);
        // mkdirs also creates any missing parent folders of path.
        if (!destDir.exists()){
            destDir.mkdirs();
        }
        // The thread is started last so that every field it reads is already set. The constructor
        // returns at once and the work goes on in the background.
        new Thread(new down_file()).start();
    }
    class down_file implements Runnable {
        HttpURLConnection conn;
        int downnum=0;
        String url;
        public Message ThreadMsg;
        public void run() {
            byte[] buff = new byte[4096];
            try {
                // The query carries the bell number and the file name, encoded as gb2312 bytes.
                // For serverUrl S, bellno 3 and name "a b.mp3" the URL is
                // S/etmusic.html?str1=3&str2=a+b.mp3&str3=0.
                url=serverUrl+"/etmusic.html?str1="+bellno+"&str2="+URLEncoder.encode(downfileStr,"gb2312")+"&str3=0";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            OutputStream output = null;
            boolean downok = false;
            try {
                //打开HttpURLConnection连接
                conn = (HttpURLConnection) new URL(url).openConnection();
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
                // Any older copy is removed and an empty file is created before connecting, so the
                // previous file is gone even when the request then fails.
                File file=new File(savefile);
                if (file.exists()) file.delete();
                file.createNewFile();
                output = new FileOutputStream(file);
                //连接打开
                conn.connect();
                //取得文件头信息并解析出文件大小
                // The size is -1 when the reply has no Content-Length (a chunked reply); the
                // progress then stays at 0.
                FileLen=conn.getContentLength();
                //取得文件内容
                InputStream input = conn.getInputStream();
                int len = 0;
                while ((len = input.read(buff)) != -1){
                    output.write(buff, 0, len);
                    output.flush();
                    downnum+=len;
                    // The 100L makes the product a long, because downnum*100 as an int would
                    // overflow past about 21 MB. For example, 512000 of 2048000 bytes gives 25.
                    parB.setProgress((int) (downnum*100L/ FileLen));

                }
                // This is set only after the loop reaches end of stream, so any exception above
                // leaves it false and the handler gets the failure code.
                downok = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();

            }catch (IOException e) {
                e.printStackTrace();

            } finally {
                // The message is sent from finally, so the handler always hears back. It gets
                // retnum with the save path, or retnum+1 with an empty string if the download
                // failed or closing the file throws.
                if (conn != null) conn.disconnect();
                try {
                    if (output != null) output.close();
                    ThreadMsg = MyHandle.obtainMessage();
                    ThreadMsg.what=downok ? retnum : retnum+1;
                    ThreadMsg.obj=downok ? savefile : "";
                    MyHandle.sendMessage(ThreadMsg);
                } catch (IOException e) {
                    ThreadMsg = MyHandle.obtainMessage();
                    ThreadMsg.what=retnum+1;
                    ThreadMsg.obj="";
                    MyHandle.sendMessage(ThreadMsg);
                    e.printStackTrace();
                }
                System.out.println("success");
            }
        }
    }

}
