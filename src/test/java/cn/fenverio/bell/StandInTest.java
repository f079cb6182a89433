/*
 * Base for Robolectric tests that drive the app's screens against a BellServer listening on a free
 * port of 127.0.0.1. Each test gets its own temporary folder and a new server built in @Before and
 * stopped in @After, so password, volume and microphone counters start from their initial values.
 * The static helpers find views by id or button text, press dialog buttons and poll the main
 * looper while background threads reply. next() consumes the intents an activity started and
 * builds the expected screen from the newest one; login() and control() chain these helpers to
 * reach the control screen.
 */
package cn.fenverio.bell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import stubs.BellServer;

/** Runs the app under Robolectric against the bell-system stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    BellServer server;

    @Before
    public void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back through server.port().
        server = new BellServer(0, folder.getRoot());
    }

    @After
    public void stopStandIn() throws IOException {
        server.stop();
    }

    String url() {
        return "http://127.0.0.1:" + server.port();
    }

    /**
     * The path must have a parent component, or getParentFile() returns null; an existing file is
     * overwritten with size zero bytes.
     */
    File file(String path, int size) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** The microphone gives a square wave of +-3000, a buffer every 10 ms. */
    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples that alternate each sample: 3000 is 0x0BB8,
                // so bytes go B8 0B for +3000, then the bytes of -3000. An odd last byte is left
                // as is, yet the full size is still reported.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (i % 4 == 0 ? 3000 : -3000);
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Paces reads at about one buffer per 10 ms, whatever the size, so a reading
                    // loop gets data at a steady rate.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return size;
            }
        });
    }

    /** Presses a dialog's button and lets the dialog act on it. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog's button handling arrives as a message on the main looper, so idling runs it
        // before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background threads' replies have made the condition true. */
    static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about 5 s; each idle delivers messages that background
        // threads posted. The final check runs once more, so a condition that turns true during
        // the last sleep still passes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static void waitForToast(String text) {
        // Only the latest toast counts; a matching toast followed by another one fails.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Presses the button that shows this text, as a user would. */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the label, ignoring case, so the loop keeps
        // only a Button whose whole text equals it; the first one found wins.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Waits for the screen that the activity starts, checks which it is, and opens it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // In Robolectric the first call returns the most recently started intent; the loop drains
        // the rest, so a later next() on the same activity sees only new starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (shadowOf(from).getNextStartedActivity() != null) {
            // older ones, such as the control screen's permission request
        }
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The new screen gets the started intent, with its extras; setup() runs it through create,
        // start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Activity from, String label, Class<T> screen) {
        click(from, label);
        return next(from, screen);
    }

    /**
     * Returns right after pressing the login button; callers use next() to wait for the screen it
     * starts.
     */
    MainActivity login(String user, String password, String address) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        setText(main, R.id.username, user);
        setText(main, R.id.password, password);
        setText(main, R.id.ServerIp, address);
        click(main, "登陆");
        return main;
    }

    /** Logs in as a user whose first password was already changed, and opens the control screen. */
    ControlActivity control() {
        // With the first password 1234 the server's login reply is 3 rather than 1, so another
        // password is set before logging in with it.
        server.password = "abc123";
        return next(login("admin", "abc123", url()), ControlActivity.class);
    }
}
