/*
 * Uploads a local file as a multipart form POST on a background thread and reports the outcome to
 * a Handler. The constructor stores its arguments and starts up_file. That runnable checks the
 * file, writes a hand-built multipart body in chunks while moving the progress bar, and hands the
 * server's reply text to the handler. The handler receives retnum with the reply after a 200
 * response, retnum+1 with a message text when the file is missing or too large, and 102 when an
 * IOException occurs.
 */
package cn.fenverio.bell;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class etupfile {
    private Handler MyHandle;
    private int retnum;
    private String urlstr;
    private String usercookie;
    private String up_file_name;
    ProgressBar Pbar;



public etupfile(Handler handles,int returnnum,String url,String cookie,String fileName,ProgressBar p){
    MyHandle=handles;
    retnum=returnnum;
    usercookie=cookie;
    urlstr=url;
    Pbar=p;
    up_file_name=fileName;
    new Thread(new up_file()).start();
}

    /**
     * Returns the text after the last '/', or the whole string when there is none: "dir/ring.mp3"
     * gives "ring.mp3".
     */
    private String getFileName(String pathandname){

        int start=pathandname.lastIndexOf("/");
        if(start!=-1){
            return pathandname.substring(start+1);
        }else{
            return pathandname;
        }
    }

    class up_file implements Runnable {
        Message ThreadMsg;
        private DataOutputStream outputStream = null;
        String onlyfilename=null;
        String sTS;
        String eTS;
        public void run() {
            // An empty name ends the thread before any message is sent, so the handler hears
            // nothing for this call.
            if(up_file_name.length()==0){
                return;
            }

            onlyfilename=getFileName(up_file_name);

            // sTS opens the single form part named Upfilename1, which carries only the bare file
            // name, and eTS closes the body. The boundary text appears here and in the
            // Content-Type header below, so a change must be made in all three places.
            sTS = "-------------e4agtab2323gaw\r\nContent-Disposition: form-data; name=\"Upfilename1\"; filename=\""
                    + onlyfilename + "\"\r\nContent-Type: audio/mpeg\r\n\r\n";
            eTS = "\r\n-------------e4agtab2323gaw--\r\n";

            File file=new File(up_file_name);
            if(!file.exists()) {
                ThreadMsg = MyHandle.obtainMessage();
                ThreadMsg.what=retnum+1;
                ThreadMsg.obj="文件未找到，上传失改！";
                MyHandle.sendMessage(ThreadMsg);
                return;
            }

            try {
                FileInputStream filestream = new FileInputStream(file);
                // available() serves both as the file size for the 50000000-byte limit and as the
                // denominator of the progress percentage.
                long totalfilesize = filestream.available();
                if(totalfilesize>50000000) {
                    ThreadMsg = MyHandle.obtainMessage();
                    ThreadMsg.what=retnum+1;
                    ThreadMsg.obj="文件太大，无法上传！（文件必须小于50M）";
                    MyHandle.sendMessage(ThreadMsg);
                    return;
                }
                long totalBytesSent = sTS.length()+eTS.length();
                HttpURLConnection conn = (HttpURLConnection) new URL(urlstr)
                        .openConnection();
                conn.setRequestProperty("Cookie", usercookie);
                // Chunked mode sends the body in 256 KB pieces, so the whole body does not have to
                // be buffered to work out a Content-Length.
                conn.setChunkedStreamingMode(256 * 1024);// 256KB
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "gb2312");
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=-------------e4agtab2323gaw");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setConnectTimeout(3000);// 3 second
                conn.setReadTimeout(3000); // 3 second
                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.write(sTS.getBytes("gb2312"));
                // Each pass reads at most 262144 bytes, so a 600000-byte file goes out as 262144,
                // 262144 and 75856. When available() reaches 0 the read has length 0 and returns
                // 0, which ends the loop. An empty file sends only sTS and eTS.
                int bufferSize = Math.min(filestream.available(), 262144);
                byte[] bufferOut = new byte[bufferSize];
                int bytesRead = filestream.read(bufferOut, 0, bufferSize);
                while (bytesRead > 0) {
                    outputStream.write(bufferOut, 0, bufferSize);
                    totalBytesSent += bufferSize;
                    Pbar.setProgress((int) (totalBytesSent * 100 / totalfilesize));
                    bufferSize = Math.min(filestream.available(), 256 * 1024);
                    bytesRead = filestream.read(bufferOut, 0, bufferSize);
                }
                outputStream.write(eTS.getBytes("gb2312"));
                filestream.close();
                outputStream.flush();
                outputStream.close();
                // Closing the output stream above ends the request body; getResponseCode then
                // waits for the reply. The body is decoded as gb2312, re-encoded with the platform
                // default charset and decoded again as UTF-8 before it goes to the handler.
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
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
                }
            } catch (IOException e) {
                ThreadMsg = MyHandle.obtainMessage();
                ThreadMsg.what=102;
                ThreadMsg.obj="";
                MyHandle.sendMessage(ThreadMsg);
                e.printStackTrace();
            }
        }
    }

}
