/*
 * Tests the wireless microphone screen against BellServer; each test reaches it from the control
 * screen and accepts the registration dialog. They cover the volume display and its steps,
 * hold-to-broadcast streaming over UDP, a refused second channel, and the screen closing on a
 * stale session, an unreachable server or quit. Assertions read the server's public fields, which
 * its threads update, so most checks wait with waitFor instead of asserting at once.
 */
package cn.fenverio.bell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WifiMicTest extends StandInTest {
    /**
     * Each call logs in anew and opens a new control and microphone screen, so a second call in
     * one test gives an independent client with its own session.
     */
    WifiMicActivity openMic() {
        WifiMicActivity mic = open(control(), "无线话筒", WifiMicActivity.class);
        assertEquals("注册提醒！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return mic;
    }

    static String state(WifiMicActivity mic) {
        return text(mic, R.id.guang_bo_zhuangtai_TV);
    }

    @Test
    public void showsAndSetsTheVolume() {
        WifiMicActivity mic = openMic();
        // The server starts at volume 50 and each press moves it by 10, kept within 0 to 100: plus
        // gives 60, minus gives 50 again.
        waitFor(() -> text(mic, R.id.WifiVolume_TV).equals("50"));
        click(mic, "音量+");
        waitFor(() -> text(mic, R.id.WifiVolume_TV).equals("60"));
        assertEquals(60, server.volume);
        click(mic, "音量-");
        waitFor(() -> text(mic, R.id.WifiVolume_TV).equals("50"));
        // A reply with three fields instead of the server's eleven must leave the shown volume at
        // 50.
        mic.MyHandle.obtainMessage(1, "1|2|3").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", text(mic, R.id.WifiVolume_TV));
    }

    @Test
    public void holdToBroadcastSendsTheMicrophoneOverUdp() throws InterruptedException {
        microphone();
        WifiMicActivity mic = openMic();
        mic.findViewById(R.id.guang_bo_BT).performLongClick();
        assertEquals("正在广播", state(mic));
        assertFalse(mic.upvol_bt.isEnabled() || mic.downvol_bt.isEnabled());
        waitFor(() -> server.micDatagrams >= 8);
        // Advances the main looper's clock by 1.3 s; both the time text and the image level follow
        // from the fixed square wave and that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("04:58", text(mic, R.id.time_TV));
        assertEquals(5000, mic.wifi_mic_image.getDrawable().getLevel());

        // An ACTION_UP alone ends the broadcast, and the state text and buttons change without
        // waiting.
        mic.findViewById(R.id.guang_bo_BT).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("广播结束", state(mic));
        assertTrue(mic.upvol_bt.isEnabled() && mic.downvol_bt.isEnabled());
        waitFor(() -> !mic.isRecording && server.micChannel == null);
        // Two reads 100 ms apart must match, showing nothing is sent after stopping.
        Thread.sleep(100);
        int sent = server.micDatagrams;
        Thread.sleep(100);
        assertEquals(sent, server.micDatagrams);
        assertEquals(0, server.micWrongSize);
        // Every datagram has exactly the requested slice size, so the byte total is count times
        // sendOneBufSize; the long cast keeps the product from overflowing.
        assertEquals(sent * (long) mic.sendOneBufSize, server.micBytes);

        mic.findViewById(R.id.guang_bo_BT).performLongClick();
        mic.findViewById(R.id.guang_bo_BT).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> "广播结束".equals(state(mic)) && server.micChannel == null);
        // A new channel request resets the server's counters, so a press released at once must
        // send no datagram at all.
        assertEquals(0, server.micDatagrams);
        assertTrue(!mic.isRecording && mic.upvol_bt.isEnabled());

        mic.findViewById(R.id.guang_bo_BT).performLongClick();
        waitFor(() -> server.micDatagrams >= 8);
        // Pausing while broadcasting must stop sending too, checked by the same two reads.
        mic.onPause();
        Thread.sleep(100);
        sent = server.micDatagrams;
        Thread.sleep(100);
        assertEquals(sent, server.micDatagrams);
    }

    @Test
    public void timeoutConnectionFailureAndQuitCloseTheScreen() {
        WifiMicActivity mic = openMic();
        // The server never issued this cookie, so it answers with its timeout text, and the screen
        // must finish.
        WifiMicActivity stale = Robolectric.buildActivity(WifiMicActivity.class, new Intent(mic.getIntent()).putExtra("cookie", "ETSESSION=old")).setup().get();
        waitFor(stale::isFinishing);
        // Connecting to port 1 is expected to fail, and the screen must finish.
        WifiMicActivity dead = Robolectric.buildActivity(WifiMicActivity.class, new Intent(mic.getIntent()).putExtra("URL", "http://127.0.0.1:1")).setup().get();
        waitFor(dead::isFinishing);
        click(mic, "退出");
        assertTrue(mic.isFinishing());
    }

    @Test
    public void channelSlicesAndBusyReply() {
        microphone();
        WifiMicActivity mic = openMic();
        assertEquals(mic.bufferSize, mic.sendBufNum * mic.sendOneBufSize);
        // The buffer splits into whole slices of at most 1470 bytes, and into more than one.
        assertTrue(mic.sendOneBufSize <= 1470 && mic.sendBufNum > 1);
        mic.findViewById(R.id.guang_bo_BT).performLongClick();
        waitFor(() -> server.micDatagrams >= 8);

        WifiMicActivity other = openMic();
        // The first client still holds the server's channel, so this request gets the reply 1.
        other.findViewById(R.id.guang_bo_BT).performLongClick();
        waitForToast("有用户正在使用wifi无线话筒，请稍后再试！");
        assertEquals("广播失败，通道被占用！", state(other));
        assertTrue(other.upvol_bt.isEnabled() && other.downvol_bt.isEnabled());
        assertEquals(0, server.micWrongSize);
        // Stops the first broadcast before the test ends.
        mic.onPause();
    }
}
