/*
 * Exercises the payment flows against the server: a module fee paid by Alipay or WeChat, the
 * personal yearly contribution, and the order list. The payment SDK classes PayTask and
 * WXAPIFactory carry a static paid flag. The tests set it to turn a cancel into a success, and
 * tearDown clears it. Screens open through My_Button.Button_Click with a module id and label and
 * are built with startNext. pay picks a radio child and presses pay, and dialog waits up to 5 s
 * for an alert.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.xml_utils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments: a module's fee with Alipay and WeChat, the WeChat callback, personal contribution, payment orders. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Child positions in the payment method radio group, matching the order of 微信 and 支付宝 on the
     * pay screen.
     */
    static final int WECHAT = 0, ALIPAY = 1;
    AppRun run;

    @After
    public void tearDown() {
        // Cleared here because the flags are static and would carry a success into the next test.
        PayTask.paid = false;
        WXAPIFactory.paid = false;
        run.stop();
    }

    @Test
    public void payForAModuleWithAlipay() throws Exception {
        Activity pay = feeOf李四();
        // The pay screen's texts in view order: the module, a close action, the fee, the item,
        // both methods and the pay button.
        assertEquals(List.of("审核认证", "关闭", "¥ 5.0", "人像审核认证", "微信", "支付宝", "支付"), AppRun.texts(pay.getWindow().getDecorView()));
        pay.findViewById(R.id.pay_button).performClick();
        // Pressing pay before choosing a method only toasts a prompt.
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        pay(pay, ALIPAY);
        assertEquals("支付宝支付失败:用户中途取消", ShadowToast.getTextOfLatestToast());
        // With paid false, Alipay reports a user cancel and the pay screen stays open for another
        // try.
        assertFalse(pay.isFinishing());

        PayTask.paid = true;
        pay(pay, ALIPAY);
        assertEquals("支付宝支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
        // A successful payment closes the pay screen and starts Face_Activity for the 审核认证 module.
        assertEquals(Face_Activity.class.getName(), next());
    }

    @Test
    public void weChatResultReachesTheApp() throws Exception {
        Activity pay = feeOf李四();
        pay(pay, WECHAT);
        run.startNext(); // WeChat opens the app's callback screen
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        // A cancelled WeChat payment toasts 取消支付 and keeps the pay screen open.
        assertFalse(pay.isFinishing());

        WXAPIFactory.paid = true;
        pay(pay, WECHAT);
        // The callback screen finishes at once; the success toast appears only after idle lets the
        // result reach the app.
        assertTrue(run.startNext().isFinishing());
        AppRun.idle(1000);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
        assertEquals(Face_Activity.class.getName(), next());
    }

    @Test
    public void personalContribution() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("140802196007212343", "654321");
        // Module 40 is the personal contribution screen, which first shows a reminder dialog.
        Activity first = open(40, "个人缴费");
        assertEquals("请确认缴费年份和金额后再支付,已缴纳的年份不能重复缴费", dialog());
        assertEquals("当前缴费社保\n\n运城市\n城乡居民养老保险", ((TextView) first.findViewById(R.id.textView_sb)).getText().toString());
        assertEquals("200 元", ((Spinner) first.findViewById(R.id.spinner_jfje)).getSelectedItem());
        // The defaults are 200 元 and the year 2018.
        assertEquals("2018", ((Spinner) first.findViewById(R.id.spinner_jfnf)).getSelectedItem());

        AppRun.idle(2000); // a second click within 2 s is taken as a double click
        // A second screen opened the same way, so two screens hold the same year list.
        Activity second = open(40, "个人缴费");
        PayTask.paid = true;
        second.findViewById(R.id.gps_button_switching6).performClick();
        Activity pay = run.startNext();
        // The pay screen carries the chosen amount, ¥ 200.0.
        assertEquals("¥ 200.0", ((TextView) pay.findViewById(R.id.textView29)).getText().toString());
        pay(pay, ALIPAY);
        assertEquals("缴费成功", dialog());
        // After the success dialog the same screen offers 2017 first, since 2018 is now paid.
        assertEquals("2017", ((Spinner) second.findViewById(R.id.spinner_jfnf)).getSelectedItem());

        // the first screen still offers 2018, which the server now holds as paid
        first.findViewById(R.id.gps_button_switching6).performClick();
        pay(run.startNext(), ALIPAY);
        // The server refuses the stale year at payment time, even though Alipay itself reports
        // success.
        assertEquals("当前年份已经缴纳,请选择其他年份", dialog());
        // A newly opened screen also starts at 2017.
        assertEquals("2017", ((Spinner) open(40, "个人缴费").findViewById(R.id.spinner_jfnf)).getSelectedItem());
    }

    @Test
    public void personalContributionWithEveryYearPaidTakesNoPayment() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("140802196007212343", "654321");
        for (int year = 2000; year <= 2018; year++) { // paid at the counter
            // Each payment is posted as an xml_utils body in the jsondata field to the same
            // interface URL the app calls.
            xml_utils xml = new xml_utils("insert_payment", "yc_cxjm");
            // user_ID_2 is the signed-in person's id, filled in by login.
            xml.no_add("pid", Activity_Main.MG.user_ID_2);
            xml.no_add("fee", "200");
            xml.no_add("jfyear", "" + year);
            WebServiceUtils.HttpRequest("http://127.0.0.1:" + run.server.port() + "/api/Interfaces/Interface",
                    new TreeMap<>(Map.of("action", "interface", "obname", "invoke", "jsondata", xml.get_String())), "UTF-8", "POST");
        }
        Activity screen = open(40, "个人缴费");
        assertEquals("请确认缴费年份和金额后再支付,已缴纳的年份不能重复缴费", dialog());
        PayTask.paid = true;
        screen.findViewById(R.id.gps_button_switching6).performClick();
        // With every offered year paid, pressing pay shows 没有可缴纳的年份.
        assertEquals("没有可缴纳的年份", dialog());
    }

    @Test
    public void personalContributionNeedsAPayItem() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        open(40, "个人缴费").findViewById(R.id.gps_button_switching6).performClick();
        // For ZHANG the press finds no payment module and ends in a failure dialog.
        assertEquals("当前缴费失败,没有找到支付模块", dialog());
    }

    @Test
    public void paymentOrders() throws Exception {
        Activity pay = feeOf李四();
        pay(pay, ALIPAY);
        PayTask.paid = true;
        // Pays once cancelled and once successfully; the order list at module 10 then reports a
        // single record of 5.0.
        pay(pay, ALIPAY);
        List<String> texts = AppRun.texts(open(10, "支付订单查询").getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("审核认证", "- 5.0元", "总计 : 1 条记录")));
    }

    /** 李四 (运城, the 审核认证 fee not paid) signs in and opens 审核认证: the pay screen. */
    Activity feeOf李四() throws Exception {
        run = new AppRun(0);
        run.start();
        // Camera permission is granted up front, since the paid 审核认证 fee leads on to
        // Face_Activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        run.login("140802196007212343", "654321");
        return open(2, "审核认证");
    }

    Activity open(int id, String label) {
        // Opens a module by id and label with no button on screen; the idle lets the app ask for
        // its next activity, which startNext builds.
        My_Button.Button_Click(id, label);
        AppRun.idle(1000);
        return run.startNext();
    }

    static void pay(Activity pay, int method) {
        ((RadioGroup) pay.findViewById(R.id.gr_pay)).getChildAt(method).performClick();
        pay.findViewById(R.id.pay_button).performClick();
        // One second of idle lets the payment SDK result and any server call complete before the
        // caller asserts.
        AppRun.idle(1000);
    }

    String next() {
        // The class name of the next activity the app asked for, read without building it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    static String dialog() {
        // Polls every 100 ms, up to 50 times (5 s), and returns on any alert, including one shown
        // earlier in the test.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            AppRun.idle(100);
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
