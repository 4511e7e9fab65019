/*
 * Checks sign-in and the home screen through AppRun. setUp gives the shadow phone an IMEI and IMSI
 * and starts the app with a fresh server; each test then drives the login screen, the launcher's
 * tabs or the city picker. openLogin and signIn stop the launcher while another screen covers it,
 * and back resumes it. restart imitates the next start of the app: it destroys the launcher,
 * resets the statics and Method_General while keeping the server address, so only saved files
 * carry over. Assertions read text views, toasts, dialogs and the fields of Activity_Main.MG.
 */
package com.daldevik.rcsfrz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldevik.Activity.Guide_Activity;
import com.daldevik.Activity.Login_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in: the login screen's three ways, the next start's auto-login, logout, city and type switch, the tabs. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The login name signed in with password 123456 throughout.
     */
    static final String ZHANG = "141002195803151230";
    /** The test phone; the seed's staff PhoneCodes hold it. */
    static final String IMEI = "864100000000017";
    /**
     * Created in setUp, so every test starts signed out on a started launcher.
     */
    AppRun run;

    @Before
    public void setUp() throws IOException {
        // The permission is granted before the app starts, so it can read the phone identity set
        // next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone(IMEI);
        // Port 0 lets this test's server take a free port.
        run = new AppRun(0);
        run.start();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void passwordLoginShowsTheUser() {
        // A phone number works as the login name; the personal tab then shows the person's name,
        // phone and login name.
        signIn("13800000001", "123456");
        // The header shows the city and the insurance type on two lines.
        assertEquals("临汾市\n企业职工养老保险", text(R.id.textView_home_head));
        assertEquals("注销", text(R.id.home_head_txt));
        tab(3);
        assertEquals("张三", text(R.id.textView_name));
        assertEquals("手机号: 13800000001", text(R.id.textView_phone));
        assertEquals("登录名: zhangsan", text(R.id.textView_name_id));
    }

    @Test
    public void passwordLoginRefusals() {
        Activity login = openLogin();
        View button = login.findViewById(R.id.button_login);
        button.performClick();
        assertEquals("请输入身份证号", ShadowToast.getTextOfLatestToast());
        // An empty ID only toasts and leaves the button enabled.
        assertTrue(button.isEnabled());
        edit(login, R.id.editText, "zhangsan");
        button.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        edit(login, R.id.editText2, "111111");
        button.performClick();
        AppRun.idle(500);
        assertDialog("登录失败", "密码错误");
        assertTrue(button.isEnabled());
        // A wrong password comes back as a dialog; the screen stays open and the button is enabled
        // again.
        assertFalse(login.isFinishing());
        ((Login_Activity) login).OnLoginEvent(-3, null, 0); // a refusal through the login event
        assertDialog("提示", " 登录失败--远程账号或密码错误!");
    }

    @Test
    public void smsCodeLogin() throws Exception {
        Activity login = openLogin();
        // Button_sjdl switches to SMS login, where editText takes the phone number and editText3
        // the code.
        login.findViewById(R.id.Button_sjdl).performClick();
        TextView getCode = login.findViewById(R.id.button_switching2);
        edit(login, R.id.editText, "1380000000");
        getCode.performClick();
        // A ten-digit number is refused with a toast.
        assertEquals("手机号码输入有误", ShadowToast.getTextOfLatestToast());
        edit(login, R.id.editText, "13800000002");
        getCode.performClick();
        // A valid number starts a 30-second countdown on the button.
        assertEquals("重新获取(30s)", getCode.getText().toString());
        AppRun.idle(500);
        // The code the server issued, read from its map through smsCodes.
        String code = smsCodes(run).get("13800000002");
        login.findViewById(R.id.button_login).performClick();
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        // A code sure to differ from the issued one: 111111 if the issued code is 000000, and
        // 000000 otherwise.
        edit(login, R.id.editText3, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.button_login).performClick();
        AppRun.idle(500);
        assertDialog("登录失败", "验证码错误");
        edit(login, R.id.editText3, code);
        login.findViewById(R.id.button_login).performClick();
        AppRun.idle(1000);
        assertTrue(login.isFinishing());
        assertEquals("140802196007212343", Activity_Main.MG.get_Login_name());
        assertEquals("李四", Activity_Main.MG.get_user_name());
        // The SMS login signs in the person holding 13800000002, 李四, whose module list is just 35.
        assertArrayEquals(new String[]{"35"}, Activity_Main.MG.Modular_development);
    }

    @Test
    public void staffLogin() {
        Activity login = openLogin();
        login.findViewById(R.id.checkBox_csi).performClick();
        // Ticking the staff box hides the SMS login button.
        assertEquals(View.GONE, login.findViewById(R.id.Button_sjdl).getVisibility());
        login.findViewById(R.id.button_register).performClick();
        // The register button shows the phone's IMEI as the registration code.
        assertDialog("当前手机注册码", IMEI);
        edit(login, R.id.editText, "gzry01");
        edit(login, R.id.editText2, "888888");
        login.findViewById(R.id.button_login).performClick();
        AppRun.idle(1000);
        back();
        assertTrue(login.isFinishing());
        List<String> home = AppRun.texts(main().getWindow().getDecorView());
        // The staff home lists staff modules and not the personal 养老金查询.
        assertTrue(home.containsAll(List.of("工作人员登记", "工作人员审核", "蓝牙阅读设备")));
        assertFalse(home.contains("养老金查询"));
        tab(1);
        // Person-only entries are missing on the all tab as well as on the personal tab below.
        assertFalse(AppRun.texts(main().getWindow().getDecorView()).contains("个人缴费"));
        tab(3);
        List<String> personal = AppRun.texts(main().getWindow().getDecorView());
        assertTrue(personal.contains("帮助与注意事项"));
        assertFalse(personal.contains("核查记录"));
    }

    @Test
    public void autoLoginAtTheNextStartChecksThePhone() throws IOException {
        signIn(ZHANG, "123456");
        restart();
        assertEquals("注销", text(R.id.home_head_txt));
        assertEquals("临汾市\n企业职工养老保险", text(R.id.textView_home_head));
        phone("864100000000025");
        restart();
        // Auto-login works while the IMEI matches, but once the phone reports another IMEI it is
        // refused with a toast and the user is signed out.
        assertEquals("IMEI或IMSI对比失败,请手动登录", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", text(R.id.home_head_txt));
    }

    /** The launcher opened again in the same process, after the login screen was closed: the phone is checked. */
    @Test
    public void autoLoginInTheSameProcessChecksThePhone() {
        main().findViewById(R.id.imageButton_home_head).performClick();
        run.main.pause().stop();
        // Unlike openLogin, this builds the login screen through a controller, so it can be
        // destroyed after signing in.
        ActivityController<Login_Activity> login = Robolectric.buildActivity(Login_Activity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        edit(login.get(), R.id.editText, ZHANG);
        edit(login.get(), R.id.editText2, "123456");
        login.get().findViewById(R.id.button_login).performClick();
        for (int i = 0; i < 100 && !login.get().isFinishing(); i++) {
            AppRun.idle(100);
        }
        login.pause().stop().destroy();
        back();
        phone("864100000000025");
        run.main.pause().stop().destroy();
        // The launcher is started again without newProcess or restart, so the statics from the
        // first sign-in remain.
        run.start();
        assertEquals("IMEI或IMSI对比失败,请手动登录", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", text(R.id.home_head_txt));
    }

    @Test
    public void statusChainAndBootAdvert() throws IOException {
        signIn(ZHANG, "123456");
        assertEquals(1, Activity_Main.MG.idcardverify);
        assertEquals(1, Activity_Main.MG.policeverify);
        assertEquals("1001", Activity_Main.MG.user_ID_2);
        // Sign-in fills MG with the person's verification flags, the server id and the
        // registration state, and shows no dialog.
        assertEquals(1, Activity_Main.MG.register);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        restart();
        assertEquals("1", Guide_Activity.Boot_page_id);
        // At the next start the splash holds boot advert 1 with its image loaded.
        assertNotNull(Guide_Activity.Boot_page_img_bt);
    }

    @Test
    public void savedSignInStaysInTheAppsOwnFiles() {
        // With the card mounted, the settings file must still not be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn(ZHANG, "123456");
        assertFalse(new File("/sdcard/andian/RCSFRZ/data/settings.sm").exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // the card is gone: the same settings
        for (String p : new String[]{"andian/RCSFRZ/data/guide.sm", "andian/RCSFRZ/data", "andian/RCSFRZ", "andian", ""}) {
            new File("/sdcard/" + p).delete(); // the boot advert the sign-in kept on the card (a host path here)
        }
        restart();
        // Sign-in survives the restart with the card removed, so it was read from the app's own
        // storage.
        assertEquals("注销", text(R.id.home_head_txt));
        new YY_duxie().delete_shezhi();
        restart();
        // Deleting the saved settings through YY_duxie makes the next start signed out.
        assertEquals("登录", text(R.id.home_head_txt));
    }

    @Test
    public void logoutIsKept() {
        signIn(ZHANG, "123456");
        main().findViewById(R.id.imageButton_home_head).performClick();
        // Tapping the header while signed in logs out.
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", text(R.id.home_head_txt));
        Activity login = openLogin();
        AppRun.idle(1000);
        assertFalse(login.isFinishing());
        // The login screen opened after logout stays open, and the login name is empty.
        assertEquals("", Activity_Main.MG.get_Login_name());
    }

    @Test
    public void citySwitch() {
        // A city can be picked before anyone signs in.
        pickCity(R.id.textView_t_City, "运城");
        assertEquals("运城", text(R.id.textView_t_City));
        signIn(ZHANG, "123456");
        // After sign-in, the header shows the type for the city picked earlier.
        assertEquals("运城市\n城乡居民养老保险", text(R.id.textView_home_head));
        tab(1);
        pickCity(R.id.textView_t_City2, "临汾");
        assertEquals("临汾", text(R.id.textView_t_City2));
        assertEquals("临汾市\n企业职工养老保险", Activity_Main.MG.get_type_name());
        // The all tab's query block shows six texts for 临汾.
        assertEquals(6, AppRun.texts(main().findViewById(R.id.linearLayout_all_query)).size());
        pickCity(R.id.textView_t_City2, "绛县");
        // A city without service is refused with a toast.
        assertEquals("当前选择的城市未开通服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cityQueryAnsweredAfterTheHomeScreenIsGone() {
        signIn(ZHANG, "123456");
        main().onActivityResult(17, Activity.RESULT_OK, new Intent().putExtra("selected", "运城"));
        run.main.pause().stop().destroy();
        AppRun.idle(1000);
        // The picker result is delivered and the launcher is destroyed before the reply comes;
        // after idle, the static main_Activity is null.
        assertNull(Activity_Main.main_Activity);
    }

    @Test
    public void allTabMadeVisibleBeforeItsView() {
        Fragment_all all = new Fragment_all();
        // The hint is set before the fragment has a view, yet after the commit the city label is
        // shown.
        all.setUserVisibleHint(true);
        main().getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout_carrier, all).commitNow();
        AppRun.idle(500);
        assertTrue(main().findViewById(R.id.textView_t_City2).isShown());
    }

    @Test
    public void insuranceTypeSwitch() {
        signIn(ZHANG, "123456");
        pickCity(R.id.textView_t_City, "运城");
        tab(3);
        assertEquals("运城市\n城乡居民养老保险", text(R.id.textView_personal_type));
        main().findViewById(R.id.imageButton_personal_more).performClick();
        // The more button opens a list of the person's types; item 0 switches to 临汾 and updates
        // Select_city_id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppRun.idle(500);
        assertEquals("临汾市\n企业职工养老保险", text(R.id.textView_personal_type));
        assertEquals("141000", Activity_Main.MG.Select_city_id);
    }

    @Test
    public void findTabLoadsTheServersPage() throws IOException {
        tab(2);
        assertEquals(Activity_Main.MG.IP_first_cloud + "!FilesData/App_FatherPage.html", loadedUrl());
        // Signed out, the find tab loads the server's root App_FatherPage.html, whose text
        // mentions 临汾.
        assertTrue(new String(new URL(loadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("临汾"));
        tab(0);
        signIn(ZHANG, "123456");
        tab(2);
        // Signed in, the page comes from a folder path chosen for the person's city and type.
        String url = "http://127.0.0.1:" + run.server.port() + "/!FilesData/!html/141000/lf_qyyl/App_FatherPage.html";
        assertEquals(url, loadedUrl());
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("养老金调整通知"));
    }

    @Test
    public void doubleBackExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back only toasts a prompt.
        assertEquals("再次点击退出程序", ShadowToast.getTextOfLatestToast());
        // This manager allows every permission but exit, so System.exit becomes an exception the
        // test catches with the status in its message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main().onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException e) {
            // The second back calls exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally, so later tests run without it.
            System.setSecurityManager(null);
        }
    }

    /** The device's IMEI (and a fixed IMSI), as the app reads them at start. */
    static void phone(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        // The IMSI is fixed, so only the IMEI differs between the phones the tests use.
        shadowOf(tm).setSubscriberId("460001234567890");
    }

    /** The next start of the app: a new process on the same phone, with the files the last one saved. */
    void restart() {
        run.main.pause().stop().destroy();
        String cloud = Activity_Main.MG.IP_first_cloud;
        Activity_Main.MG = new Method_General();
        // The server keeps running across the restart, so its address is copied into the new
        // Method_General.
        Activity_Main.MG.IP_first_cloud = cloud;
        AppRun.newProcess();
        run.start();
    }

    Activity_Main main() {
        return run.main.get();
    }

    String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    void tab(int position) {
        // Positions as the tests use them: 0 home, 1 all, 2 find, 3 personal; the idle lets the
        // fragment load.
        main().onTabSelected(position);
        AppRun.idle(500);
    }

    static void edit(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void assertDialog(String title, String message) {
        // This reads the latest dialog, which is still an earlier one if no new dialog appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** Opens the login screen from the home header; the home screen waits behind it. */
    Activity openLogin() {
        main().findViewById(R.id.imageButton_home_head).performClick();
        // The launcher is stopped as the system would stop it while the login screen covers it.
        run.main.pause().stop();
        return run.startNext();
    }

    /** Back on the home screen. */
    void back() {
        run.main.restart().start().resume();
        AppRun.idle(500);
    }

    void signIn(String name, String password) {
        // The launcher is stopped first, matching its state while the login screen is on top.
        run.main.pause().stop();
        run.login(name, password);
        back();
    }

    /** Chooses a city in the picker the label opens; the home screen gets the picker's answer. */
    void pickCity(int label, String city) {
        main().findViewById(label).performClick();
        // The request intent is read before the picker is built, so the result can be delivered
        // against it.
        Intent request = shadowOf(main()).peekNextStartedActivityForResult().intent;
        run.main.pause().stop();
        Activity picker = run.startNext();
        // The list is the first child of the second child of the first child of the picker's
        // content view.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks each item equal to the city name; the picker sets its result from the click.
            if (city.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // The picker's result code and intent are handed to the launcher as the system would.
        shadowOf(main()).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        back();
        AppRun.idle(500);
    }

    String loadedUrl() {
        // The last URL the find tab's WebView was asked to load.
        return shadowOf((WebView) main().findViewById(R.id.Toweb)).getLastLoadedUrl();
    }

    /** The SMS codes the server has issued, by phone. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> smsCodes(AppRun run) throws ReflectiveOperationException {
        // smsCodes is private in ReplacementServer. Reflection returns the server's own map, so
        // codes issued after this call appear in it too.
        Field f = ReplacementServer.class.getDeclaredField("smsCodes");
        f.setAccessible(true);
        return (Map<String, String>) f.get(run.server);
    }
}
