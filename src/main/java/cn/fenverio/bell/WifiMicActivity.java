/*
 * Push-to-talk screen that streams microphone audio to a server over UDP and talks to that server
 * with GET requests against the URL passed in the intent. Each request runs on a new httpthread,
 * which reads the shared UrlStr and retnum fields and posts the reply to EbHandler with retnum as
 * the message code, or 101 for a non-OK status and 102 for an exception. A long press asks the
 * server to open a channel; a reply of the form "3|port" starts recThread, which records 16-bit
 * mono PCM at 11025 Hz and sends every buffer as sendBufNum datagrams until isRecording is
 * cleared. Releasing the button, the countdown in updateMicStatus or onPause ends the stream.
 */
package cn.fenverio.bell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class WifiMicActivity extends AppCompatActivity {
	private int retnum;
	public int UdpPort;
	TextView WifiVolume_tv;
	TextView wifi_time_end;
	ImageView wifi_mic_image;
	private Button guang_bo_bt;
	private TextView guang_bo_state_tv;
	Button upvol_bt;
	Button downvol_bt;
	/**
	 * UrlStr and retnum must be set before an httpthread is started, since the thread reads them
	 * only when it runs.
	 */
	public String UrlStr,ServerUrl,serverip,userCookerStr;
	String Wifi_volume;
	Handler MyHandle;
	byte[] Vol_buffer = null;
	/**
	 * Set by recThread when streaming starts; cleared on release, at the end of the countdown, in
	 * onPause and by the close reply, each of which ends the send loop.
	 */
	Boolean isRecording = false;
	Boolean isPressing = false;     //是否按住广播按钮
	/**
	 * Remaining 200 ms ticks of updateMicStatus; the long press sets 1499, about 300 seconds.
	 */
	public int mic_miao = 600;
	AudioRecord audioRecord = null; //录音对象
	int bufferSize = 0;             //录音最小缓冲区
	/**
	 * sendOneBufSize times sendBufNum always equals bufferSize, because both are only ever updated
	 * together with a divisor of bufferSize.
	 */
	int sendBufNum = 0;             //发送分片数量
	int sendOneBufSize = 0;         //单个发送分片大小
    int sampleRateInHz = 11025;             //设置音频的录制的采样率
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;//录制通道
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;   //录制编码格式
    AudioManager am = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_mic);
		
		wifi_mic_image = (ImageView) findViewById(R.id.mic_image);
		guang_bo_bt = (Button) findViewById(R.id.guang_bo_BT);
		guang_bo_state_tv = (TextView) findViewById(R.id.guang_bo_zhuangtai_TV);
		WifiVolume_tv = (TextView) findViewById(R.id.WifiVolume_TV);
		upvol_bt = (Button) findViewById(R.id.tiaogaovol);
		downvol_bt = (Button) findViewById(R.id.jiangdivol);
		wifi_time_end = (TextView) findViewById(R.id.time_TV);
		Intent intent=this.getIntent();
		ServerUrl = intent.getStringExtra("URL");
		int dx = ServerUrl.indexOf("//");
		if(dx>0){
			int mh = ServerUrl.indexOf(":",dx);
			if(mh>0)
				serverip = ServerUrl.substring(dx+2,mh);
			else
				serverip = ServerUrl.substring(dx+2);
		}
		userCookerStr = intent.getStringExtra("cookie");
		// A missing ZUCE extra defaults to 0 and so shows the reminder dialog.
		int ZUCEM = intent.getIntExtra("ZUCE", 0);
		if(ZUCEM==0){
			AlertDialog alertDialog=new AlertDialog.Builder(this).create();
			alertDialog.setTitle("注册提醒！");
			alertDialog.setMessage("软件未注册，请及时注册，以获得得好的使用体验！注册网址：\nhttp://www.vendor.example！");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();// 弹出警告   
		}
		MyHandle = new EbHandler();
		UrlStr = "/getinfo.html";
		// Code 1 makes the reply go to the handler branch that shows the current volume.
		retnum = 1;
		new Thread(new httpthread()).start();
		bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRateInHz, channelConfig, audioFormat, bufferSize);
        sendBufNum = 1;         //分片数量
        sendOneBufSize = bufferSize;    //最大分片包大小
        // Tries k = 2, 3, … and keeps each k that divides bufferSize evenly until a slice is at
        // most 1470 bytes; a non-divisor whose slice would fall below 800 ends the search with the
        // last accepted size. For bufferSize 4096: k 2 gives 2048, k 3 is skipped (1365 is not
        // below 800), k 4 gives 1024, so four 1024-byte slices.
        int k = 1;
        while(sendOneBufSize > 1470){
        	k++;
            if(bufferSize % k == 0){
            	sendOneBufSize = bufferSize / k;
            	sendBufNum = k;
            }else{
            	int istn = bufferSize / k;
            	if(istn<800){
            		break;
            	}
            }
        }
		ButtonListener listener = new ButtonListener();
		// onTouch returns false, so the button still sees the long press: pressing turns it red,
		// the long press starts the broadcast, and release stops it once recThread has set
		// isRecording; a release before the start reply closes the channel when the reply comes.
		guang_bo_bt.setOnTouchListener(listener);
		guang_bo_bt.setOnLongClickListener(new Button.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	// The buf parameter tells the server the datagram size; code 2 routes the reply to
            	// the channel-open branch of the handler.
            	UrlStr = "/wifimic89sjathabbqpbn234nab8anbala8abbaosdblzmlasbtwf.html?buf="+sendOneBufSize;
            	retnum = 2;
            	isPressing = true;
            	guang_bo_state_tv.setText("正在广播");
            	// 1499 ticks of 200 ms is just under 300 seconds, shown as 04:59 at the first
            	// tick.
            	mic_miao = 1499;
        		upvol_bt.setEnabled(false);
        		downvol_bt.setEnabled(false);
            	new Thread(new httpthread()).start();
                return false;
            }
        });
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag ends recThread's loop, and the next countdown tick then shows 00:00
		// without posting itself again.
		isRecording = false;
		guang_bo_bt.setTextColor(Color.WHITE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing here closes the screen whenever it leaves view.
		finish();
	}
	
	/**
	 * Works in place on little-endian 16-bit samples: the even (low) byte of each sample is zeroed
	 * and the odd (high) byte is shifted right by one with sign; the return value is always 0.
	 */
	public int test_Noise(byte[] buf,int bufSize)  
	{  
	    int i;  
	    for(i=0;i<bufSize;i++)  
	    {  
	        if(i%2==0)buf[i] = 0x00;  
	        else buf[i] = (byte) (buf[i]>>1);  
	    }  
	    return 0;  
	} 
	
	public void wifi_quit(View viw){
		finish();
	}
	
	/**
	 * Joins little-endian byte pairs: bytes 0x34, 0x12 give 0x1234; data must hold at least 2 ×
	 * items bytes.
	 */
	private short[] byteArray2ShortArray(byte[] data, int items) {
		short[] retVal = new short[items];
		for (int i = 0; i < retVal.length; i++)
			retVal[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);
		return retVal;
	}

	private final Handler MIC_Handler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			WifiMicActivity.this.updateMicStatus();
		}
	};

	/**
	 * Runs on the main thread every 200 ms while streaming: it takes the peak absolute sample of
	 * the latest buffer copy for the level meter and shows the remaining time. With mic_miao 1499,
	 * time is 1499 / 5 = 299, shown as "04:59".
	 */
	private void updateMicStatus() {
			int BASE = 1;
			int SPACE = 200;// 更新频率
			int mio = bufferSize/2;
			if (isRecording && Vol_buffer != null) {
				// 重点, 检测音量
				short[] buffer = byteArray2ShortArray(Vol_buffer, mio);
				long v = 0;
				if (mio > 0) {
					for (int i = 0; i < mio; i++) {
						if(Math.abs(buffer[i]) > v){
							v=Math.abs(buffer[i]);
						}
					}
				}
				setLevel((int)v);
				// 剩余时间按每秒五次更新换算
				int time = mic_miao / (BASE * 1000 /SPACE);
				int minute = time/60;
				int second = time%60;
				if(second<10){
					wifi_time_end.setText("0"+minute+":0"+second);
				}else{
					wifi_time_end.setText("0"+minute+":"+second);
				}
				mic_miao=mic_miao-1;
				// The tick is reposted before the zero check, so one more tick runs after the stop
				// and takes the else branch.
				MIC_Handler.postDelayed(mUpdateMicStatusTimer, SPACE);
				if(mic_miao==0){
					isRecording = false;
					// buf=0 asks the server to close the channel; code 3 makes the reply clear
					// isRecording.
					UrlStr = "/wifimic89sjathabbqpbn234nab8anbala8abbaosdblzmlasbtwf.html?buf="+0;
			    	retnum = 3;
			    	guang_bo_state_tv.setText("正在关闭……");
			    	new Thread(new httpthread()).start();
					guang_bo_bt.setTextColor(Color.WHITE);
					guang_bo_state_tv.setText("广播结束");
			    	upvol_bt.setEnabled(true);
			    	downvol_bt.setEnabled(true);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			        vibrator.vibrate( 1000);
				}
		} else {
			wifi_time_end.setText("00:00");
		}
	}

	public void setLevel (int v){
		// Silence gives level 4000 and the full-scale peak 32767 gives 10922 + 4000 = 14922.
		int res = v/3;
		wifi_mic_image.getDrawable().setLevel(res + 4000);
	}

	public void upvoume(View view){
		// Both volume requests use code 5, whose reply triggers a fresh getinfo request so the
		// shown volume updates.
		UrlStr = "/setbellvol.html?str1=5";
		retnum = 5;
		new Thread(new httpthread()).start();
	}

	public void downvoume(View view){
		UrlStr = "/setbellvol.html?str1=6";
		retnum = 5;
		new Thread(new httpthread()).start();
	}

	//广播
	class ButtonListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.guang_bo_BT) {
				
				// On release the press flag is cleared first, so a channel-open reply arriving
				// later closes the channel instead of streaming.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isPressing = false;
					if (isRecording == true) {
				    	UrlStr = "/wifimic89sjathabbqpbn234nab8anbala8abbaosdblzmlasbtwf.html?buf="+0;
				    	retnum = 3;
				    	guang_bo_state_tv.setText("正在关闭……");
				    	new Thread(new httpthread()).start();
						guang_bo_bt.setTextColor(Color.WHITE);
						guang_bo_state_tv.setText("广播结束");
				    	upvol_bt.setEnabled(true);
				    	downvol_bt.setEnabled(true);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					guang_bo_bt.setTextColor(Color.rgb(255,25,25));
					guang_bo_state_tv.setText("准备广播");
				}
			}
			return false;
		}
	}
	
	//获取、调整音量,获取通道状态
	class httpthread implements Runnable{
		public int retn;
		public Message ThreadMsg;
		public HttpURLConnection conn;
        @Override
        public void run() {
        	// Copying retnum at start keeps the message code of this request even if another
        	// request changes the field meanwhile.
        	retn = retnum;
        	//根据URLstr的不同来执行不同的功能。
        	String UrlStr = ServerUrl+WifiMicActivity.this.UrlStr;
            try {
            	URL url = new URL(UrlStr);
            	conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                // The session cookie passed in the intent is sent with every request.
                conn.setRequestProperty("Cookie", userCookerStr);
                conn.setRequestProperty("Accept-Charset", "gb2312");
                conn.connect();
                int iResponseCode = conn.getResponseCode();
                if(iResponseCode == HttpURLConnection.HTTP_OK){
                	InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                	InputStreamReader is = new InputStreamReader(inputStream,"gb2312");
                    StringBuffer sb = new StringBuffer();
                    int i = 0;
                    // The body is read one character at a time after gb2312 decoding.
                    while ((i = is.read()) != -1)
                    {
                      sb.append((char) i);
                    }
                    inputStream.close();
                    String html = new String(sb.toString().getBytes(), "UTF-8");
                    ThreadMsg = MyHandle.obtainMessage();
                    ThreadMsg.what = retn;
                    ThreadMsg.obj = html;
                    MyHandle.sendMessage(ThreadMsg);
                   }else{
                	ThreadMsg = MyHandle.obtainMessage();
	                ThreadMsg.what = 101;
	                ThreadMsg.obj = "";
	                MyHandle.sendMessage(ThreadMsg);
                }
	            } catch (Exception e) {
	            	ThreadMsg = MyHandle.obtainMessage();
	                ThreadMsg.what = 102;     
	                ThreadMsg.obj = "";     
	                MyHandle.sendMessage(ThreadMsg);
	            }finally {
	                conn.disconnect();
	            }
        }
	}
	class EbHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the main thread in onCreate, so all replies are handled
			// there and may touch the views.
			String html = msg.obj.toString();
			// A reply about session timeout or login elsewhere closes the screen, and nothing else
			// is done with it.
			if((html.indexOf("已经超时")>0) || (html.indexOf("别处登陆")>0)){
				WifiMicActivity.this.finish();
				return;
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(WifiMicActivity.this,"获取信息失败，请重新登陆", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String[] inf1 = html.split("\\|");
				// The volume is the 11th "|"-separated field of the getinfo reply; a shorter reply
				// leaves the shown volume as it is.
				if (inf1.length > 10) {
					Wifi_volume = inf1[10];
					WifiVolume_tv.setText(Wifi_volume);
				}
				break;
			case 2:
				// A channel-open reply is "3|port" on success; a port below 80 is refused, a first
				// field of "2" means communication failure, and any other value means the channel
				// is taken.
				if(html.length() == 0) {
					Toast.makeText(WifiMicActivity.this,"获取信息失败，请重新登陆", Toast.LENGTH_SHORT).show();
	            }else{
	            	String[] datas1 = html.split("\\|");
	            	if(datas1[0].equals("3")){
	            		//成功，开始处理。
	            		UdpPort = Integer.parseInt(datas1[1]);
	            		if(UdpPort < 80){
	            			Toast.makeText(WifiMicActivity.this,"获取信息失败，请重新登陆", Toast.LENGTH_SHORT).show();
	            		}else if(isPressing){
	            			// Breaking here skips the button reset below, which is only wanted
	            			// while the stream runs.
	            			new Thread(new recThread()).start();
	            			break;
	            		}else{
	            			// 回复到达前已松开按钮：不再广播，关闭通道
	            			UrlStr = "/wifimic89sjathabbqpbn234nab8anbala8abbaosdblzmlasbtwf.html?buf="+0;
	            			retnum = 3;
	            			new Thread(new httpthread()).start();
	            			guang_bo_state_tv.setText("广播结束");
	            		}
	            	}else{
	            		guang_bo_state_tv.setText("广播失败，通道被占用！");
            			if(datas1[0].equals("2")){
            				Toast.makeText(WifiMicActivity.this,"通信失败，请重新登陆", Toast.LENGTH_SHORT).show();
            		    }else{
            		    	Toast.makeText(WifiMicActivity.this,"有用户正在使用wifi无线话筒，请稍后再试！", Toast.LENGTH_LONG).show();
            		    }
	            	}
	            }
				// 未开始广播：恢复按钮
				guang_bo_bt.setTextColor(Color.WHITE);
				upvol_bt.setEnabled(true);
				downvol_bt.setEnabled(true);
				break;
			case 3:
				//广播结束
				isRecording = false;
				break;
			case 5:
				//调节音量后的回传
				UrlStr = "/getinfo.html";
		    	retnum = 1;
		    	new Thread(new httpthread()).start();
		    	
				break;
			case 101:
				WifiMicActivity.this.finish();
				break;
			case 102:
				WifiMicActivity.this.finish();
				break;
			default:
				break;
			}
		}
	}
	
	//发送数据
	public class recThread implements Runnable {
	        	public void run() {
	        		// The flag is set before anything else so that a release arriving now can
	        		// close the stream.
	        		isRecording = true;
		        	DatagramSocket socket = null;
		            try{  
		            	socket = new DatagramSocket();    
		            } catch(SocketException e) {  
		                e.printStackTrace();  
		            } 
		          //定义服务器的地址、端口号、数据大小  
		            InetAddress destination = null;
					try {
						destination = InetAddress.getByName(serverip);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}  
		            byte[] data = new byte[bufferSize];    
		            audioRecord.startRecording();//开始录音 
		            try {
						// This first read only sizes the packet: its audio is overwritten by the
						// loop's first read before anything is sent.
						int BufLen = audioRecord.read(data,0,bufferSize);
						//创建DatagramPacket对象  
		            	DatagramPacket packet = new DatagramPacket(data,BufLen,destination,UdpPort);
		            	MIC_Handler.postDelayed(mUpdateMicStatusTimer, 100);
					while(isRecording){  
		                // 读到buffer中
						audioRecord.read(data,0,bufferSize);
						// The meter reads a copy, so the next read into data cannot change the
						// buffer it is scanning.
						Vol_buffer = data.clone();
		                // 按分片逐个发送缓冲区
		                for(int j=0;j < sendBufNum;j++){
			                // Slices step through the buffer: with four 1024-byte slices the
			                // offsets are 0, 1024, 2048 and 3072.
			                packet.setData(data,j*sendOneBufSize,sendOneBufSize);
		                    //执行发送数据  
							socket.send(packet);
		                }
					}
		            } catch (IOException e) {
						e.printStackTrace();
					}  
		            // Recording is stopped and the socket closed both after a normal stop and
		            // after a send or read error.
		            audioRecord.stop();  
		            if (socket != null) socket.close();
	        	}
		}
}
