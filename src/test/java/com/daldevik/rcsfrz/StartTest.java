package com.daldevik.rcsfrz;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: `mvn -B test -Dtest=StartTest` runs the app from its launcher and prints what the home screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    AppRun run;

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void startsToTheHomeScreen() throws Exception {
        run = new AppRun(0);
        Activity_Main main = run.start();
        List<String> texts = AppRun.texts(main.getWindow().getDecorView());
        System.out.println("Home screen shows: " + texts);
        System.out.println("Window picture: " + AppRun.png(main, "start.png").getAbsolutePath());
        assertEquals(1, Activity_Main.MG.versionCode_inspect_b);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(texts.containsAll(List.of("审核认证", "主页", "全部", "发现", "个人")));
        assertTrue(main.findViewById(R.id.roll_view_pager).isShown());
    }

    @Test
    public void withoutServerTheAppIsBlocked() throws Exception {
        run = new AppRun(-1);
        run.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("服务器升级中,请稍后再试...", shadowOf(dialog).getMessage().toString());
    }
}
