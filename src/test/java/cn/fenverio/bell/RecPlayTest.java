/*
 * Checks the recording screen opened offline from the login screen and online from the control
 * screen. Fixtures in the external etbell/record folder give three recordings of different ages
 * and sizes, plus a text file. The tests check listing order and size text, single and multi
 * selection, and recording a new WAV through AudioUtil. They also cover phone playback, deleting,
 * and broadcasting now or at a set time through the test server, along with the failure toasts and
 * their error numbers.
 */
package cn.fenverio.bell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class RecPlayTest extends StandInTest {
    String records = Environment.getExternalStorageDirectory() + "/etbell/record/";
    /**
     * A fixed newest time in milliseconds, so the shown creation time can be formatted the same
     * way and compared.
     */
    long newest = 1700000000000L;

    @Before
    public void recordings() throws IOException {
        // The sizes pick each unit: 1536 bytes is 1536/1024 = 1.5kb, 1572864 is 1572864/1048576 =
        // 1.5M, and 500 stays 500byte.
        file(records + "a.wav", 1536).setLastModified(newest - 2000000);
        file(records + "c.wav", 1572864).setLastModified(newest - 1000000);
        // The upper-case extension is still listed, but d.txt is not, which is why three rows
        // show.
        file(records + "b.WAV", 500).setLastModified(newest);
        file(records + "d.txt", 10);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    RecPlay_Activity offline() {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), "离线录音", RecPlay_Activity.class);
    }

    RecPlay_Activity online() {
        return open(control(), "录音广播", RecPlay_Activity.class);
    }

    static ItemBean item(RecPlay_Activity rec, int position) {
        return (ItemBean) rec.File_listView.getAdapter().getItem(position);
    }

    static void tap(RecPlay_Activity rec, int position) {
        rec.File_listView.performItemClick(null, position, 0);
    }

    @Test
    public void listsWavFilesNewestFirstWithTimeAndSize() {
        RecPlay_Activity rec = offline();
        ListView list = rec.File_listView;
        assertEquals(3, list.getAdapter().getCount());
        // Newest first: b.WAV, then c.wav, then a.wav.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newest);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("b.WAV", ((TextView) row.findViewById(R.id.filename1)).getText().toString());
        assertEquals("创建于：" + time + ";大小：500byte", ((TextView) row.findViewById(R.id.peopleNum)).getText().toString());
        assertTrue(item(rec, 1).getTime().endsWith(";大小：1.5M"));
        assertEquals("a.wav", item(rec, 2).getTitle());
        assertTrue(item(rec, 2).getTime().endsWith(";大小：1.5kb"));

        // Outside multi-select a tap moves the single check, so tapping row 1 unchecks row 0.
        tap(rec, 0);
        tap(rec, 1);
        assertFalse(item(rec, 0).isChecked());
        assertTrue(item(rec, 1).isChecked());

        // Multi-select renames the button and disables new recording, playback and broadcast,
        // while delete stays enabled.
        click(rec, "多选");
        assertEquals("取消", rec.duoxuan_bt.getText().toString());
        assertFalse(rec.newrec_bt.isEnabled() || rec.phoneplay_bt.isEnabled() || rec.recguangbo_bt.isEnabled());
        assertTrue(rec.delbtn.isEnabled());
        tap(rec, 0);
        tap(rec, 2);
        assertTrue(item(rec, 0).isChecked() && item(rec, 2).isChecked() && item(rec, 0).isShow());
        click(rec, "取消");
        assertEquals("多选", rec.duoxuan_bt.getText().toString());
        // Leaving multi-select clears the checks, and broadcast stays disabled because this screen
        // is offline.
        assertFalse(item(rec, 0).isChecked() || item(rec, 2).isChecked());
        assertTrue(rec.newrec_bt.isEnabled() && rec.phoneplay_bt.isEnabled());
        assertFalse(rec.recguangbo_bt.isEnabled());
    }

    @Test
    public void newRecordingIsAWavListedOnTop() throws IOException {
        microphone();
        RecPlay_Activity rec = offline();
        click(rec, "新录音");
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("");
        press(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("名称不能为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(name, ShadowAlertDialog.getLatestAlertDialog());

        click(rec, "新录音");
        name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("早读通知");
        press(name, DialogInterface.BUTTON_POSITIVE);
        AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在录音……", shadowOf(recording).getTitle().toString());
        // AudioUtil reports the peak of the last buffer, and the samples checked below alternate
        // between 3000 and -3000.
        waitFor(() -> AudioUtil.getInstance().getsoundmax() == 3000);
        // Idling the main looper for 1.2 seconds advances the timer to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("00:01", ((TextView) recording.findViewById(R.id.mic_time1)).getText().toString());
        assertEquals(5000, ((ImageView) recording.findViewById(R.id.mic_img1)).getDrawable().getLevel());
        // Back does not dismiss the recording dialog; its positive button stops the recording.
        recording.onBackPressed();
        assertTrue(recording.isShowing());
        press(recording, DialogInterface.BUTTON_POSITIVE);

        assertEquals("早读通知.wav", item(rec, 0).getTitle());
        // The new file is listed first and is already checked.
        assertTrue(item(rec, 0).isChecked());
        byte[] wav = Files.readAllBytes(new File(records + "早读通知.wav").toPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is 36 plus the data length, which is the file length minus 8.
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offset 22 holds the channel count, 1, and offset 34 the bits per sample, 16.
        assertEquals(1, b.getShort(22));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, b.getInt(40));
        assertTrue(wav.length > 44);
        // Samples sit at even offsets from 44: offsets divisible by 4 hold 3000, and the others
        // hold -3000.
        for (int i = 44; i < wav.length; i += 2) assertEquals(i % 4 == 0 ? 3000 : -3000, b.getShort(i));

        // A second screen is destroyed mid-recording, and the file must still get its header, so
        // leaving the screen stops the recording.
        ActivityController<RecPlay_Activity> leaving = Robolectric.buildActivity(RecPlay_Activity.class, rec.getIntent()).setup();
        click(leaving.get(), "新录音");
        name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("离开");
        press(name, DialogInterface.BUTTON_POSITIVE);
        File left = new File(records + "离开.wav");
        // Waiting for data past the header makes sure the recording thread has written before the
        // screen is torn down.
        waitFor(() -> left.length() > 44);
        leaving.pause().stop().destroy();
        assertEquals("RIFF", new String(Files.readAllBytes(left.toPath()), 0, 4));
    }

    @Test
    public void playsTheCheckedFileOnThePhone() {
        RecPlay_Activity rec = offline();
        click(rec, "手机播放");
        assertEquals("请选择播放文件！", ShadowToast.getTextOfLatestToast());
        tap(rec, 0);
        click(rec, "手机播放");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(rec.mediaplay).getState());
        assertEquals(DataSource.toDataSource(records + "b.WAV"), shadowOf(rec.mediaplay).getDataSource());
        assertFalse(rec.delbtn.isEnabled());
        click(rec, "停止播放");
        assertEquals("手机播放", rec.playbut.getText().toString());
        assertTrue(rec.delbtn.isEnabled());
        click(rec, "手机播放");
        // Idling past the 1000 ms duration ends playback, which restores the button text and
        // re-enables delete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("手机播放", rec.playbut.getText().toString());
        assertTrue(rec.delbtn.isEnabled());

        tap(rec, 1);
        // A file that fails to open reports its path and leaves the screen as it was before
        // playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(records + "c.wav"), new IOException("无法打开"));
        click(rec, "手机播放");
        assertEquals("文件：" + records + "c.wav播放失败！", ShadowToast.getTextOfLatestToast());
        assertEquals("手机播放", rec.playbut.getText().toString());
        assertTrue(rec.delbtn.isEnabled());
    }

    @Test
    public void deletesTheCheckedFilesAfterConfirming() {
        RecPlay_Activity rec = offline();
        click(rec, "删除");
        assertEquals("请选择要删除的文件！", ShadowToast.getTextOfLatestToast());
        click(rec, "多选");
        tap(rec, 0);
        tap(rec, 1);
        click(rec, "删除");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message lists each checked name followed by a newline, in list order.
        assertEquals("b.WAV\nc.wav\n", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(records + "b.WAV").exists() || new File(records + "c.wav").exists());
        // After deleting, the list holds a.wav alone and multi-select is off.
        assertEquals(1, rec.File_listView.getAdapter().getCount());
        assertEquals("多选", rec.duoxuan_bt.getText().toString());

        tap(rec, 0);
        click(rec, "删除");
        // Declining keeps the file but clears its check.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(item(rec, 0).isChecked());
        assertTrue(new File(records + "a.wav").exists());
    }

    @Test
    public void broadcastsNowAndStops() throws IOException {
        RecPlay_Activity rec = online();
        click(rec, "立即广播");
        assertEquals("请选择广播文件！", ShadowToast.getTextOfLatestToast());
        tap(rec, 0);
        click(rec, "立即广播");
        // The progress bar shows during the upload.
        assertEquals(View.VISIBLE, rec.jingdutiao_PB.getVisibility());
        waitForToast("上传完成，正在播放！");
        assertTrue(rec.stopbo_bt.isEnabled());
        assertEquals("b.WAV", server.playing);
        // The uploaded copy must match the phone's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(records + "b.WAV").toPath()), Files.readAllBytes(new File(folder.getRoot(), "upload/b.WAV").toPath()));
        click(rec, "停止广播");
        waitForToast("已经停止播出！");
        assertEquals("", server.playing);
    }

    @Test
    public void scheduledBroadcastChecksTheTime() {
        RecPlay_Activity rec = online();
        tap(rec, 1);
        click(rec, "定时广播");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText time = dialog.findViewById(R.id.rec_dingshiguangbo_ED);
        // Each refused time leaves the dialog attached: empty, minute 61, four parts, an over-long
        // number, and 0.0.0, a time already passed.
        String[][] refused = {{"", "请输入播出时间！"}, {"12.61", "播出时间格式不正确！"}, {"1.2.3.4", "播出时间格式不正确！"}, {"99999999999", "播出时间格式不正确！"}, {"0.0.0", "您设置的时间已经过了！"}};
        for (String[] r : refused) {
            time.setText(r[0]);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        }
        time.setText("23.59.59");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForToast("设置成功，23点59分59秒将广播此录音。！");
        // A scheduled broadcast is sent as a one-off bell with no stop and volume 100.
        assertEquals("23:59:59 c.wav 停止:无 音量:100", server.oneOffBells.get(0));
        assertEquals(View.INVISIBLE, rec.jingdutiao_PB.getVisibility());
    }

    @Test
    public void noticeExplanationAndBack() {
        RecPlay_Activity rec = online();
        // The online screen opens with a notice dialog, while the offline one shows a toast
        // instead.
        assertEquals("注册提醒！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(rec, "说明");
        assertEquals(View.VISIBLE, rec.findViewById(R.id.rec_shuo_ming_TV).getVisibility());
        click(rec, "说明");
        assertEquals(View.GONE, rec.findViewById(R.id.rec_shuo_ming_TV).getVisibility());
        click(rec, "返回");
        assertTrue(rec.isFinishing());

        // Resets the dialogs so the check below sees only those from the offline screen.
        ShadowAlertDialog.reset();
        offline();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("您可以使用离线模式先录好音，在连接到网络后再广播或定时广播！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handlerFailureBranches() {
        RecPlay_Activity rec = online();
        tap(rec, 0);
        // The checked file is deleted before the upload, so reading it fails.
        new File(records + "b.WAV").delete();
        click(rec, "立即广播");
        waitForToast("上传失败：文件未找到，上传失改！");

        // A path the server does not serve makes stopping fail with error 18903. An unreachable
        // port makes broadcasting fail with 19703, and both failures close the screen.
        Intent notFound = new Intent(rec.getIntent()).putExtra("URL", url() + "/none");
        rec = Robolectric.buildActivity(RecPlay_Activity.class, notFound).setup().get();
        click(rec, "停止广播");
        waitFor(rec::isFinishing);
        assertEquals("连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：18903）", ShadowToast.getTextOfLatestToast());

        rec = Robolectric.buildActivity(RecPlay_Activity.class, new Intent(notFound).putExtra("URL", "http://127.0.0.1:1")).setup().get();
        tap(rec, 0);
        click(rec, "立即广播");
        waitFor(rec::isFinishing);
        assertEquals("连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：19703）", ShadowToast.getTextOfLatestToast());
    }
}
