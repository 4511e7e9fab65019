/*
 * Robolectric tests of help, settings, about, log cleaning and upload, the update check, and
 * modules reached only by id, each building its own AppRun inside the test and stopping it in
 * tearDown. click zeroes My_Button's last-click time before Button_Click, so clicks can follow
 * each other without waiting. What the server stored is read by reflection from
 * ReplacementServer's private db JSON object, and log files are checked in the rclog folder on
 * external storage.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, settings, about, logs, the update check and the screens only unbuttoned module ids open. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {
    /**
     * Each test assigns this before anything that can fail, as tearDown calls stop on it
     * unconditionally.
     */
    AppRun run;

    @After
    public void tearDown() {
        run.stop();
    }

    /** Clicks a module as its button does (the double-click guard cleared). */
    public static void click(int id) {
        // Zeroing the last-click time passes the double-click guard at once; the label is just
        // built from the id.
        My_Button.myButton_T_l = 0;
        My_Button.Button_Click(id, "模块" + id);
        AppRun.idle(300);
    }

    public static String dialogText() {
        // Unlike FaceTest's dialog helper this throws when no dialog has ever been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A list in the replacement server's state. */
    public static JsonArray serverState(AppRun run, String key) throws Exception {
        // db is private, so it is opened by reflection; key names a JsonArray in it, such as
        // errorlogs.
        Field db = ReplacementServer.class.getDeclaredField("db");
        db.setAccessible(true);
        return ((JsonObject) db.get(run.server)).getAsJsonArray(key);
    }

    static File logDir() {
        return new File(Environment.getExternalStorageDirectory(), "rclog");
    }

    /** No log folder, and none can be made: a file stands where it would be. */
    public static void noLogFolder() throws Exception {
        // Files are deleted first because a directory that is not empty cannot be deleted; the
        // folder must exist, since listFiles gives null otherwise.
        for (File f : logDir().listFiles()) f.delete();
        // A plain file at the folder's path keeps the folder from being created again.
        assertTrue(logDir().delete() && logDir().createNewFile());
    }

    @Test
    public void helpShowsNotesReviewTextAndFaq() throws Exception {
        run = new AppRun(0);
        run.start();
        click(6);
        Activity help = run.startNext();
        assertNotNull(help.findViewById(R.id.help_a));
        help.findViewById(R.id.help_button_check).performClick();
        assertNotNull(help.findViewById(R.id.gif_zm)); // not signed in: no server text, the GIF guide
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());

        run.login("141002195803151230", "123456");
        click(6);
        help = run.startNext();
        // Gives the signed-in help screen time to load its review text from the server.
        AppRun.idle(1000);
        help.findViewById(R.id.help_button_check).performClick();
        assertEquals("请在光线充足处进行审核认证\n\n认证时请摘下眼镜和帽子,按提示转动头部",
                ((TextView) help.findViewById(R.id.textView_hq_shsm)).getText().toString());
        help.findViewById(R.id.help_button_Return).performClick();
        assertTrue(((TextView) help.findViewById(R.id.textView_h_n)).getText().toString().startsWith("一、云鉴身份认证软件操作步骤"));
        help.findViewById(R.id.help_button_off).performClick();
        assertTrue(help.isFinishing());

        run.main.get().findViewById(R.id.imageButton_home_head).performClick(); // 注销; 李四's unit hides its review text
        run.login("140802196007212343", "654321");
        click(6);
        help = run.startNext();
        AppRun.idle(1000);
        // For this account the review button is hidden while the help notes are still shown.
        assertEquals(View.GONE, help.findViewById(R.id.help_button_check).getVisibility());
        assertNotNull(help.findViewById(R.id.help_a));
    }

    @Test
    public void helpLeftBeforeItsReplyFailsShowsNoDialog() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        // The port is remembered, the server stopped, and the port bound again by a socket that
        // never accepts, so the help request waits with no reply.
        int port = run.server.port();
        run.stop();
        try (ServerSocket held = new ServerSocket(port)) { // takes the request and answers none
            click(6);
            Activity help = run.startNext();
            help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(help.isFinishing());
        } // closing it fails the held request
        // Closing the held socket makes the pending request fail after the help screen has already
        // finished.
        AppRun.idle(1000);
        // No dialog at all may appear, since the failure arrives for a finished screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsAboutCleanLogAndModulesInDevelopment() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        click(21);
        Activity setting = run.startNext();
        AppRun.idle(300);
        // texts gathers the strings shown in the view tree; the settings screen must list these
        // five.
        assertTrue(AppRun.texts(setting.getWindow().getDecorView()).containsAll(List.of("修改登录名", "修改密码", "修改手机号码", "登录", "注销")));
        setting.findViewById(R.id.imageButton_return).performClick();
        assertTrue(setting.isFinishing());

        click(7);
        assertTrue(dialogText().endsWith("版本号:1.0"));
        // By now the app has written rclog.txt, which module 5 then removes with a 清理成功 toast.
        assertTrue(new File(logDir(), "rclog.txt").exists());
        click(5);
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(logDir(), "rclog.txt").exists());
        // Ids 0 and 57 only toast while All_modules_b is false; the last test shows 57 opening a
        // screen once it is set.
        click(0);
        assertEquals("开发中,敬请期待...", ShadowToast.getTextOfLatestToast());
        click(57);
        assertEquals("开发中,敬请期待...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logUploadStoresTheNewestLogOnTheServer() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        click(34);
        AppRun.idle(1000);
        assertEquals("上报成功", dialogText());
        // The progress HUD is gone once the upload has been answered, both on success and on the
        // no-log path.
        assertFalse(lw_ZProgressHUD.getInstance(Activity_Main.main_Activity).isShowing());
        // The first errorlogs entry carries the user number, the module name and a text containing
        // the upload method's own log line.
        JsonObject log = serverState(run, "errorlogs").get(0).getAsJsonObject();
        assertEquals("141002195803151230", log.get("fileuser").getAsString());
        assertEquals("用户日志", log.get("modular").getAsString());
        assertTrue(log.get("text").getAsString().contains("上报日志: 进入方法"));

        // With no log folder left, the upload reports nothing to send.
        noLogFolder();
        click(34);
        AppRun.idle(1000);
        assertEquals("没有找到需要上传的日志", dialogText());
        assertFalse(lw_ZProgressHUD.getInstance(Activity_Main.main_Activity).isShowing());
    }

    @Test
    public void updateCheckFindsNoNewerBuild() throws Exception {
        run = new AppRun(0);
        Activity_Main main = run.start();
        // Without signing in, module 1 finds no newer build: no dialog, and the main screen's
        // pager stays shown.
        click(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.findViewById(R.id.roll_view_pager).isShown());
    }

    @Test
    public void unbuttonedModulesOpenTheirScreens() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        click(9);
        Activity pay = run.startNext();
        // With no module to pay for, the payment screen toasts and finishes itself.
        assertEquals("没有得到需要支付的模块!!", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());

        // Location is granted so the GPS screen tries for a fix; under Robolectric none comes and
        // its only text is the failure message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(20);
        Activity gps = run.startNext();
        assertEquals(List.of("定位失败,请检查网络或GPS是否打开"), AppRun.texts(gps.getWindow().getDecorView()));

        // Setting All_modules_b turns module 57 from the in-development toast into opening
        // Activity_geren.
        Activity_Main.MG.All_modules_b = true;
        click(57);
        Activity geren = run.startNext();
        assertEquals(Activity_geren.class, geren.getClass());
        geren.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(geren.isFinishing());
    }
}
