/*
 * Screen for adding a one-off bell entry. The user enters a start time, an optional stop time and
 * a volume, then picks a sound: a server preset, a file uploaded earlier, or a local audio file.
 * onCreate asks the server for the lists, and LS_Handler handles each background result by its
 * message code: it fills the spinners, plays downloaded previews, and reacts to upload and add
 * replies. lsaddbellshixian validates the times and sends the addls.html request; for a local file
 * it uploads first and is called again from the handler once the upload reports OK. All previews
 * share one MediaPlayer, and preview downloads under rootPath are deleted when the screen is
 * destroyed.
 */
package cn.fenverio.bell;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LingShiAddActivity extends AppCompatActivity {
    /**
     * The handler passed to every background request; the message code of each result selects the
     * branch in LS_Handler.
     */
    Handler MyHandler;
    public String server_url;
    public String usercookie;
    /**
     * Single player shared by all previews; each new preview stops and resets it first, and
     * onDestroy releases it.
     */
    MediaPlayer mediaplay;

    SeekBar yingliang_sb;
    TextView yltext;
    Button okbutton,qxbutton;
    /**
     * Download folder for preview files; onDestroy deletes the files inside it.
     */
    String rootPath=Environment.getExternalStorageDirectory() + "/etbell/temp/";
    private String UrlStr;
    String up_file_name;
    private int retnum=0;
    Spinner nzbellsp1=null;
    Spinner upfilesp1=null;
    TextView upfilenametv=null;
    RadioButton nzrb=null;
    RadioButton uprb=null;
    RadioButton bdrb=null;
    CheckBox dsstop_cb=null;
    EditText kstime_et=null;
    EditText endtime_et=null;
    TextView jianhao_tv=null;
    /**
     * Filled by case 1 of LS_Handler; nzbelllist and nzbtypelist are index-aligned, so entry i of
     * one describes entry i of the other.
     */
    String[] upfilelist=null;
    String[] nzbelllist=null;
    String[] nzbtypelist=null;
    ArrayAdapter<String> nzbelladapter=null;
    ArrayAdapter<String> upmusicadapter=null;
    Map<String, String> headers=null;
    ProgressBar downpab=null;
    TextView downtiptext=null;
    /**
     * Start time formatted by lsaddbellshixian, shown in the success toast of case 3.
     */
    String bofangshijian=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ling_shi_add);
        Intent  intent = getIntent();
        server_url=intent.getStringExtra("URL");  //服务器地址
        usercookie=intent.getStringExtra("cookie"); //用户cookie
        MyHandler=new LS_Handler();
        kstime_et=(EditText)this.findViewById(R.id.lskstime);
        endtime_et=(EditText)this.findViewById(R.id.lsstoptime);
        jianhao_tv=(TextView) this.findViewById(R.id.ls_jianhao_TV);
        nzbellsp1=(Spinner)this.findViewById(R.id.ls_nzbelllist_SP);
        upfilesp1= (Spinner) this.findViewById(R.id.ls_upbelllist_SP);
        upfilenametv=(TextView) this.findViewById(R.id.sel_up_file_name_TV);
        nzrb=(RadioButton)this.findViewById(R.id.usernz_RB);
        uprb=(RadioButton)this.findViewById(R.id.userup_RB);
        bdrb=(RadioButton)this.findViewById(R.id.userbd_RB);
        dsstop_cb=(CheckBox)this.findViewById(R.id.ls_xuanzestoptime);
        downpab=(ProgressBar)this.findViewById(R.id.ls_upfileprogress);
        downtiptext=(TextView)this.findViewById(R.id.ls_upanddowstip_TV);
        yingliang_sb=(SeekBar) this.findViewById(R.id.lsyingliang);
        okbutton=(Button)this.findViewById(R.id.lingshiokbut);
        qxbutton=(Button) this.findViewById(R.id.lingshiquxiaobut);
        yltext=(TextView)this.findViewById(R.id.ls_yingliang_TV);
        yingliang_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows ten times the bar position, e.g. position 7 reads 70; the same
                // scaled value is sent as str9.
                yltext.setText("音量："+progress*10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        headers = new HashMap<String,String>();  //设置HTTP请求头信息
        headers.put("Cookie",usercookie);
        headers.put("Charset","gb2312");
        // Code 1 matches the list-parsing branch of LS_Handler, which fills both spinners; until
        // that reply arrives the spinners have no adapter.
        new httpajax(MyHandler,1,server_url+"/getbf.html",usercookie);
        mediaplay=new MediaPlayer();
    }
    /*停止试听音乐*/
    public void stopsjplay(View view){
        // stop followed by reset returns the player to its idle state, so a later preview can set
        // a new data source.
        mediaplay.stop();
        mediaplay.reset();
    }
    /*对各个按钮进行播放音乐的操作*/
    public void playmusic(View view){
        String sjfilepath="";
        // The checked radio button picks the source: a server preset or uploaded file is
        // downloaded first and played when message 10 arrives, while a local file is played
        // directly.
        if(nzrb.isChecked()){
            int nzbellindex=nzbellsp1.getSelectedItemPosition();
            // Entries whose type is dir stand for a folder of music and cannot be previewed as one
            // file.
            if(nzbtypelist[nzbellindex].equals("dir")){
                Toast.makeText(this,"该铃声为音乐目录播放，包括许多音乐文件，无法下载试听！",Toast.LENGTH_SHORT).show();
            }else{
                // The download name joins the name and type entries of the same index; the index
                // argument is shifted by one, the same offset used for str4 when adding.
                new etdownfile(MyHandler,server_url,usercookie,nzbelllist[nzbellindex]+nzbtypelist[nzbellindex],rootPath,10,nzbellindex+1,downpab);
                downpab.setProgress(0);
                downtiptext.setText("正在下载，请稍候……");
                downtiptext.setVisibility(View.VISIBLE);
                downpab.setVisibility(View.VISIBLE);
            }
        }else if(uprb.isChecked()){
            // Uploaded files are requested by their displayed name, with 0 as the index argument.
            new etdownfile(MyHandler,server_url,usercookie,upfilesp1.getSelectedItem().toString(),rootPath,10,0,downpab);
            downpab.setProgress(0);
            downtiptext.setText("正在下载，请稍候……");
            downtiptext.setVisibility(View.VISIBLE);
            downpab.setVisibility(View.VISIBLE);
        }else if(bdrb.isChecked()){
            // A non-empty path is the signal below that a data source was set and playback should
            // be prepared.
            sjfilepath=up_file_name;
            try {
                mediaplay.stop();
                mediaplay.reset();
                mediaplay.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaplay.setDataSource(up_file_name);
            } catch (IOException e) {
                // Clearing the path skips prepareAsync, since no data source was set.
                sjfilepath="";
                Toast.makeText(LingShiAddActivity.this, "文件："+up_file_name+"播放失败！" ,Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        // Only the local-file branch sets sjfilepath, so server sources rely on message 10 for
        // playback.
        if(sjfilepath.length()>0){
            // Preparation is asynchronous; the listener starts playback once the player is ready.
            mediaplay.prepareAsync();
            mediaplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        }
    }
    /*选择使用系统铃声*/
    public void usernz_void(View view){
        nzbellsp1.setVisibility(View.VISIBLE);
        upfilesp1.setVisibility(View.INVISIBLE);
        upfilenametv.setVisibility(View.INVISIBLE);
        // The three radio buttons are kept exclusive by hand: each handler unchecks the other two
        // and shows only the matching picker.
        uprb.setChecked(false);
        bdrb.setChecked(false);
    }
    /*选择使用服务器之前上传的手机音乐作为铃声*/
    public void userup_void (View view){
        nzrb.setChecked(false);
        bdrb.setChecked(false);
        nzbellsp1.setVisibility(View.INVISIBLE);
        upfilesp1.setVisibility(View.VISIBLE);
        upfilenametv.setVisibility(View.INVISIBLE);
    }
    /*使用手机内部音乐作为铃声*/
    public void userbd_void(View view){
        nzrb.setChecked(false);
        uprb.setChecked(false);
        bdrb.setChecked(true);
        nzbellsp1.setVisibility(View.INVISIBLE);
        upfilesp1.setVisibility(View.INVISIBLE);
        upfilenametv.setVisibility(View.VISIBLE);
        // Opens an audio picker; request code 1 is matched in onActivityResult, which stores the
        // chosen path in up_file_name.
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 1);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop before release ends any running preview; deleteDir then removes the downloaded
        // preview files but keeps the folders.
        mediaplay.stop();
        mediaplay.release();
        deleteDir(rootPath);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // A content URI may resolve to null, e.g. when the query finds no row; null
                // becomes an empty string so the length checks work.
                up_file_name=getRealFilePath(this,uri);
                if(up_file_name==null){
                    up_file_name="";
                }
                if(up_file_name.length()>0){
                    upfilenametv.setText(getFileName(up_file_name));
                }
            }else{
                // Cancelling clears any earlier choice, so adding with the local option then
                // reports that no music was chosen.
                up_file_name="";
                upfilenametv.setText("");
            }
        }
    }
    public void ls_dingshistop_void(View view){
        // The stop-time field and its dash are shown only while timed stop is checked;
        // lsaddbellshixian reads that field only in the same case.
        if(dsstop_cb.isChecked()){
            endtime_et.setVisibility(View.VISIBLE);
            jianhao_tv.setVisibility(View.VISIBLE);
        }else{
            endtime_et.setVisibility(View.INVISIBLE);
            jianhao_tv.setVisibility(View.INVISIBLE);
        }
    }
    /*获取文件名函数*/
    private String  getFileName( String pathandname){
        // E.g. /sdcard/music/a.mp3 gives a.mp3; a name without a slash comes back unchanged.
        int start=pathandname.lastIndexOf("/");
        if (start!=-1){
            return pathandname.substring(start+1);
        }else{
            return pathandname;
        }
    }
    /*对获取到的数据进行处理*/
    class LS_Handler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Each message needs a non-null obj, because it is turned into a string before the
            // code is checked.
            String val=msg.obj.toString();
            switch (msg.what) {
                case 0:    //获取信息失败
                    Toast.makeText(LingShiAddActivity.this, "获取信息失败，请重新登陆" ,Toast.LENGTH_SHORT).show();
                    break;
                case 1: //获取到铃声列表等信息，并把他们加入到相应的组件里面
                    // The reply holds three sections split by ||: uploaded file names, preset
                    // names and preset types, each split by |; e.g. u1|u2||n1|n2||t1|t2 gives two
                    // uploaded names and two presets typed t1 and t2.
                    String[] valist=val.split("\\|\\|");
                    // Any other section count means the reply is not the expected list, so the
                    // screen closes.
                    if(valist.length!=3){
                        Toast.makeText(LingShiAddActivity.this, "连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：12903）" ,Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    nzbelllist=null;
                    upfilelist=null;
                    upfilelist=valist[0].split("\\|");
                    nzbelllist=valist[1].split("\\|");
                    nzbtypelist=valist[2].split("\\|");
                    nzbelladapter=new ArrayAdapter<String>(LingShiAddActivity.this, R.layout.custom_spiner_text_item,nzbelllist);
                    nzbelladapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                    upmusicadapter=new ArrayAdapter<String>(LingShiAddActivity.this, R.layout.custom_spiner_text_item,upfilelist);
                    upmusicadapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                    nzbellsp1.setAdapter(nzbelladapter);
                    upfilesp1.setAdapter(upmusicadapter);
                    break;
                case 3:
                    // Reply to an addls.html request: OK closes the screen; otherwise the
                    // controls, locked during an upload, are enabled again.
                    if(val.equals("OK"))
                    {
                        Toast.makeText(LingShiAddActivity.this, "添加成功！临时铃点将在："+bofangshijian+"播放。" ,Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else{
                        enallButton(true);
                        Toast.makeText(LingShiAddActivity.this, "临时铃点添加失败："+val ,Toast.LENGTH_LONG).show();
                    }
                    break;
                case 6:
                    // Upload finished: OK re-enters lsaddbellshixian with false, so it now sends
                    // the add request with the uploaded file name instead of uploading again.
                    if(val.equals("OK")){
                        try {
                            lsaddbellshixian(false);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }else{
                        enallButton(true);
                        Toast.makeText(LingShiAddActivity.this, "上传文件失败："+val ,Toast.LENGTH_LONG).show();
                    }

                    break;
                case 7:
                    // Failure reply; the controls come back so the user can retry.
                    enallButton(true);
                    Toast.makeText(LingShiAddActivity.this, "临时铃点添加失败："+val ,Toast.LENGTH_LONG).show();
                    break;
                case 10: //下载完成，对下载的音频文件进行操作
                    Toast.makeText(LingShiAddActivity.this, "下载完成,开始播放！" ,Toast.LENGTH_SHORT).show();
                    downtiptext.setVisibility(View.GONE);
                    downpab.setVisibility(View.GONE);
                    // val carries the local path of the downloaded preview file.
                    String filepath=val;
                    try {
                        mediaplay.stop();
                        mediaplay.reset();
                        mediaplay.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaplay.setDataSource(filepath);
                        mediaplay.prepareAsync();
                        mediaplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    } catch (IOException e) {
                        Toast.makeText(LingShiAddActivity.this, "文件："+filepath+"播放失败！" ,Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    Toast.makeText(LingShiAddActivity.this, "返回数据："+val ,Toast.LENGTH_SHORT).show();
                    break;
                // Both connection failure codes close the screen.
                case 101://连接失败
                case 102:
                    Toast.makeText(LingShiAddActivity.this, "连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：12503）" ,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    }
    public void ls_tuichuvoid (View view){
        finish();
    }
    public void lsaddbellvoid (View view) throws UnsupportedEncodingException {
        // True means a local file is uploaded first; the handler later calls again with false.
        lsaddbellshixian(true);
    }
    /**
     * Validates the input and sends one request; ef decides, for the local-file source, between
     * starting the upload and sending the add request after it. All checks run again on the second
     * call and read the same fields, which enallButton(false) kept unchanged during the upload.
     */
    public void lsaddbellshixian(boolean ef) throws UnsupportedEncodingException {
        String kstime=kstime_et.getText().toString();
        String stoptime=endtime_et.getText().toString();
        if(kstime.length()==0){
            Toast.makeText(LingShiAddActivity.this, "请输入播放时间" ,Toast.LENGTH_SHORT).show();
            return;
        }
        int dstop=0;
        if(dsstop_cb.isChecked()){ //选择了定时停止时间
            if(stoptime.length()==0){
                Toast.makeText(LingShiAddActivity.this, "请输入停止时间" ,Toast.LENGTH_SHORT).show();
                return;
            }
            dstop=1;
        }else{
            // Without timed stop, a fixed 0.0.0 stop time passes the checks below and is sent as
            // zeros with str5=0.
            stoptime="0.0.0";
        }
        // Times are written as hour[.minute[.second]] with dots, and missing parts stay 0, e.g.
        // 8.5 means 8:05:00.
        String[] kstimelist=kstime.split("\\.");
        String[] stoptimelist=stoptime.split("\\.");
        // An empty part, e.g. from 8..5, is rejected before parsing.
        for(int i=0;i<kstimelist.length;i++){
            if(kstimelist[i].length()==0){
                Toast.makeText(LingShiAddActivity.this, "开始时间格式错误！" ,Toast.LENGTH_SHORT).show();
                return;
            }
        }
        for(int i=0;i<stoptimelist.length;i++){
            if(stoptimelist[i].length()==0){
                Toast.makeText(LingShiAddActivity.this, "停止时间格式错误！" ,Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if(kstimelist.length>3){
            Toast.makeText(LingShiAddActivity.this, "开始时间格式错误！" ,Toast.LENGTH_SHORT).show();
            return;
        }
        if(stoptimelist.length>3){
            Toast.makeText(LingShiAddActivity.this, "停止时间格式错误！" ,Toast.LENGTH_SHORT).show();
            return;
        }
        int h1=0;
        int m1=0;
        int s1=0;
        try {
        switch(kstimelist.length){
            case 1:
                h1=Integer.parseInt(kstimelist[0]);
                break;
            case 2:
                h1=Integer.parseInt(kstimelist[0]);
                m1=Integer.parseInt(kstimelist[1]);
                break;
            case 3:
                h1=Integer.parseInt(kstimelist[0]);
                m1=Integer.parseInt(kstimelist[1]);
                s1=Integer.parseInt(kstimelist[2]);
                break;
        }
        } catch (NumberFormatException e) {
            Toast.makeText(LingShiAddActivity.this, "开始时间格式错误！" ,Toast.LENGTH_SHORT).show();
            return;
        }
        // The hour may be at most 23, the minute and second at most 59.
        if(h1>23||m1>59||s1>59){
            Toast.makeText(LingShiAddActivity.this, "开始时间格式错误！" ,Toast.LENGTH_SHORT).show();
            return;

        }
        int h2=0;
        int m2=0;
        int s2=0;
        try {
        switch(stoptimelist.length){
            case 1:
                h2=Integer.parseInt(stoptimelist[0]);
                break;
            case 2:
                h2=Integer.parseInt(stoptimelist[0]);
                m2=Integer.parseInt(stoptimelist[1]);
                break;
            case 3:
                h2=Integer.parseInt(stoptimelist[0]);
                m2=Integer.parseInt(stoptimelist[1]);
                s2=Integer.parseInt(stoptimelist[2]);
                break;
        }
        } catch (NumberFormatException e) {
            Toast.makeText(LingShiAddActivity.this, "停止时间格式错误！" ,Toast.LENGTH_SHORT).show();
            return;
        }
        if(h2>23||m2>59||s2>59){
            Toast.makeText(LingShiAddActivity.this, "停止时间格式错误！" ,Toast.LENGTH_SHORT).show();
            return;
        }
        // Compares hour, then minute, then second. The 10-second minimum is checked only when hour
        // and minute are equal, e.g. 8.0.0 to 8.0.5 is rejected as too short.
        if(dstop==1){
            if(h1>h2){
                Toast.makeText(LingShiAddActivity.this, "停止时间不能早于开始时间！" ,Toast.LENGTH_SHORT).show();
                return;
            }else if(h1==h2){
                if(m1>m2){
                    Toast.makeText(LingShiAddActivity.this, "停止时间不能早于开始时间！" ,Toast.LENGTH_SHORT).show();
                    return;
                }else if(m1==m2){
                    if(s1>s2){
                        Toast.makeText(LingShiAddActivity.this, "停止时间不能早于开始时间！" ,Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        if(s2-s1<10){
                            Toast.makeText(LingShiAddActivity.this, "播出时间太短了，无法正常播放！" ,Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
        }
        //允许播放，以上为判断操作
        bofangshijian=h1+"点";
        // Built as hour点minute分second秒 with two-digit minute and second, e.g. 8.5 gives 8点05分00秒.
        if(m1<10){
            bofangshijian=bofangshijian+"0";
        }
        bofangshijian=bofangshijian+m1+"分";
        if(s1<10){
            bofangshijian=bofangshijian+"0"+s1+"秒";
        }else{
            bofangshijian=bofangshijian+s1+"秒";
        }
        if(nzrb.isChecked()){//添加系统铃声
            // The server index is one-based, hence the +1, matching the index used for preview
            // downloads.
            int nzbellindex=nzbellsp1.getSelectedItemPosition()+1;
            // str1 to str3 hold the start time, str4 the sound, str5 the timed-stop flag, str6 to
            // str8 the stop time and str9 the volume as shown on the label.
            String burl=server_url+"/addls.html?str1="+h1+"&str2="+m1+"&str3="+s1+"&str4="+nzbellindex+"&str5="+dstop+"&str6="+h2+"&str7="+m2+"&str8="+s2+"&str9="+(yingliang_sb.getProgress()*10);
            new httpajax(MyHandler,3,burl,usercookie);
        }else if(uprb.isChecked()){ //使用已经上传的音频作为铃声
            String updatafile=upfilesp1.getSelectedItem().toString();
            if(updatafile.length()==0){
                Toast.makeText(LingShiAddActivity.this, "您还未上传任何音乐，请按“选择手机音乐”上传手机上的音乐作为铃声。" ,Toast.LENGTH_SHORT).show();
                return;//执行完成，结束本次执行
            }
            // File names are URL-encoded in gb2312, the same charset named in headers, before
            // going into the query.
            updatafile=URLEncoder.encode(updatafile,"gb2312");
            String burl=server_url+"/addls.html?str1="+h1+"&str2="+m1+"&str3="+s1+"&str4="+updatafile+"&str5="+dstop+"&str6="+h2+"&str7="+m2+"&str8="+s2+"&str9="+(yingliang_sb.getProgress()*10);
            new httpajax(MyHandler,3,burl,usercookie);
        }else if(bdrb.isChecked()){ //使用本地文件 先上传文件，上传完成后再添加铃点
            String upfile=up_file_name;
            if(upfile.length()==0){
                Toast.makeText(LingShiAddActivity.this, "您还未选择任何音乐，请按“选择手机音乐”上传手机上的音乐作为铃声。" ,Toast.LENGTH_SHORT).show();
                return;//执行完成，结束本次执行
            }
            // First call: lock the controls and upload; the reply arrives as message 6.
            if(ef){
                downtiptext.setText("正在上传，请稍候……");
                downpab.setProgress(0);
                downtiptext.setVisibility(View.VISIBLE);
                downpab.setVisibility(View.VISIBLE);
                enallButton(false);
                new etupfile(MyHandler,6,server_url+"/upfileapp.html",usercookie,upfile,downpab);
            }else{
                // Second call, after a successful upload: only the bare file name, not the device
                // path, is sent as str4.
                upfile=getFileName(up_file_name);
                upfile=URLEncoder.encode(upfile,"gb2312");
                String burl=server_url+"/addls.html?str1="+h1+"&str2="+m1+"&str3="+s1+"&str4="+upfile+"&str5="+dstop+"&str6="+h2+"&str7="+m2+"&str8="+s2+"&str9="+(yingliang_sb.getProgress()*10);
                new httpajax(MyHandler,3,burl,usercookie);
            }
        }
    }
    /**
     * Passing false locks the inputs and both buttons while an upload runs; the handler passes
     * true again on failure.
     */
    public void enallButton(boolean ef){
        kstime_et.setEnabled(ef);
        endtime_et.setEnabled(ef);
        nzbellsp1.setEnabled(ef);
        upfilesp1.setEnabled(ef);
        nzrb.setEnabled(ef);
        uprb.setEnabled(ef);
        bdrb.setEnabled(ef);
        dsstop_cb.setEnabled(ef);
        yingliang_sb.setEnabled(ef);
        okbutton.setEnabled(ef);
        qxbutton.setEnabled(ef);
    }
    // 直接调用该方法 删除指定文件夹下所有文件
    public static void deleteDir(String path) {
        File dir = new File(path);
        deleteDirWithFile(dir);
    }
    // 删除文件夹及其子文件夹下的所有文件，保留文件夹本身
    public static void deleteDirWithFile(File dir) {
        // Deletes files at every depth but keeps every folder, including dir itself.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWithFile(file); // 递归处理子文件夹
        }
    }
    /**
     * Turns a picker URI into a file path: file URIs and those without a scheme give their path,
     * content URIs are queried for the data column, and any other scheme or an empty query result
     * gives null.
     */
    public static String getRealFilePath(final Context context, final Uri uri ) {
        if ( null == uri ) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }
}
