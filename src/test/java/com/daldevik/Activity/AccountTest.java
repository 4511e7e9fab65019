/*
 * Runs the app in an AppRun that starts before each test and stops after it, and drives real
 * screens by clicking views and following the intents they start. Every server reply is waited for
 * with AppRun.idle before its toast or dialog is read. next() builds whichever activity was last
 * started. click() returns the toast that a click raised. pickCity() delivers a city as the picker
 * would. fromSettings() walks from the personal tab through settings to one screen. Verification
 * codes are never taken from the app; SignInTest.smsCodes reads them from the SMS sent by the run.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.SignInTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration and the changes of password, login name and phone, from the running app against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The tests rely on these accounts: WANG_ID has no account until the first test registers it
     * in 隰县; ZHANG_ID is on record in 临汾 with phone 13800000001 and password 123456; LI_ID logs in
     * with 654321 and is on record in 运城.
     */
    static final String WANG_ID = "141031195511023458", ZHANG_ID = "141002195803151230", LI_ID = "140802196007212343";
    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun(0);
        run.start();
    }

    @After
    public void tearDown() {
        // Stopping in @After ends each run even when a test fails, so the next test starts from a
        // fresh AppRun.
        run.stop();
    }

    @Test
    public void newPersonRegistersInTheirCityAndLogsIn() throws Exception {
        ActivityController<? extends Activity> login = openRegistration();
        ActivityController<? extends Activity> reg = next();
        reg.get().findViewById(R.id.textView52).performClick();
        // The agreement opens as a started activity whose data string is a URL. The next line
        // fetches it over the network and checks the page title text.
        String agreement = shadowOf(reg.get()).getNextStartedActivity().getDataString();
        assertTrue(new String(new URL(agreement).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("用户注册协议"));

        pickCity(reg, "隰县");
        assertEquals("隰县", text(reg.get(), R.id.textView_City3));
        // For 隰县 the code field is hidden, so fill leaves no code and registration goes through
        // without one.
        assertFalse(reg.get().findViewById(R.id.editText_yzm).isShown()); // 隰县 sends no SMS code
        fill(reg.get(), "13800000003", WANG_ID, "112233", "112233");
        reg.get().findViewById(R.id.button_register_ok).performClick();
        // 1000 ms leaves time for the registration reply before the result dialog is read.
        AppRun.idle(1000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注册成功", shadowOf(done).getTitle().toString());
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(reg.get().isFinishing());

        // Pausing and resuming the login screen makes it show the ID just registered, which the
        // next line checks.
        login.pause().resume();
        assertEquals(WANG_ID, text(login.get(), R.id.editText));
        ((EditText) login.get().findViewById(R.id.editText2)).setText("112233");
        login.get().findViewById(R.id.button_login).performClick();
        // Polls for at most 50 × 100 ms = 5 s until the login screen finishes after a successful
        // login.
        for (int i = 0; i < 50 && !login.get().isFinishing(); i++) {
            AppRun.idle(100);
        }
        assertEquals(WANG_ID, Activity_Main.MG.get_Login_name());
        List<String> personal = tab(3);
        // tab(3) is the personal tab; its texts must include the registered name, phone and city
        // with its scheme.
        assertTrue(personal.toString(), personal.containsAll(List.of("王五", "手机号: 13800000003", "隰县\n城乡居民养老保险")));
    }

    @Test
    public void registrationRefusals() throws Exception {
        openRegistration();
        ActivityController<? extends Activity> reg = next();
        Activity r = reg.get();
        fill(r, "1380000009", "", "", "");
        // A 10-digit phone is refused before anything goes to the server; the next step uses 11
        // digits.
        assertEquals("手机号码输入有误", click(r, R.id.gps_button_switching4));
        fill(r, "13800000099", "", "", "");
        assertEquals("请输入身份证号码", click(r, R.id.gps_button_switching4));
        // This ID differs from ZHANG_ID only in its last digit, and it is refused as malformed.
        fill(r, "13800000099", "141002195803151231", "", "");
        assertEquals("输入的身份证号码格式不正确", click(r, R.id.gps_button_switching4));

        // No city chosen yet: the person is not found there; going on sends the code all the same.
        fill(r, "13800000099", ZHANG_ID, "", "");
        r.findViewById(R.id.gps_button_switching4).performClick();
        AppRun.idle(500);
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前所选城市没有找到所选人员,是否继续注册", shadowOf(notFound).getMessage().toString());
        press(notFound, AlertDialog.BUTTON_POSITIVE);
        assertEquals("短信已发送至手机", ShadowToast.getTextOfLatestToast());
        String code = SignInTest.smsCodes(run).get("13800000099"); // read from the SMS
        // The code was sent, but the field is still empty, so the register button stops at the
        // first check.
        assertEquals("验证码不能为空", click(r, R.id.button_register_ok));
        type(r, R.id.editText_yzm, code);
        type(r, R.id.editText_phone, "13800000098");
        // The phone must stay the one the code was sent to; changing it after the request is
        // refused, and changing it back clears the refusal.
        assertEquals("获取验证码的手机号与当前输入手机号不一致", click(r, R.id.button_register_ok));
        type(r, R.id.editText_phone, "13800000099");
        assertEquals("没有选择城市", click(r, R.id.button_register_ok));

        pickCity(reg, "临汾");
        assertEquals("请输入密码", click(r, R.id.button_register_ok));
        type(r, R.id.editText_Password, "12345");
        // Passwords must have exactly 6 characters; "12345" is refused and "123456" passes.
        assertEquals("请输入6位密码", click(r, R.id.button_register_ok));
        type(r, R.id.editText_Password, "123456");
        assertEquals("请输入确认密码", click(r, R.id.button_register_ok));
        type(r, R.id.editText_Password_2, "123457");
        assertEquals("两次输入的密码不一致", click(r, R.id.button_register_ok));

        // 张三 is on record in 临汾 with another phone: take that one, or go on with the typed one.
        type(r, R.id.editText_Password_2, "123456");
        r.findViewById(R.id.button_register_ok).performClick();
        AppRun.idle(500);
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("社保注册的手机号码为:\n13800000001\n与输入的手机号码不同", shadowOf(other).getTitle().toString());
        // The negative button replaces the typed phone with the recorded 13800000001. The positive
        // button keeps the typed phone, as the retry below shows.
        press(other, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("13800000001", text(r, R.id.editText_phone));
        type(r, R.id.editText_phone, "13800000099");
        r.findViewById(R.id.button_register_ok).performClick();
        AppRun.idle(500);
        // Going on with the typed phone reaches the server, which refuses because ZHANG_ID already
        // has an account.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注册失败", shadowOf(refused).getTitle().toString());
        assertEquals("该身份证号码已注册", shadowOf(refused).getMessage().toString());
    }

    /** The SMS code reaches the phone only; the server checks the one typed, at registration and on the phone check screen. */
    @Test
    public void theServerChecksTheSmsCode() throws Exception {
        openRegistration();
        ActivityController<? extends Activity> reg = next();
        Activity r = reg.get();
        pickCity(reg, "临汾");
        fill(r, "13800000055", "141002197001010021", "123456", "123456");
        r.findViewById(R.id.gps_button_switching4).performClick();
        AppRun.idle(500);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // not on record here: go on
        // The reply to the code request carries no code to the app, so only the server can tell a
        // right code from a wrong one.
        assertEquals("", ((newRegister_Activity) r).Verification_Code);
        String code = SignInTest.smsCodes(run).get("13800000055");
        // The wrong code is always different from the real one: 111111 if the real code happens to
        // be 000000, otherwise 000000.
        type(r, R.id.editText_yzm, code.equals("000000") ? "111111" : "000000");
        r.findViewById(R.id.button_register_ok).performClick();
        AppRun.idle(500);
        assertEquals("验证码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(r, R.id.editText_yzm, code);
        r.findViewById(R.id.button_register_ok).performClick();
        AppRun.idle(500);
        assertEquals("注册成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The phone check screen is built on its own, outside the registration flow.
        Activity pn = Robolectric.buildActivity(Activity_phone_number.class).setup().get();
        type(pn, R.id.editText_register3, "13800000056");
        click(pn, R.id.gps_button_switching);
        // Asking for a code leaves the code field empty; the test types the code taken from the
        // SMS.
        assertEquals("", text(pn, R.id.editText_register4));
        type(pn, R.id.editText_register4, SignInTest.smsCodes(run).get("13800000056"));
        click(pn, R.id.gps_button);
        // The screen finishes only after the server has accepted the code typed for 13800000056.
        assertTrue(pn.isFinishing());
    }

    @Test
    public void newPasswordLogsInAndTheOldNoLonger() {
        run.login(ZHANG_ID, "123456");
        Activity pw = fromSettings(22);
        // With the old password field still empty, the old password check fails first.
        assertEquals("旧密码输入错误,请重新输入", click(pw, R.id.button_register_ok));
        type(pw, R.id.editText_Password_3, "123456");
        assertEquals("请输入密码", click(pw, R.id.button_register_ok));
        type(pw, R.id.editText_Password2, "12345");
        assertEquals("请输入6位密码", click(pw, R.id.button_register_ok));
        type(pw, R.id.editText_Password2, "abcdef");
        assertEquals("请输入确认密码", click(pw, R.id.button_register_ok));
        type(pw, R.id.editText_Password_, "abcdeg");
        assertEquals("两次输入的密码不一致", click(pw, R.id.button_register_ok));
        type(pw, R.id.editText_Password_, "abcdef");
        assertEquals("修改密码成功,请重新登录", click(pw, R.id.button_register_ok));
        // A changed password logs the user out; an empty login name means no one is logged in.
        assertEquals("", Activity_Main.MG.get_Login_name());

        // Back on the home tab before logging in again, as after the settings screens close.
        tab(0);
        run.login(ZHANG_ID, "123456");
        // The old password 123456 no longer logs in; the next login with abcdef does.
        assertEquals("", Activity_Main.MG.get_Login_name());
        run.login(ZHANG_ID, "abcdef");
        assertEquals(ZHANG_ID, Activity_Main.MG.get_Login_name());
    }

    @Test
    public void newLoginNameShowsAndLogsIn() {
        run.login(ZHANG_ID, "123456");
        Activity name = fromSettings(23);
        assertEquals("请输入登录名", click(name, R.id.button_register_ok));
        type(name, R.id.editText_register5, "lisi");
        click(name, R.id.button_register_ok);
        // "lisi" belongs to another account, so the server answers with a dialog and not with a
        // toast.
        assertEquals("该登录名已被使用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(name, R.id.editText_register5, "zhang3");
        assertEquals("修改登录名成功", click(name, R.id.button_register_ok));
        assertTrue(tab(3).contains("登录名: zhang3"));

        tab(0);
        run.main.get().findViewById(R.id.imageButton_home_head).performClick(); // 注销
        assertEquals("", Activity_Main.MG.get_Login_name());
        run.login("zhang3", "123456");
        // Logging in with the new name still yields ZHANG_ID as the login name.
        assertEquals(ZHANG_ID, Activity_Main.MG.get_Login_name());
    }

    @Test
    public void newPhoneShowsOnThePersonalTab() throws Exception {
        run.login(LI_ID, "654321");
        // 李四 is on record in 运城 only: in 临汾 no record is selected while the phone changes.
        run.main.get().onActivityResult(17, Activity.RESULT_OK, new Intent().putExtra("selected", "临汾"));
        assertEquals(-1, Activity_Main.MG.Select_n);
        Activity ph = fromSettings(24);
        type(ph, R.id.editText_register2, "1380000002");
        assertEquals("手机号码输入有误", click(ph, R.id.gps_button_switching2));
        type(ph, R.id.editText_register2, "13800000022");
        click(ph, R.id.gps_button_switching2);
        assertEquals("", ((Activity_modify_phone) ph).Verification_Code); // the reply carries no code
        String code = SignInTest.smsCodes(run).get("13800000022"); // read from the SMS
        assertEquals("验证码不能为空", click(ph, R.id.button_register_ok));
        // The same wrong-code choice as in theServerChecksTheSmsCode, so the typed code never
        // matches the real one.
        type(ph, R.id.editText_register6, code.equals("000000") ? "111111" : "000000");
        click(ph, R.id.button_register_ok);
        assertEquals("验证码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(ph, R.id.editText_register6, code);
        type(ph, R.id.editText_register2, "13800000023");
        assertEquals("获取验证码的手机号与当前输入手机号不一致", click(ph, R.id.button_register_ok));
        type(ph, R.id.editText_register2, "13800000022");
        // The code and phone now match the request, so the server accepts the change.
        assertEquals("修改手机号码成功", click(ph, R.id.button_register_ok));

        // Switching to 运城 selects 李四's record again, so the personal tab shows the new phone.
        run.main.get().onActivityResult(17, Activity.RESULT_OK, new Intent().putExtra("selected", "运城"));
        assertTrue(tab(3).contains("手机号: 13800000022"));

        // Back pressed while the server answers: the closed screen shows nothing.
        Activity again = fromSettings(24);
        type(again, R.id.editText_register2, "13800000024");
        click(again, R.id.gps_button_switching2);
        type(again, R.id.editText_register6, "0000000");
        // Clearing earlier dialogs means any dialog found afterwards came from this closed screen.
        ShadowAlertDialog.reset();
        again.findViewById(R.id.button_register_ok).performClick();
        // Back is pressed before idle lets the reply arrive, so the reply lands on a closed
        // screen.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.idle(400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Home header, login screen, 注册 (past the GPS prompt if there is one); returns the login screen. */
    private ActivityController<? extends Activity> openRegistration() {
        run.main.get().findViewById(R.id.imageButton_home_head).performClick();
        ActivityController<? extends Activity> login = next();
        login.get().findViewById(R.id.button_register).performClick();
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        // The GPS prompt shows only on some runs, so it is dismissed only when it is there.
        if (gps != null && gps.isShowing()) {
            press(gps, AlertDialog.BUTTON_NEGATIVE);
        }
        return login;
    }

    /** The city picker returns a city on request code 17, then the screen resumes. */
    private static void pickCity(ActivityController<? extends Activity> screen, String city) {
        screen.get().findViewById(R.id.gps_button_switching3).performClick();
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Pause, deliver the result, then resume, in the order the system uses when a started
        // activity returns.
        screen.pause();
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected", city));
        screen.resume();
    }

    /** The personal tab's 设置, then one of its buttons; returns the screen that button opens. */
    private Activity fromSettings(int buttonId) {
        tab(3);
        AppRun.button(run.main.get().getWindow().getDecorView(), 21).performClick();
        Activity settings = run.startNext();
        AppRun.idle(300);
        AppRun.button(settings.getWindow().getDecorView(), buttonId).performClick();
        return run.startNext();
    }

    /** Shows a tab of the home screen, as after coming back to it; returns the visible texts. */
    private List<String> tab(int position) {
        ((BottomNavigationBar) run.main.get().findViewById(R.id.navigation)).selectTab(position);
        // The pause and resume refresh the tab's contents from the server, which the idle then
        // waits for.
        run.main.pause().resume();
        AppRun.idle(300);
        return AppRun.texts(run.main.get().getWindow().getDecorView());
    }

    private static ActivityController<? extends Activity> next() {
        // Takes the last intent started through the application and builds that activity class
        // with the same intent, so its extras reach the new screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // A component that cannot be loaded fails the test rather than returning null.
            throw new AssertionError(e);
        }
    }

    private static void fill(Activity r, String phone, String id, String password, String confirm) {
        type(r, R.id.editText_phone, phone);
        type(r, R.id.editText_register, id);
        type(r, R.id.editText_Password, password);
        type(r, R.id.editText_Password_2, confirm);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button actions may call the server, so every press waits 500 ms.
        AppRun.idle(500);
    }

    /** Clicks a view, lets the server answer and returns the toast shown. */
    private static String click(Activity a, int id) {
        // The reset makes sure the returned text comes from this click and not from an earlier
        // toast.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        AppRun.idle(400);
        return ShadowToast.getTextOfLatestToast();
    }
}
