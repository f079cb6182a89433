/*
 * Captures the microphone at 11025 Hz into a WAV file on a background thread, and keeps the peak
 * amplitude of the latest buffer for callers to poll. startRecord opens the recorder and starts a
 * thread running writewav. writewav reserves the header bytes, appends each buffer while
 * isRecording is set, then seeks back and writes the header. stopRecord clears the flag and joins
 * that thread before stopping the recorder. One shared instance reuses its fields across
 * recordings, so startRecord must come before stopRecord and the getters.
 */
package cn.fenverio.bell;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;

/**
 * Records the microphone as 16-bit mono PCM into path + name + ".wav". The WAV header is written
 * with the true sizes when the recording stops.
 */
public class AudioUtil {
    private static AudioUtil mInstance;
    private int sampleRateInHz = 11025;
    private AudioRecord audioRecord;
    private int bufferSize;
    /**
     * Both fields are volatile because the recording thread and the caller's thread each read or
     * write them.
     */
    private volatile boolean isRecording = false;
    private volatile int soundmax = 0;
    private File wavfile;
    private Thread recThread;

    public static synchronized AudioUtil getInstance() {
        if (mInstance == null) {
            mInstance = new AudioUtil();
        }
        return mInstance;
    }

    public void startRecord(String path, String name) {
        // The name is appended straight to path, so path must end with a separator: "/r/" plus "a"
        // gives "/r/a.wav".
        new File(path).mkdirs();
        wavfile = new File(path + name + ".wav");
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        soundmax = 0;
        isRecording = true;
        audioRecord.startRecording();
        recThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writewav();
            }
        });
        recThread.start();
    }

    private void writewav() {
        byte[] data = new byte[bufferSize];
        try {
            RandomAccessFile out = new RandomAccessFile(wavfile, "rw");
            // Truncates an older file of the same name so its leftover bytes cannot trail the new
            // data.
            out.setLength(0);
            out.write(new byte[44]);//先空出wav文件头
            while (isRecording) {
                int len = audioRecord.read(data, 0, bufferSize);
                if (len > 0) {
                    out.write(data, 0, len);
                    soundmax = peak(data, len);
                }
            }
            out.seek(0);
            out.write(wavheader((int) out.length() - 44));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //16位小端采样的最大振幅
    private int peak(byte[] data, int len) {
        int max = 0;
        // Pairs bytes low then high, and skips a trailing odd byte. Bytes 0x48, 0xF4 give the
        // short -3000, counted as 3000.
        for (int i = 0; i + 1 < len; i += 2) {
            max = Math.max(max, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
        }
        return max;
    }

    private byte[] wavheader(int datalen) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + datalen).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is the sample rate times 2 bytes per mono 16-bit frame, 22050, and block align
        // is 2.
        b.putInt(sampleRateInHz).putInt(sampleRateInHz * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(datalen);
        return b.array();
    }

    public void stopRecord() {
        isRecording = false;
        try {
            // Joining first lets writewav finish its last read and the header before the recorder
            // it reads from is stopped and released.
            recThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        audioRecord.release();
    }

    public String getwavfilename() {
        return wavfile.getName();
    }

    public String getwavfiletime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(wavfile.lastModified());
    }

    public int getsoundmax() {
        return soundmax;
    }
}
