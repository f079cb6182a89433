/*
 * Exercises the login, password-change and control screens against the test server. It covers
 * restoring and saving the fields kept in the EtBellIni preferences, and refusing empty fields. It
 * also covers the forced password change after a login with 1234, the lockout after three wrong
 * passwords, the new-password rules, and the control screen passing the address and cookie to each
 * function. openFrom is the shared check that a control button forwards both extras.
 */
package cn.fenverio.bell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandInTest {
    /**
     * The preferences file the login screen restores its fields from and writes them to.
     */
    static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EtBellIni", 0);
    }

    @Test
    public void startRestoresSavedFieldsAndShowsPermissionNote() {
        // IsRem 0 leaves the remember box unchecked, yet the stored name, password and address are
        // still shown.
        saved().edit().putString("username", "admin").putString("password", "abc123")
                .putString("serverurl", url()).putInt("IsRem", 0).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("admin", text(main, R.id.username));
        assertEquals("abc123", text(main, R.id.password));
        assertEquals(url(), text(main, R.id.ServerIp));
        assertFalse(((CheckBox) main.findViewById(R.id.RemUserAndPass)).isChecked());
        // Without granted permissions the bottom text explains the need; granting RECORD_AUDIO
        // alone empties it.
        assertTrue(text(main, R.id.main_bottom_TV).startsWith("软件正常运行需要存储和麦克风权限"));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", text(main, R.id.main_bottom_TV));
    }

    @Test
    public void emptyFieldsAreRefusedAndRememberSavesOrClears() {
        login("", "x", url());
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        login("admin", "", url());
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        login("admin", "x", "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入运行雨花石音乐打铃系统的电脑的IP地址"));
        // A refused address stops before anything is saved.
        assertFalse(saved().contains("serverurl"));

        MainActivity main = login("admin", "x", url());
        // The fields are saved before the server answers, even for a login it then rejects.
        assertEquals("admin", saved().getString("username", null));
        assertEquals("x", saved().getString("password", null));
        waitForToast("帐号或密码错误，请检查后再登陆！");
        // With remember unchecked, the name and password are stored as empty strings and IsRem as
        // 0, while the address is kept.
        main.Rem1.setChecked(false);
        click(main, "登陆");
        assertEquals("", saved().getString("username", null));
        assertEquals("", saved().getString("password", null));
        assertEquals(0, saved().getInt("IsRem", 1));
        assertEquals(url(), saved().getString("serverurl", null));
    }

    @Test
    public void firstLoginForcesPasswordChangeThenOpensControl() {
        // A login with 1234 opens the change screen instead of the control screen, with the old
        // password prefilled and hidden.
        ChangPassActivity change = next(login("admin", "1234", url()), ChangPassActivity.class);
        assertEquals(View.INVISIBLE, change.oldpass.getVisibility());
        assertEquals("1234", change.oldpass.getText().toString());
        // Spaces, & and # check that the new password reaches the server unaltered.
        setText(change, R.id.newpass, "ab&1 #+");
        setText(change, R.id.newpass2, "ab&1 #+");
        click(change, "修改密码");
        waitForToast("密码修改成功，请使用新密码重新登陆！");
        assertTrue(change.isFinishing());
        assertEquals("ab&1 #+", server.password);

        MainActivity main = login("admin", "ab&1 #+", url());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent control = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(url(), control.getStringExtra("ServerUrl"));
        // The cookie passed on must be one the server holds for a session.
        assertTrue(server.sessions.contains(control.getStringExtra("cookie")));
    }

    @Test
    public void loginReplies() {
        login("admin", "bad1", url());
        waitForToast("帐号或密码错误，请检查后再登陆！");
        login("admin", "bad2", url());
        // The second refusal repeats the first toast's text, so the test waits on the toast count
        // instead.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        login("admin", "bad3", url());
        waitForToast("您已连续三次输错密码，已被限制登陆，请等待五分钟后再试！");
        // Once locked, even the correct password gets the lockout message.
        login("admin", "1234", url());
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("您已连续三次输错密码，已被限制登陆，请等待五分钟后再试！", ShadowToast.getTextOfLatestToast());

        login("admin", "1234", "http://127.0.0.1:1");
        waitForToast("连接失败，请确认已连接WIFI,并且雨花石音乐打铃系统已经运行！");
    }

    @Test
    public void changePasswordRulesFromControlScreen() {
        // openFrom checks the forwarded cookie against the first stored session.
        ChangPassActivity change = openFrom(control(), "修改密码", ChangPassActivity.class, "serverurl", server.sessions.iterator().next());
        assertEquals(View.VISIBLE, change.oldpass.getVisibility());
        // The mismatch and the four-character password are refused at once on the phone. abcdef,
        // with no digit, is refused by the server, so that toast is awaited.
        setText(change, R.id.oldpass, "abc123");
        setText(change, R.id.newpass, "abc1234");
        setText(change, R.id.newpass2, "abc1235");
        click(change, "修改密码");
        assertEquals("新密码两次输入不一致，请重新输入新密码！", ShadowToast.getTextOfLatestToast());
        setText(change, R.id.newpass, "ab12");
        setText(change, R.id.newpass2, "ab12");
        click(change, "修改密码");
        assertEquals("新密码不得少于6位，且由字母和数学组成，请重新输入新密码！", ShadowToast.getTextOfLatestToast());
        setText(change, R.id.newpass, "abcdef");
        setText(change, R.id.newpass2, "abcdef");
        click(change, "修改密码");
        waitForToast("新密码未达要求，密码至少6位，且由字母和数学组成！");
        setText(change, R.id.oldpass, "wrong1");
        setText(change, R.id.newpass, "xyz789");
        setText(change, R.id.newpass2, "xyz789");
        // A wrong old password closes the screen and leaves the server's password at abc123.
        click(change, "修改密码");
        waitForToast("原密码错误，请重新输入原密码！");
        assertTrue(change.isFinishing());
        assertEquals("abc123", server.password);
    }

    @Test
    public void controlScreenOpensEachFunction() {
        ControlActivity control = control();
        // RECORD_AUDIO is the first permission in the request made on creation.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(control).getLastRequestedPermission().requestedPermissions[0]);
        String cookie = control.usercookie;
        RecPlay_Activity rec = openFrom(control, "录音广播", RecPlay_Activity.class, "URL", cookie);
        assertTrue(rec.recguangbo_bt.isEnabled());
        assertTrue(rec.dingshiguangbo_bt.isEnabled());
        openFrom(control, "临时铃点", LingShiAddActivity.class, "URL", cookie);
        openFrom(control, "无线话筒", WifiMicActivity.class, "URL", cookie);
        ChangPassActivity change = openFrom(control, "修改密码", ChangPassActivity.class, "serverurl", cookie);
        // Opened from the control screen, the change screen is not in first-login mode.
        assertFalse(change.isFirst);
    }

    <T extends android.app.Activity> T openFrom(ControlActivity control, String label, Class<T> screen, String urlName, String cookie) {
        // Clicks the labelled button and checks the address under urlName and the cookie on the
        // started intent. It then returns the screen that was started.
        click(control, label);
        Intent intent = shadowOf(control).peekNextStartedActivity();
        assertEquals(url(), intent.getStringExtra(urlName));
        assertEquals(cookie, intent.getStringExtra("cookie"));
        return next(control, screen);
    }

    @Test
    public void offlineRecordingsAndOptionsMenu() {
        // A login screen with no login; its offline-recordings button opens the recording screen
        // with broadcasting disabled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "离线录音");
        RecPlay_Activity rec = next(main, RecPlay_Activity.class);
        assertFalse(rec.recguangbo_bt.isEnabled());
        assertFalse(rec.dingshiguangbo_bt.isEnabled());

        RoboMenu menu = new RoboMenu(main);
        // Both menu calls must report the menu and the settings item as handled.
        assertTrue(main.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertNotNull(settings);
        assertTrue(main.onOptionsItemSelected(settings));
    }
}
