/*
 * Robolectric tests that drive the app's face-check flows from a module button to the face
 * screen's closing dialog, against the app and server that AppRun starts fresh for each test.
 * setUp grants the camera permission, registers a front camera and sets the phone's device id
 * before starting the run, so the app sees them from launch. Tests share the face controller
 * field: startFace pauses the previous screen before building the next, and tearDown pauses the
 * last one before stopping the run. Outcomes are read from the latest toast, the next started
 * intent or the latest alert dialog still showing.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The face check (Face_Activity, the test screen Activity_cs) run from the app against its face-check server. */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    /**
     * The app and its server for one test, started in setUp and stopped in tearDown.
     */
    AppRun run;
    /**
     * Controller of the most recently built face or test screen; it stays null until startFace or
     * a test builds one.
     */
    ActivityController<? extends Activity_cs> face;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 1 as front facing, so the face screen can find a front camera.
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("864100000000017"); // the staff's phone
        // The shadow settings above are made before start, so the launched app already sees them.
        run = new AppRun(0);
        run.start();
    }

    @After
    public void tearDown() {
        // Null when a test never reached a face screen, so there is nothing to pause.
        if (face != null) {
            face.pause();
        }
        run.stop();
    }

    @Test
    public void checkOfTheLoggedInPerson() {
        // Before anyone signs in, the module refuses with a toast and starts the login screen
        // instead.
        click(2, "审核认证");
        assertEquals("没有登录用户,请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(Login_Activity.class.getName(), nextStarted().getComponent().getClassName());

        run.login("141002195803151230", "123456");
        click(2, "审核认证");
        startFace();
        // A session fed no camera frames ends in failure and leaves operations_l at 0; the next
        // one, fed frames, succeeds.
        assertEquals("核查失败,断开连接", session(false));
        assertEquals(0, Face_Activity.operations_l);

        click(2, "审核认证");
        startFace();
        assertEquals("核查成功,断开连接", session(true));
        // After a success operations_l holds a millisecond timestamp, here less than a minute old.
        assertTrue(System.currentTimeMillis() - Face_Activity.operations_l < 60000);
        click(2, "审核认证");
        // A third attempt after the success shows a dialog and starts no face screen.
        assertEquals("您已核查成功,请等待下次通知...", dialog());
    }

    @Test
    public void refusalsBeforeTheCheck() {
        // Each sign-in uses a different account, and that account's server state picks the
        // outcome: a dialog offering remote registration, a dialog about too many automatic
        // checks, or a start of the payment screen.
        signIn("141002196203040013", "818181");
        click(2, "审核认证");
        assertEquals("人员未登记,是否进入远程登记", dialog());
        signIn("141002195709200032", "838383");
        click(2, "审核认证");
        assertEquals("自动审核次数过多,请在工作日内登录进行人工审核,是否继续?", dialog());
        signIn("140802196007212343", "654321");
        click(2, "审核认证");
        assertEquals(Activity_pay.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void selfRegistration() {
        signIn("141002196203040013", "818181");
        click(14, "自助登记");
        startFace();
        // The same module gives Land_ID 32 with switch_zzdj 2 for this account but Land_ID 31 for
        // the next, so the value depends on the account, not on the button.
        assertEquals(32, Face_Activity.Land_ID);
        assertEquals(2, Face_Activity.switch_zzdj);

        signIn("141002195906110028", "828282");
        click(14, "自助登记");
        startFace();
        // With Land_ID 31 the session ends in a registration message rather than a check message.
        assertEquals(31, Face_Activity.Land_ID);
        assertEquals("登记成功,断开连接", session(true));
    }

    @Test
    public void policeVerification() {
        signIn("141002196203040013", "818181");
        click(13, "公安验证身份");
        startFace();
        assertEquals(32, Face_Activity.Land_ID);
        // Same Land_ID as self-registration for this account, but switch_zzdj is 1 for the police
        // path.
        assertEquals(1, Face_Activity.switch_zzdj);
        assertEquals("核查成功,断开连接", session(true));
    }

    @Test
    public void staffCheckByTypedId() {
        // With nobody signed in, the home header opens the login screen; checking checkBox_csi
        // before logging in selects the staff sign-in.
        run.main.get().findViewById(R.id.imageButton_home_head).performClick();
        Activity login = run.startNext();
        login.findViewById(R.id.checkBox_csi).performClick();
        ((EditText) login.findViewById(R.id.editText)).setText("141002198505054567");
        ((EditText) login.findViewById(R.id.editText2)).setText("888888");
        login.findViewById(R.id.button_login).performClick();
        // Polls up to 100 rounds of 100 ms, about 10 s, for the login screen to finish after the
        // server replies.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            AppRun.idle(100);
        }

        click(12, "工作人员审核");
        // A 3-character number is refused locally by toast, with no request sent; an 18-character
        // one goes to the server, whose answer arrives as a dialog after the wait.
        typeId("123");
        assertEquals("身份证号码长度应该为18位", ShadowToast.getTextOfLatestToast());
        typeId("141002196001010043");
        AppRun.idle(1000);
        assertEquals("没有找到该人员的参保信息", dialog());

        click(11, "工作人员登记");
        typeId("141002196203040013");
        AppRun.idle(1000);
        startFace();
        assertEquals(31, Face_Activity.Land_ID);
        // The typed number, not the signed-in staff name, reaches the face screen as Login_ID.
        assertEquals("141002196203040013", face.get().Login_ID);
        assertEquals("登记成功,断开连接", session(true));
    }

    @Test
    public void testSessionWithRandomPrompts() {
        run.login("141002195803151230", "123456");
        // Puts the main cloud address into slot 1 of the test-server list; get_cs must then report
        // true before the test module is clicked.
        Activity_Main.MG.IP_first_cloud_cs_new[1] = Activity_Main.MG.IP_first_cloud;
        assertTrue(Activity_Main.MG.get_cs());
        click(-1, "测试");
        Intent intent = nextStarted();
        assertEquals(Activity_cs.class.getName(), intent.getComponent().getClassName());
        face = Robolectric.buildActivity(Activity_cs.class, intent).setup();
        face.get().OnP2PDataArrivedEvent(0, 3, 0, 0, 1, null, 0); // a data event without its buffer is dropped
        Set<String> shown = new HashSet<>();
        // Samples the main text every 100 ms for about 6 s. Only strings also found in str_cs_l
        // are kept, and more than one distinct prompt must have shown.
        for (int i = 0; i < 60; i++) {
            AppRun.idle(100);
            shown.add(face.get().text_main.getText().toString());
        }
        shown.retainAll(Arrays.asList(face.get().str_cs_l));
        assertTrue(shown.size() > 1);
        // The back key alone finishes the test screen.
        face.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(face.get().isFinishing());
    }

    /** Clicks a module button as the button does, once its guard against double clicks has passed. */
    private static void click(int id, String label) {
        // myButton_T_l holds the time of the last click; waiting until 2100 ms have passed gets
        // past the double-click guard without touching the field.
        while (System.currentTimeMillis() - My_Button.myButton_T_l < 2100) {
            AppRun.idle(100);
        }
        My_Button.Button_Click(id, label);
        // One second lets the module's server request and any screen start finish.
        AppRun.idle(1000);
    }

    /** Signs out if someone is signed in, then in with a password. */
    private void signIn(String name, String password) {
        // An empty login name means nobody is signed in; otherwise the header click signs the
        // current user out first.
        if (Activity_Main.MG.get_Login_name().length() > 0) {
            run.main.get().findViewById(R.id.imageButton_home_head).performClick();
        }
        run.login(name, password);
    }

    private static Intent nextStarted() {
        // Each call takes the intent off the shadow's queue, so two calls return two different
        // starts, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is dismissed; session's loop relies on
        // this to keep waiting.
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /** Types an ID number into the entry dialog and confirms it. */
    private static void typeId(String id) {
        // The number field is the first child of the dialog's custom view.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(id);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Creates the face-check screen the app started, and its camera surface. */
    private void startFace() {
        if (face != null) {
            face.pause();
        }
        Intent intent = nextStarted();
        assertEquals(Face_Activity.class.getName(), intent.getComponent().getClassName());
        face = Robolectric.buildActivity(Face_Activity.class, intent).setup();
        // The fake surface holder does not create a surface by itself, so each registered callback
        // is given surfaceCreated by hand, as a device would when the preview surface appears.
        for (SurfaceHolder.Callback cb : shadowOf(face.get().sView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(face.get().surfaceHolder);
        }
    }

    /** Runs the session, the camera giving frames (or none), until its closing dialog; its message, then 确定. */
    private String session(boolean frames) {
        Camera.Size size = face.get().camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 preview frame is width × height luma bytes plus half as many chroma bytes;
        // for 640 × 480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Luma is a left-to-right ramp, x * 255 / width, e.g. column 320 of 640 gives 127;
            // every chroma byte is 128, no colour.
            frame[i] = (byte) (i < size.width * size.height ? i % size.width * 255 / size.width : 128);
        }
        // Up to 300 rounds of 100 ms, about 30 s, until a showing dialog contains 断开连接.
        for (int i = 0; i < 300 && (dialog() == null || !dialog().contains("断开连接")); i++) {
            // The camera field can be null once the screen lets the camera go, so frames are sent
            // only while it is set.
            if (frames && face.get().camera != null) {
                shadowOf(face.get().camera).invokePreviewCallback(frame);
            }
            AppRun.idle(100);
        }
        String message = dialog();
        // Dismisses the closing dialog with its positive button after its message was read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }
}
