/*
 * Lists the WAV recordings in a fixed folder on external storage, newest first, and lets the user
 * record a new one, play one on the phone, delete a selection, or send one to the server to be
 * broadcast now or at a set time. getFileDir fills the parallel items and paths lists, which are
 * copied into dataList for RecFileListAdapter to draw. isShow switches the list between
 * single-select and multi-select modes. Recording goes through the AudioUtil singleton while a
 * Handler timer polls its level and elapsed time until stoprec. Server calls through etupfile and
 * httpajax are given MyHandle_rec and a code that EbHandler_rec switches on, so a timed broadcast
 * is an upload (code 2) followed by a schedule request (code 3).
 */
package cn.fenverio.bell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecPlay_Activity extends AppCompatActivity {
    /**
     * Rows shown by the adapter; every action that acts on "the selected file" scans this list for
     * checked rows.
     */
    private List<ItemBean> dataList;
    private List<ItemBean> selectedList;
    /**
     * File names found by getFileDir, index-aligned with paths; onCreate and delrecfile read both
     * lists together by index.
     */
    private List<String> items = null;
    /**
     * Despite the name, holds a display string per file: the modification time, then the formatted
     * size.
     */
    private List<String> paths = null;
    private RecFileListAdapter File_Adapter;
    ListView File_listView;
    /**
     * Directory scanned for WAV files and passed to AudioUtil.startRecord; item titles are
     * appended to it to build full file paths, so it must end with a slash.
     */
    String rootPath = Environment.getExternalStorageDirectory() + "/etbell/record/";//录音文件路径
    private String server_url;//服务器URL
    private String usercookie;
    private Handler MyHandle_rec;//Handler
    /**
     * Set when a file is chosen for broadcast and read later by EbHandler_rec case 2 to name the
     * file in the schedule request.
     */
    String up_file_name;
    ProgressBar jingdutiao_PB;
    TextView upfiletext;
    MediaPlayer mediaplay = null;//手机播放
    Button playbut = null;
    Button delbtn = null;
    ImageView mic_img = null;//录音模块
    TextView mic_time_text = null;
    /**
     * True from the start of a recording until stoprec; it keeps the level timer rescheduling and
     * tells onDestroy whether a recording must be stopped.
     */
    boolean isRecing = false;
    /**
     * The "recording" dialog; stoprec dismisses it when the user presses stop, when the time limit
     * is hit, or when the activity is destroyed.
     */
    AlertDialog tempdlg2 = null;
    Button duoxuan_bt = null;
    Button newrec_bt = null;
    Button phoneplay_bt = null;
    Button recguangbo_bt = null;
    Button stopbo_bt = null;
    Button dingshiguangbo_bt = null;
    int LiXian;//是否离线模式，0在线，1离线
    /**
     * Broadcast time as hour, minute, second, filled from CheckTime and later sent as str1 to str3
     * of the schedule request.
     */
    int[] dingshiTime = {0, 0, 0};
    String dingshiTimeStr = "";
    String dingshiFile;

    /**
     * Multi-select mode flag; it is copied into each ItemBean's show flag and changes how a tap on
     * a row behaves.
     */
    boolean isShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_play);
        // Cleared on every create and not read again in the code shown here.
        dingshiFile = "";

        isShow = false;
        MyHandle_rec = new EbHandler_rec();//Handler
        jingdutiao_PB = (ProgressBar) findViewById(R.id.upfileprogress);
        upfiletext = (TextView) findViewById(R.id.bc_bottom_tip_text);
        delbtn = (Button) findViewById(R.id.rec_del_file_BT);
        playbut = (Button) findViewById(R.id.phoneplay_BT);
        File_listView = (ListView) findViewById(R.id.rec_file_LV);
        duoxuan_bt = (Button) findViewById(R.id.DuoXuan_BT);
        newrec_bt = (Button) findViewById(R.id.newrec_BT);
        phoneplay_bt = (Button) findViewById(R.id.phoneplay_BT);
        recguangbo_bt = (Button) findViewById(R.id.recguangbo_BT);
        stopbo_bt = (Button) findViewById(R.id.rec_stop_bo_BT);
        dingshiguangbo_bt = (Button) findViewById(R.id.recdingshiguangbo_BT);

        dataList = new ArrayList<>();
        selectedList = new ArrayList<>();


        //获取服务器地址
        Intent intent = getIntent();
        server_url = intent.getStringExtra("URL"); //调用传递的服务器地址参数.
        usercookie = intent.getStringExtra("cookie");
        LiXian = intent.getIntExtra("LiXian", 0);
        // In offline mode the two server broadcast buttons start disabled; rec_duoxuan and
        // delrecfile re-enable them only when LiXian is 0.
        if (LiXian == 1) {
            recguangbo_bt.setEnabled(false);
            dingshiguangbo_bt.setEnabled(false);
            Toast toast1 = Toast.makeText(getApplicationContext(), "您可以使用离线模式先录好音，在连接到网络后再广播或定时广播！", Toast.LENGTH_LONG);
            toast1.show();
        }
        int kkkkk = intent.getIntExtra("ZUCE", 0);
        // The registration reminder appears only when the ZUCE extra is 0 and the activity is
        // online.
        if ((kkkkk == 0) && (LiXian == 0)) {//软件未注册
            final AlertDialog dlg1 = new AlertDialog.Builder(this).create();
            dlg1.setTitle("注册提醒！");
            dlg1.setMessage("软件未注册，请及时注册，以获得得好的使用体验！注册网址：\nhttp://www.vendor.example！");
            dlg1.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg1.show();
        }


        // One player is reused for every playback; the completion listener restores the button
        // label and the delete button that rec_phoneplay changed while playing.
        mediaplay = new MediaPlayer();
        mediaplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                delbtn.setEnabled(true);
                playbut.setText("手机播放");
            }
        });

        //获取录音文件列表
        getFileDir(rootPath, 1);


        // Mode 1 creates items and paths before they are read here; rows start unchecked and take
        // the current mode flag.
        for (int i = 0; i < items.size(); i++) {
            //初始化数据
            ItemBean data = new ItemBean();
            data.setTitle(items.get(i));
            data.setTime(paths.get(i));
            data.setImgRes(R.mipmap.ic_launcher_round);
            data.setChecked(false);//设置原始选中状态：false
            data.setShow(isShow);
            dataList.add(data);
        }
        File_Adapter = new RecFileListAdapter(dataList, this);
        File_listView.setAdapter(File_Adapter);

        // In single-select mode a tap toggles the tapped row and unchecks all others, so at most
        // one row is checked. In multi-select mode only the tapped row toggles.
        File_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int p = 0; p < dataList.size(); p++) {
                    ItemBean item = dataList.get(p);
                    boolean flag = item.isChecked();
                    if (position == p) {
                        if (flag) {
                            item.setChecked(false);//设置为未选中状态
                        } else {
                            item.setChecked(true);//设置为选中状态
                        }
                    } else if (!isShow) {
                        item.setChecked(false);//设置为未选中状态
                    }
                }
                File_Adapter.notifyDataSetChanged();//刷新页面状态
            }

        });


    }


    /**
     * Toggles the help text between VISIBLE and GONE, so the layout closes its gap while it is
     * hidden.
     */
    public void rec_shuoming(View view) {
        TextView TVio = (TextView) findViewById(R.id.rec_shuo_ming_TV);
        if (TVio.getVisibility() == View.VISIBLE) {//可见
            TVio.setVisibility(View.GONE);
        } else {
            TVio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the recorder and adds the new file as a checked row at index 0 instead of rescanning
     * the folder; index 0 matches the newest-first order. All other rows are unchecked first, so
     * the new recording is the single selection that play and broadcast pick up.
     */
    public void stoprec() {
        if (tempdlg2 != null) {
            tempdlg2.dismiss();
        }

        AudioUtil recaud = AudioUtil.getInstance();
        recaud.stopRecord();
        isRecing = false;
        isShow = false;
        for (int p = 0; p < dataList.size(); p++) {
            ItemBean item = dataList.get(p);
            item.setChecked(false);
        }
        // The title and time come from AudioUtil's record of the file it just wrote.
        ItemBean data_temp = new ItemBean();
        data_temp.setTitle(recaud.getwavfilename());
        data_temp.setTime(recaud.getwavfiletime());
        data_temp.setChecked(true);
        dataList.add(0, data_temp);
        File_Adapter.notifyDataSetChanged();//刷新页面状态
    }

    /**
     * Asks for a file name, pre-filled with the current time in yyyyMMdd_HHmmss form, then opens a
     * dialog that cannot be cancelled and starts recording. Several listeners ask to show the soft
     * keyboard at layout, focus and show time, and dismissing the dialog hides it again.
     */
    public void newrecvoid(View view) {
        final SimpleDateFormat newsdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final EditText newedt = new EditText(this);
        final InputMethodManager dlg_imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        final AudioUtil audiotes = AudioUtil.getInstance();

        //给新文件自动取名。
        newedt.setText(newsdf.format(new Date(System.currentTimeMillis())));
        // With all the text selected, typing replaces the suggested name in one step.
        newedt.selectAll();//将所有的字符选中。可以供用户直接修改。
        newedt.setBackgroundResource(R.drawable.textview_biankuang);//设置边框
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this, R.style.Rec_AlertDialog);
        inputDialog.setTitle("给录音文件取个名字吧：");
        inputDialog.setView(newedt);
        inputDialog.setPositiveButton("确定并开始录音",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String recname = newedt.getText().toString();
                        // An empty name leaves recording unstarted; the Toast reports it, though
                        // the name dialog still closes after the click.
                        if (recname.equals("")) {
                            Toast.makeText(getApplicationContext(), "名称不能为空！" + recname, Toast.LENGTH_SHORT).show();
                        } else {
                            InputMethodManager imm = (InputMethodManager) RecPlay_Activity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(newedt.getWindowToken(), 0);
                            //显示录音中对话框
                            View tempdlgview = View.inflate(RecPlay_Activity.this, R.layout.recalertmic, null);
                            mic_img = (ImageView) tempdlgview.findViewById(R.id.mic_img1);
                            mic_time_text = (TextView) tempdlgview.findViewById(R.id.mic_time1);
                            AlertDialog.Builder dlg1 = new AlertDialog.Builder(RecPlay_Activity.this, R.style.Rec_AlertDialog);
                            dlg1.setTitle("正在录音……")
                                    .setIcon(R.drawable.sound1)
                                    .setView(tempdlgview)
                                    .setPositiveButton("停止录音", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            stoprec();
                                        }
                                    });
                            tempdlg2 = dlg1.create();
                            tempdlg2.show();
                            // Touching outside or the back key must not dismiss the recording
                            // dialog, because only its stop button calls stoprec.
                            tempdlg2.setCanceledOnTouchOutside(false);
                            tempdlg2.setCancelable(false);
                            // Recording starts only once the stop dialog is showing, so the user
                            // always has a way to call stoprec.
                            audiotes.startRecord(rootPath, recname);

                            // The tick counter is reset before the first timer post so the
                            // displayed time starts at zero for each recording.
                            mic_miao = 0;
                            //启动录音计时器
                            MIC_Handler.postDelayed(mUpdateMicStatusTimer, 100);
                            isRecing = true;
                        }
                    }
                });
        inputDialog.setNegativeButton("取消", null);
        final AlertDialog dlg = inputDialog.create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dlg_imm.hideSoftInputFromWindow(newedt.getWindowToken(), 0);
            }
        });
        newedt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dlg_imm.showSoftInput(newedt, 0);
            }
        });

        //输入框获得焦点时弹出软键盘
        newedt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dlg_imm.showSoftInput(newedt, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dlg_imm.showSoftInput(newedt, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dlg.show();
    }

    /**
     * Counts ticks of the level timer; with posts every 200 ms, five ticks make one second.
     */
    private int mic_miao = 0;
    /**
     * Created on the main thread, so updateMicStatus runs on the UI thread and can touch the
     * dialog views.
     */
    private final Handler MIC_Handler = new Handler();

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    /**
     * Runs on each timer tick: sets the microphone image level from AudioUtil's current maximum,
     * shows the elapsed time, and posts itself again 200 ms later while isRecing is true.
     */
    private void updateMicStatus() {
        AudioUtil audiotes = AudioUtil.getInstance();
        int mygot = audiotes.getsoundmax();

        if (mic_img != null) {
            setLevel(mygot);
        }
        // Ticks divide into seconds, then into minutes and seconds. Example: mic_miao 375 gives 75
        // s, so temp_f 1 and temp_m 15, shown as "01:15"; with 7 ticks, 1 s shows as "00:01".
        int MM = mic_miao / 5;
        int temp_f = MM / 60;
        int temp_m = MM % 60;
        if (temp_m < 10) {
            mic_time_text.setText("0" + temp_f + ":0" + temp_m);
        } else {
            mic_time_text.setText("0" + temp_f + ":" + temp_m);
        }
        mic_miao += 1;
        // 6000 ticks at 200 ms is about 1200 seconds, so a recording stops itself after roughly 20
        // minutes.
        if (mic_miao > 6000) {
            stoprec();
        }
        // stoprec clears isRecing, so the tick that stops the recording posts no next tick and the
        // loop ends.
        if (isRecing) {
            MIC_Handler.postDelayed(mUpdateMicStatusTimer, 200);

        }

    }

    /**
     * Maps the recorder level onto the drawable level, whose range is 0 to 10000. Example: level
     * 6000 gives 6000 / 3 + 4000 = 6000; level 0 gives 4000, so the image never drops below that
     * level.
     */
    public void setLevel(int level) {
        mic_img.getDrawable().setLevel(level / 3 + 4000);

    }


    /**
     * The button label doubles as the play state: "停止播放" means playback is running, so a press
     * stops it. Any other label means a press plays the first checked row.
     */
    public void rec_phoneplay(View view) {
        if (playbut.getText().equals("停止播放")) {
            if (mediaplay != null) {
                mediaplay.stop();
            }
            playbut.setText("手机播放");
            delbtn.setEnabled(true);
        } else {

            // Only the first checked row is used; an empty path means no row is checked.
            String temppath = "";
            for (int p = 0; p < dataList.size(); p++) {
                ItemBean item = dataList.get(p);
                if (item.isChecked()) {//如果选中状态
                    temppath = rootPath + item.getTitle();
                    break;
                }
            }
            if (temppath.length() == 0) {
                Toast.makeText(RecPlay_Activity.this, "请选择播放文件！", Toast.LENGTH_SHORT).show();
            } else {
                File tempfile = new File(temppath);
                // reset returns the reused player to its idle state, which setDataSource requires
                // after a previous playback or failure.
                mediaplay.reset();
                try {
                    mediaplay.setDataSource(tempfile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(RecPlay_Activity.this, "文件：" + temppath + "播放失败！", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    mediaplay.prepare();
                    mediaplay.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(RecPlay_Activity.this, "文件：" + temppath + "播放失败！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Delete stays disabled while playing until a stop press or the completion
                // listener enables it again.
                playbut.setText("停止播放");
                delbtn.setEnabled(false);
            }
        }
    }


    /**
     * A running recording is stopped first so AudioUtil finishes its file; then the player is
     * released and can no longer be used.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stoprec also updates the list and adapter, which are still present at this point.
        if (isRecing) {
            stoprec();
        }
        mediaplay.release();
    }

    public void rec_FanHuiVoid(View view) {
        finish();
    }

    /**
     * Toggles multi-select. Entering it disables record, play and both broadcast buttons, since
     * those act on a single file. Leaving it re-enables broadcast only when online. Every row is
     * unchecked and told the new mode either way.
     */
    public void rec_duoxuan(View view) {
        if (isShow) {
            duoxuan_bt.setText("多选");
            isShow = false;
            newrec_bt.setEnabled(true);
            phoneplay_bt.setEnabled(true);
            if (LiXian == 0) {
                recguangbo_bt.setEnabled(true);
                dingshiguangbo_bt.setEnabled(true);
            }
        } else {
            duoxuan_bt.setText("取消");
            isShow = true;
            newrec_bt.setEnabled(false);
            phoneplay_bt.setEnabled(false);
            recguangbo_bt.setEnabled(false);
            dingshiguangbo_bt.setEnabled(false);
        }
        // Clearing the checks on every switch keeps single-select mode from starting with several
        // rows checked.
        for (int p = 0; p < dataList.size(); p++) {
            ItemBean item = dataList.get(p);
            item.setChecked(false);//设置为未选中状态
            item.setShow(isShow);
        }
        File_Adapter.notifyDataSetChanged();//刷新页面状态
    }

    /**
     * Uploads the first checked file with code 5; when EbHandler_rec gets code 5 it hides the
     * progress views and enables the stop-broadcast button.
     */
    public void guangbo_void(View view) {

        String temppath = "";
        // The same first-checked scan as playback; it also records up_file_name for the handler.
        for (int p = 0; p < dataList.size(); p++) {
            ItemBean item = dataList.get(p);
            if (item.isChecked()) {//如果选中状态
                temppath = rootPath + item.getTitle();
                up_file_name = item.getTitle();
                break;
            }
        }
        if (temppath.length() == 0) {
            Toast.makeText(RecPlay_Activity.this, "请选择广播文件！", Toast.LENGTH_SHORT).show();
        } else {
            upfiletext.setVisibility(View.VISIBLE);
            jingdutiao_PB.setVisibility(View.VISIBLE);
            // The progress bar is passed in so the upload can show its progress; the result
            // arrives at MyHandle_rec under code 5, or 4 or 6 on the error paths the handler
            // handles.
            new etupfile(MyHandle_rec, 5, server_url + "/upfileapp2.html", usercookie, temppath, jingdutiao_PB);

        }

    }

    /**
     * Asks for a broadcast time for the first checked file, checks it with CheckTime and against
     * the current time of day, then uploads the file with code 2. EbHandler_rec turns code 2 into
     * the schedule request.
     */
    public void dingshiguangbo_void(View view) {
        final String temppath;
        String temppath_2 = "";
        for (int p = 0; p < dataList.size(); p++) {
            ItemBean item = dataList.get(p);
            if (item.isChecked()) {//如果选中状态
                temppath_2 = rootPath + item.getTitle();
                up_file_name = item.getTitle();
                break;
            }
        }
        // Copied into a final local so the dialog's click listener can use it.
        temppath = temppath_2;

        if (temppath.length() == 0) {
            Toast.makeText(RecPlay_Activity.this, "请选择广播文件！", Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(RecPlay_Activity.this);
            View dialogV = View.inflate(RecPlay_Activity.this, R.layout.ding_shi_guang_bo_adg, null);
            final EditText pochutime_et = (EditText) dialogV.findViewById(R.id.rec_dingshiguangbo_ED);

            builder.setTitle("定时播出录音");
            builder.setView(dialogV);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String str = pochutime_et.getText().toString();
                    if (str.equals("")) {
                        Toast.makeText(getApplicationContext(), "请输入播出时间！", Toast.LENGTH_SHORT).show();//真的不能关闭Alertdialog
                        try {
                            // An empty entry writes false into the Dialog superclass's private
                            // mShowing field by reflection, so the dialog stays open for the user
                            // to try again.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When IsNum is true, the Chinese display string and the hour, minute and
                        // second are stored in fields, because the handler uses them after the
                        // upload.
                        CheckTime temp = new CheckTime(str);
                        if (temp.IsNum) {//如果时间正确
                            dingshiTimeStr = temp.timechinastr;
                            dingshiTime[0] = temp.GetShi();
                            dingshiTime[1] = temp.GetFeng();
                            dingshiTime[2] = temp.GetMiao();

                            //判断播出时间是否已经过去
                            long nowtime = System.currentTimeMillis();
                            // The chosen time is compared with the current time of day only, hour
                            // first, then minute, then second. Example: at 14:30:10 an entry of
                            // 14:30:05 is marked as past, and 14:31:00 is accepted.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(nowtime);
                            int fenum = calendar.get(Calendar.MINUTE);// 分
                            int shinum = calendar.get(Calendar.HOUR_OF_DAY);// 时(24小时)
                            int miaonum = calendar.get(Calendar.SECOND);// 秒
                            boolean isshichong = false;
                            if (dingshiTime[0] < shinum) {
                                isshichong = true;
                            } else if (dingshiTime[0] == shinum) {
                                if (dingshiTime[1] < fenum) {
                                    isshichong = true;
                                } else if (dingshiTime[1] == fenum) {
                                    if (dingshiTime[2] < miaonum) {
                                        isshichong = true;
                                    }
                                }
                            }
                            // A past time and a bad format both keep the dialog open in the same
                            // way as an empty entry.
                            if (isshichong) {
                                Toast.makeText(getApplicationContext(), "您设置的时间已经过了！", Toast.LENGTH_SHORT).show();
                                try {
                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {

                                upfiletext.setVisibility(View.VISIBLE);
                                jingdutiao_PB.setVisibility(View.VISIBLE);
                                // Uses upfileapp.html with code 2, unlike the immediate
                                // broadcast's upfileapp2.html with code 5.
                                new etupfile(MyHandle_rec, 2, server_url + "/upfileapp.html", usercookie, temppath, jingdutiao_PB);
                            }

                        } else {//如果时间不正确
                            Toast.makeText(getApplicationContext(), "播出时间格式不正确！", Toast.LENGTH_SHORT).show();//真的不能关闭Alertdialog
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            });
            // mShowing is set back to true before dismiss so that Cancel closes the dialog even
            // after a rejected entry set it to false.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Field field;
                    try {
                        field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        //   将mShowing变量设为true，使对话框可以被关闭
                        field.set(dialog, true);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();


        }

    }


    /**
     * Sends a fixed stop request; EbHandler_rec code 11 shows a Toast only when the reply is "OK"
     * and says nothing otherwise.
     */
    public void stipbochuvoid(View view) {
        String tempurl = server_url + "/setbell.html?str1=9&str2=1&str3=0";
        new httpajax(MyHandle_rec, 11, tempurl, usercookie);


    }


    /**
     * Builds a confirmation list of the checked file names, then deletes the files and rebuilds
     * the list from disk.
     */
    public void delrecfile(View view) {
        String temp = "";
        int shuliang = 0;
        // Scanning stops once the count passes 10. Example: with 15 checked rows it stops at the
        // 11th, lists 11 names and adds the "等文件！" suffix.
        for (int p = 0; p < dataList.size() && shuliang <= 10; p++) {
            ItemBean item = dataList.get(p);
            if (item.isChecked()) {//如果选中状态
                shuliang += 1;
                temp += item.getTitle() + "\n";
            }
        }
        if (shuliang == 0) {
            Toast.makeText(RecPlay_Activity.this, "请选择要删除的文件！", Toast.LENGTH_SHORT).show();
        } else {

            // shuliang can only exceed 10 by reaching 11, because the loop stops there.
            if (shuliang > 10) {
                temp += "等文件！";
            }
            new AlertDialog.Builder(RecPlay_Activity.this)
                    .setTitle("确定要删除下列录音文件嘛？：")
                    .setMessage(temp)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //删除文件
                            for (int p = 0; p < dataList.size(); p++) {
                                // All checked rows are deleted here, not only the ones shown in
                                // the message; the result of delete is not checked.
                                ItemBean item = dataList.get(p);
                                if (item.isChecked()) {//如果选中状态
                                    String fileurl = rootPath + item.getTitle();
                                    File tempfile = new File(fileurl);
                                    tempfile.delete();
                                }
                            }
                            // The lists are emptied first because mode 2 of getFileDir appends to
                            // the existing lists instead of creating new ones.
                            dataList.clear();
                            items.clear();
                            paths.clear();
                            isShow = false;
                            // Rebuilding from disk means a file that failed to delete still shows,
                            // now unchecked.
                            getFileDir(rootPath, 2);
                            for (int i = 0; i < items.size(); i++) {
                                //初始化数据
                                ItemBean data = new ItemBean();
                                data.setTitle(items.get(i));
                                data.setTime(paths.get(i));
                                data.setImgRes(R.mipmap.ic_launcher_round);
                                data.setChecked(false);//设置原始选中状态：false
                                data.setShow(isShow);
                                dataList.add(data);
                            }
                            // The list returns to single-select mode, so the button label and the
                            // buttons disabled by rec_duoxuan are restored here.
                            duoxuan_bt.setText("多选");
                            newrec_bt.setEnabled(true);
                            phoneplay_bt.setEnabled(true);
                            if (LiXian == 0) {
                                recguangbo_bt.setEnabled(true);
                                dingshiguangbo_bt.setEnabled(true);
                            }
                            File_Adapter.notifyDataSetChanged();//刷新页面状态


                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel unchecks every row, so the selection is not kept after the
                            // dialog.
                            for (int p = 0; p < dataList.size(); p++) {
                                ItemBean item = dataList.get(p);
                                item.setChecked(false);
                            }
                            File_Adapter.notifyDataSetChanged();//刷新页面状态
                        }
                    })
                    .create()
                    .show();
        }

    }


    /**
     * Collects the WAV files in filePath, newest first, into items (names) and paths (time and
     * size text). Mode 1 creates new lists; any other mode appends to the ones already there. Any
     * exception is only logged, leaving the lists as filled so far.
     */
    public void getFileDir(String filePath, int myFlag) // 搜索目录下的wav文件，myFlag为1时新建列表
    {
        try {
            // Callers with a mode other than 1 must have created and, if needed, cleared both
            // lists.
            if (myFlag == 1) {
                items = new ArrayList<String>();
            }
            if (myFlag == 1) {
                paths = new ArrayList<String>();
            }


            File f = new File(filePath);
            File[] files = f.listFiles(new WAVFileFilter());// 过滤出所有的wav文件
            //按修改时间降序排序
            Arrays.sort(files, new Comparator<File>() {

                @Override

                public int compare(File o1, File o2) {

                    // Returning -1 when o1 is newer puts newer files first.
                    long diff = o1.lastModified() - o2.lastModified();

                    if (diff > 0)
                        return -1;

                    else if (diff == 0)
                        return 0;

                    else
                        return 1;

                }

            });

            // listFiles returns null when the path is not a readable directory.
            if (files != null) {
                for (File f1 : files) {
                    items.add(f1.getName());
                    // The time and size are joined with a semicolon into the single string that
                    // the list shows as the row's time.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    paths.add(sdf.format(f1.lastModified()) + ";大小：" + getsizestr(f1.length()));
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sizes from 1048576 bytes up are shown in M and sizes from 1024 bytes up in kb, with one
     * decimal. Example: 1536 gives "1.5kb", 2621440 gives "2.5M", and 900 gives "900byte".
     */
    private String getsizestr(long dasize) {
        DecimalFormat df = new DecimalFormat("0.0");
        if (dasize > 1024 * 1024 - 1) {
            float temp = (float) dasize / (1024 * 1024);
            return df.format(temp) + "M";
        } else if (dasize > 1023) {
            float temp = (float) dasize / 1024;
            return df.format(temp) + "kb";
        } else {
            return dasize + "byte";
        }
    }

    /**
     * Matching is case-insensitive, so ".WAV" files are listed too.
     */
    public class WAVFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String filename = pathname.getName().toLowerCase();
            if (filename.endsWith(".wav")) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Receives the results of the upload and HTTP calls under the codes this activity passed to
     * them; the handler is created on the main thread, so the UI can be updated here.
     */
    class EbHandler_rec extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Every message must carry a non-null obj, because it is turned into text before the
            // code is checked.
            String received = msg.obj.toString();

            switch (msg.what) {
                // After the timed upload, builds the schedule request from dingshiTime and the
                // GB2312-encoded file name, then sends it under code 3.
                case 2://上传完成，提交定时播送信息
                    String tempurl = null;
                    try {
                        tempurl = server_url + "/addls.html?str1=" + dingshiTime[0] + "&str2=" + dingshiTime[1] + "&str3=" + dingshiTime[2] + "&str4="
                                + URLEncoder.encode(up_file_name, "gb2312")
                                + "&str5=0&str6=0&str7=0&str8=0&str9=100";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    new httpajax(MyHandle_rec, 3, tempurl, usercookie);

                    break;
                // The reply must be exactly "OK" to count as success; any other text is shown as
                // the failure reason.
                case 3://提交定时广播信息
                    upfiletext.setVisibility(View.INVISIBLE);
                    jingdutiao_PB.setVisibility(View.INVISIBLE);
                    if (received.equals("OK")) {
                        Toast.makeText(RecPlay_Activity.this, "设置成功，" + dingshiTimeStr + "将广播此录音。！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RecPlay_Activity.this, "设置失败：，" + received, Toast.LENGTH_SHORT).show();
                    }

                    break;
                case 4://上传文件太大
                    Toast.makeText(RecPlay_Activity.this, "文件太大，无法上传播放！（文件必须小于50M)", Toast.LENGTH_SHORT).show();
                    break;
                // Code 5 comes from the immediate broadcast upload, so the stop-broadcast button
                // becomes usable here.
                case 5://上传完成
                    upfiletext.setVisibility(View.GONE);
                    jingdutiao_PB.setVisibility(View.GONE);
                    Toast.makeText(RecPlay_Activity.this, "上传完成，正在播放！", Toast.LENGTH_SHORT).show();
                    stopbo_bt.setEnabled(true);
                    break;
                case 6://上传出现错误
                    upfiletext.setVisibility(View.GONE);
                    jingdutiao_PB.setVisibility(View.GONE);
                    Toast.makeText(RecPlay_Activity.this, "上传失败：" + received, Toast.LENGTH_SHORT).show();
                    break;
                case 11://停止播出
                    if (received.equals("OK")) {
                        Toast.makeText(RecPlay_Activity.this, "已经停止播出！", Toast.LENGTH_SHORT).show();
                    }

                    break;
                // Codes 101 and 102 both mean the server could not be reached; the activity closes
                // after the Toast.
                case 101:
                    Toast.makeText(RecPlay_Activity.this, "连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：18903）", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 102:
                    Toast.makeText(RecPlay_Activity.this, "连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：19703）", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    }
}
