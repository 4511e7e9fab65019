/*
 * Boots the app under Robolectric through AppRun and checks three things: the home screen, the
 * blocking dialog when no server answers, and the update offer dialog. Each test builds its own
 * AppRun, and tearDown stops it after every test. The update case skips the real update check.
 * offerUpdate sets forceUpdate on an AppUpdateInfo by reflection and passes it to the activity's
 * private callback class. back then presses Back on the dialog that appears.
 */
package com.daldevik.rcsfrz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: `mvn -B test -Dtest=StartTest` runs the app from its launcher and prints what the home screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Assigned first in every test, since tearDown calls stop on it without a check.
     */
    AppRun run;

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void startsToTheHomeScreen() throws Exception {
        run = new AppRun(0);
        // start returns the launched Activity_Main once startup has run.
        Activity_Main main = run.start();
        List<String> texts = AppRun.texts(main.getWindow().getDecorView());
        System.out.println("Home screen shows: " + texts);
        System.out.println("Window picture: " + AppRun.png(main, "start.png").getAbsolutePath());
        // In this run startup must leave versionCode_inspect_b at 1 and show no dialog, so nothing
        // covers the home screen.
        assertEquals(1, Activity_Main.MG.versionCode_inspect_b);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The texts come from the whole decor view, and containsAll ignores order and extra texts,
        // so only the presence of these tab labels is checked.
        assertTrue(texts.containsAll(List.of("审核认证", "主页", "全部", "发现", "个人")));
        assertTrue(main.findViewById(R.id.roll_view_pager).isShown());
    }

    @Test
    public void withoutServerTheAppIsBlocked() throws Exception {
        run = new AppRun(-1);
        run.start();
        // With -1 passed to AppRun, startup is expected to end in this blocking message instead of
        // the home screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器升级中,请稍后再试...", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anOfferedUpdateCanBeRetriedAndAnOptionalOneSkipped() throws Exception {
        run = new AppRun(0);
        Activity_Main main = run.start();
        // force 1 is a forced update, so the dialog is expected to offer no way past it.
        AlertDialog dialog = offerUpdate(main, 1);
        Button upgrade = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        upgrade.performClick(); // the stand-in service has nothing to download: it fails at once
        // After the failed download the button is enabled again with its first label, so the user
        // can retry.
        assertTrue(upgrade.isEnabled());
        assertEquals("升级", upgrade.getText().toString());
        back(dialog);
        // A forced offer ignores Back and stays on screen.
        assertTrue(dialog.isShowing());

        // force 0 is optional, so a negative button to skip is shown.
        dialog = offerUpdate(main, 0);
        Button skip = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(skip.isShown());
        skip.performClick();
        AppRun.idle(100);
        assertFalse(dialog.isShowing());
        // Skipping clears BDUpdate_b on the activity.
        assertFalse(main.BDUpdate_b);
        dialog = offerUpdate(main, 0);
        back(dialog);
        assertFalse(dialog.isShowing());
    }

    /** The update service's answer that a newer build (forced or not) is there. */
    static AlertDialog offerUpdate(Activity_Main main, int force) throws Exception {
        AppUpdateInfo info = new AppUpdateInfo();
        Field f = AppUpdateInfo.class.getDeclaredField("forceUpdate");
        f.setAccessible(true);
        f.setInt(info, force);
        // The callback is a private inner class of Activity_Main, reached by its binary name with
        // '$' and by its constructor taking the outer instance.
        Constructor<?> c = Class.forName(Activity_Main.class.getName() + "$MyCPCheckUpdateCallback").getDeclaredConstructor(Activity_Main.class);
        c.setAccessible(true);
        ((CPCheckUpdateCallback) c.newInstance(main)).onCheckUpdateCallback(info, null);
        AppRun.idle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void back(AlertDialog dialog) {
        // Both down and up are sent because Android dialogs act on Back at key up, after tracking
        // began at key down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.idle(100);
    }
}
