package com.daldevik.rcsfrz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldevik.Activity.Activity_help;
import com.daldevik.Activity.Activity_pay;
import com.daldevik.Activity.Face_Activity;
import com.daldevik.Activity.Guide_Activity;
import com.daldevik.Activity.Login_Activity;
import com.daldevik.Activity.newRegister_Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as it joins itself: the replacement server, then Activity_Main and its splash. */
public class AppRun {
    public ReplacementServer server;
    public ActivityController<Activity_Main> main;

    /** Starts the server on a free port (or none, with port -1) and points the app at it. */
    public AppRun(int port) throws IOException {
        // The statics are reset before MG is replaced, so no state from an earlier test's run
        // survives.
        newProcess();
        Activity_Main.MG = new Method_General();
        // Port 0 lets the server choose a free port, and the real port is read back. With -1 no
        // server starts, and stop() then has nothing to stop.
        if (port >= 0) {
            server = ReplacementServer.start(port);
            port = server.port();
        } else {
            port = 9;
        }
        Activity_Main.MG.IP_first_cloud = "http://127.0.0.1:" + port + "/";
    }

    /** The app's statics as a new process has them (tests share one process). */
    public static void newProcess() {
        Login_Activity.LA = null;
        Login_Activity.Login_mode = 0;
        Guide_Activity.Boot_page_id = "-1";
        Guide_Activity.Boot_page_city_id = "";
        Guide_Activity.Boot_page_img_bt = null;
        Face_Activity.operations_l = 0;
        Face_Activity.Land_ID = 0;
        Face_Activity.switch_zzdj = 0;
        Face_Activity.Login_name_temporary = "";
        Activity_pay.pay_module_name = "";
        Activity_pay.pay_adopt = null;
        Activity_help.a_ID = 0;
        newRegister_Activity.newRegister_Activity_ic = "";
        My_Button.id_T_l = 0;
    }

    /** Starts the launcher, runs the splash it opens until it closes, and resumes the launcher. */
    public Activity_Main start() {
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        // The launcher opens the splash during setup, and this builds it.
        Activity next = startNext();
        // The launcher is paused and stopped as the system would do while the splash covers it.
        main.pause().stop();
        // Waits up to 200 × 100 ms, that is 20 s, for the splash to close itself.
        for (int i = 0; i < 200 && !next.isFinishing(); i++) {
            idle(100);
        }
        main.restart().start().resume();
        idle(500);
        return main.get();
    }

    /** Opens the login screen from the home header and signs in with a password; returns the login screen. */
    public Activity login(String name, String password) {
        main.get().findViewById(R.id.imageButton_home_head).performClick();
        Activity login = startNext();
        ((EditText) login.findViewById(R.id.editText)).setText(name);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // Waits up to 100 × 100 ms, that is 10 s, for the login screen to close. The extra 300 ms
        // lets the launcher take in the result.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            idle(100);
        }
        idle(300);
        return login;
    }

    /** Creates the activity the app asked for last, as the system would. */
    public Activity startNext() {
        // Each call takes the next queued intent off the queue, so a second call returns the
        // intent started after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's threads and the server work, and the main looper follow the clock. */
    public static void idle(long ms) {
        // Each 50 ms step sleeps for real, so background threads and the server can run, then
        // moves the main looper's clock the same amount. A value that is not a multiple of 50
        // rounds up, so idle(120) runs 3 steps, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The texts a person sees in a window. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden view contributes nothing, and neither do its children.
        if (!v.isShown()) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // A module button's label lives in Button_str, not in a TextView.
        if (v instanceof My_Button && ((My_Button) v).Button_str.length() > 0) {
            out.add(((My_Button) v).Button_str);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The module button with this id in a window, or null. */
    public static My_Button button(View v, int id) {
        if (v instanceof My_Button && ((My_Button) v).button_ID == id) {
            return (My_Button) v;
        }
        // The search is depth-first in child order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            My_Button b = button(((ViewGroup) v).getChildAt(i), id);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Writes a PNG of the window under target/. */
    public static File png(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which a window that has not been
        // laid out would give.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The target directory must already exist.
        File f = new File("target", name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
