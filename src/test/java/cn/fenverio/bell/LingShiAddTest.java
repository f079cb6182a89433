/*
 * Drives the one-off bell screen, opened from the control screen, against the test server. It
 * checks that the built-in bell and uploaded-file lists fill the spinners, and that the source
 * buttons switch the visible controls. It also checks that preview downloads or plays each source,
 * and that adding a bell sends the expected start, stop and volume or refuses bad times. Before
 * each test, fixture files go under the folder root and the phone's Music folder, and the screen
 * opens once the lists have loaded.
 */
package cn.fenverio.bell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class LingShiAddTest extends StandInTest {
    LingShiAddActivity screen;
    File phoneFile;

    @Before
    public void openScreen() throws IOException {
        // The bell's bytes are GB2312 text, so the downloaded copy can be decoded and compared,
        // which catches any change on the way.
        Files.write(file(folder.getRoot() + "/bells/上课铃.mp3", 0).toPath(), "上课铃".getBytes("GB2312"));
        // A folder in the bells tree is listed as the second bell, of type "dir", and preview
        // refuses it.
        new File(folder.getRoot(), "bells/校歌").mkdirs();
        // A 300-byte upload; preview checks the length of its downloaded copy.
        file(folder.getRoot() + "/upload/通知.mp3", 300);
        phoneFile = file(Environment.getExternalStorageDirectory() + "/Music/手机铃.mp3", 5000);
        // Every data source reports a 1000 ms duration with no preparation delay, so playback can
        // reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        screen = open(control(), "临时铃点", LingShiAddActivity.class);
        // The lists arrive asynchronously, and waiting for the upload spinner's adapter keeps
        // tests from reading empty spinners.
        waitFor(() -> screen.upfilesp1.getAdapter() != null);
    }

    String[] items(Spinner spinner) {
        String[] items = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = spinner.getAdapter().getItem(i).toString();
        return items;
    }

    void pickPhoneFile() {
        click(screen, "选择手机音乐");
        // Peeks at the picker intent rather than taking it, then returns the phone file's URI as
        // an OK result, as the system picker would.
        Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(phoneFile)));
    }

    void assertPlays(String path) {
        // Waits for STARTED before checking the source, because downloaded sources start playing
        // after the fetch completes.
        waitFor(() -> shadowOf(screen.mediaplay).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(path), shadowOf(screen.mediaplay).getDataSource());
    }

    @Test
    public void listsFillTheSpinnersOrCloseOnFailure() {
        assertArrayEquals(new String[]{"上课铃", "校歌"}, items(screen.nzbellsp1));
        assertArrayEquals(new String[]{"通知.mp3"}, items(screen.upfilesp1));
        assertArrayEquals(new String[]{".mp3", "dir"}, screen.nzbtypelist);

        // Nothing listens on loopback port 1, so the list request fails and the screen must close
        // with error 12503.
        Intent dead = new Intent(screen.getIntent()).putExtra("URL", "http://127.0.0.1:1");
        LingShiAddActivity failed = Robolectric.buildActivity(LingShiAddActivity.class, dead).setup().get();
        waitFor(failed::isFinishing);
        assertEquals("连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！（错误号：12503）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sourceButtonsSwitchWhatShows() {
        click(screen, "使用已上传的音乐");
        assertEquals(View.VISIBLE, screen.upfilesp1.getVisibility());
        assertEquals(View.INVISIBLE, screen.nzbellsp1.getVisibility());
        assertFalse(screen.nzrb.isChecked());
        pickPhoneFile();
        assertEquals(View.VISIBLE, screen.upfilenametv.getVisibility());
        assertEquals(View.INVISIBLE, screen.upfilesp1.getVisibility());
        assertEquals("手机铃.mp3", screen.upfilenametv.getText().toString());
        click(screen, "选择手机音乐");
        // A cancelled pick with no data clears the chosen file name.
        shadowOf(screen).receiveResult(shadowOf(screen).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", screen.upfilenametv.getText().toString());
        click(screen, "使用系统铃声");
        assertEquals(View.VISIBLE, screen.nzbellsp1.getVisibility());
        assertFalse(screen.bdrb.isChecked());
    }

    @Test
    public void previewDownloadsOrPlaysEachSourceAndLeavingEmptiesTemp() throws IOException {
        // Neither the preview folder nor its parent exists before the first preview.
        assertFalse(new File(screen.rootPath).getParentFile().exists());
        click(screen, "试听");
        assertPlays(screen.rootPath + "上课铃.mp3");
        assertEquals("上课铃", new String(Files.readAllBytes(new File(screen.rootPath + "上课铃.mp3").toPath()), "GB2312"));
        click(screen, "停止试听");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(screen.mediaplay).getState());

        // Index 1 is the 校歌 folder, which cannot be downloaded for preview.
        screen.nzbellsp1.setSelection(1);
        click(screen, "试听");
        assertEquals("该铃声为音乐目录播放，包括许多音乐文件，无法下载试听！", ShadowToast.getTextOfLatestToast());

        click(screen, "使用已上传的音乐");
        click(screen, "试听");
        assertPlays(screen.rootPath + "通知.mp3");
        assertEquals(300, new File(screen.rootPath + "通知.mp3").length());

        pickPhoneFile();
        click(screen, "试听");
        assertPlays(phoneFile.getPath());

        click(screen, "取消");
        assertTrue(screen.isFinishing());
        // Finishing does not run onDestroy here, so it is called directly. It must leave the
        // preview folder in place but empty.
        screen.onDestroy();
        assertEquals(0, new File(screen.rootPath).list().length);
    }

    @Test
    public void previewReportsFailuresAndTakesAChunkedReply() throws IOException {
        File bell = new File(screen.rootPath + "上课铃.mp3");
        // Removing the server's copy makes the download fail, which is reported with the server's
        // returned data.
        new File(folder.getRoot(), "bells/上课铃.mp3").delete();
        click(screen, "试听");
        waitForToast("返回数据：");

        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, with no Content-Length,
            // and the download must still handle it.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("上课铃".getBytes("GB2312"));
            exchange.close();
        });
        chunked.start();
        // Points the screen at this server so the next preview downloads from it.
        screen.server_url = "http://127.0.0.1:" + chunked.getAddress().getPort();
        click(screen, "试听");
        assertPlays(bell.getPath());
        assertEquals("上课铃", new String(Files.readAllBytes(bell.toPath()), "GB2312"));
        chunked.stop(0);

        // Opening the phone file now throws. EMULATE makes the shadow player behave like a real
        // one in the invalid state that follows, so the test sees the screen's own failure toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(phoneFile.getPath()), new IOException("无法打开"));
        shadowOf(screen.mediaplay).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        pickPhoneFile();
        click(screen, "试听");
        assertEquals("文件：" + phoneFile.getPath() + "播放失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timedStopBoxAndVolumeText() {
        click(screen, "定时停止");
        assertEquals(View.VISIBLE, screen.endtime_et.getVisibility());
        assertEquals(View.VISIBLE, screen.jianhao_tv.getVisibility());
        click(screen, "定时停止");
        assertEquals(View.INVISIBLE, screen.endtime_et.getVisibility());
        assertEquals(View.INVISIBLE, screen.jianhao_tv.getVisibility());
        // The volume text is the progress times ten: 6 gives 60.
        screen.yingliang_sb.setProgress(6);
        assertEquals("音量：60", screen.yltext.getText().toString());
    }

    @Test
    public void addsABuiltInOrUploadedBellOrShowsTheRefusal() {
        // Times are dot-separated hours, minutes and seconds, with missing parts taken as zero:
        // 8.30 becomes 08:30:00.
        setText(screen, R.id.lskstime, "8.30");
        click(screen, "添加");
        waitFor(screen::isFinishing);
        assertEquals("添加成功！临时铃点将在：8点30分00秒播放。", ShadowToast.getTextOfLatestToast());
        // The server records the start time, the file, the stop time (or 无 when no timed stop is
        // set) and the volume.
        assertEquals("08:30:00 上课铃.mp3 停止:无 音量:100", server.oneOffBells.get(0));

        screen = open(control(), "临时铃点", LingShiAddActivity.class);
        waitFor(() -> screen.upfilesp1.getAdapter() != null);
        click(screen, "使用已上传的音乐");
        click(screen, "定时停止");
        // 9 and 9.0.30 become 09:00:00 and 09:00:30, and volume 5 is sent as 50.
        setText(screen, R.id.lskstime, "9");
        setText(screen, R.id.lsstoptime, "9.0.30");
        screen.yingliang_sb.setProgress(5);
        click(screen, "添加");
        waitFor(screen::isFinishing);
        assertEquals("09:00:00 通知.mp3 停止:09:00:30 音量:50", server.oneOffBells.get(1));

        screen = open(control(), "临时铃点", LingShiAddActivity.class);
        waitFor(() -> screen.upfilesp1.getAdapter() != null);
        // The upload disappears after the list has loaded, so the server refuses the add. The
        // screen must stay open with the add button enabled again.
        new File(folder.getRoot(), "upload/通知.mp3").delete();
        click(screen, "使用已上传的音乐");
        setText(screen, R.id.lskstime, "10");
        click(screen, "添加");
        waitForToast("临时铃点添加失败：文件不存在");
        assertFalse(screen.isFinishing());
        assertTrue(screen.okbutton.isEnabled());
    }

    @Test
    public void addsAPhoneFileAfterUploadingIt() throws IOException {
        pickPhoneFile();
        // 12.5.9 is zero-padded to 12:05:09 in both the toast and the request.
        setText(screen, R.id.lskstime, "12.5.9");
        click(screen, "添加");
        // While the phone file uploads, the add button and the start field are disabled.
        assertFalse(screen.okbutton.isEnabled());
        assertFalse(screen.kstime_et.isEnabled());
        waitFor(screen::isFinishing);
        assertEquals("添加成功！临时铃点将在：12点05分09秒播放。", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(phoneFile.toPath()), Files.readAllBytes(new File(folder.getRoot(), "upload/手机铃.mp3").toPath()));
        assertEquals("12:05:09 手机铃.mp3 停止:无 音量:100", server.oneOffBells.get(0));
    }

    @Test
    public void timeRulesRefuseBeforeSending() {
        // Each case is start text, stop text and the expected toast. The cases cover empty fields,
        // a blank part (8..5), four parts, hour 24, minute or second 60, and a stop before the
        // start (9.30 to 9.29). They also cover a nine-second play from 8:00:00 to 8:00:09 and an
        // over-long number.
        String[][] cases = {
                {"", "", "请输入播放时间"},
                {"8", "", "请输入停止时间"},
                {"8..5", "9", "开始时间格式错误！"},
                {"8.0.0.0", "9", "开始时间格式错误！"},
                {"24", "9", "开始时间格式错误！"},
                {"8.60", "9", "开始时间格式错误！"},
                {"8", "9..1", "停止时间格式错误！"},
                {"8", "9.0.60", "停止时间格式错误！"},
                {"9", "8.59.59", "停止时间不能早于开始时间！"},
                {"9.30", "9.29", "停止时间不能早于开始时间！"},
                {"9.30.20", "9.30.10", "停止时间不能早于开始时间！"},
                {"8.0.0", "8.0.9", "播出时间太短了，无法正常播放！"},
                {"99999999999", "9", "开始时间格式错误！"},
                {"8", "9.99999999999", "停止时间格式错误！"},
        };
        // With timed stop on, the stop field is required and compared with the start.
        screen.dsstop_cb.setChecked(true);
        for (String[] c : cases) {
            setText(screen, R.id.lskstime, c[0]);
            setText(screen, R.id.lsstoptime, c[1]);
            click(screen, "添加");
            assertEquals(c[0] + "-" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(screen.okbutton.isEnabled());
        }
        // None of the refused cases reached the server.
        assertTrue(server.oneOffBells.isEmpty());
    }
}
