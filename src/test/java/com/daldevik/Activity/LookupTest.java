/*
 * Drives each record lookup screen through the running app. open starts AppRun with its server,
 * signs a person in and presses a module button by id; rows and text then read back what the
 * screen built from the server's records. press looks on the current tab first and falls back to
 * tab 1 when the button is missing there, and startNext turns the app's last requested activity
 * into a live screen. Every wait goes through AppRun.idle, so the assertions run after the app's
 * threads and the main looper have had time to finish.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.MyScrollView;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lookup screens, each opened from its module button for a signed-in person, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookupTest {
    /**
     * Login names of the two people the tests sign in with; each is paired with its password in
     * the calls below.
     */
    static final String ZHANG = "141002195803151230", LI = "140802196007212343";
    /**
     * Each test assigns this, through open or directly, and tearDown relies on that.
     */
    AppRun run;

    @After
    public void tearDown() {
        // Stops this test's server, including in tests that already stopped it themselves.
        run.stop();
    }

    @Test
    public void pensionShowsTheAmountsAsTheServerHoldsThem() throws Exception {
        // Module 33 is the pension screen; the last test's failure dialog for it is titled
        // 养老金查询失败.
        Activity a = open(ZHANG, "123456", 33);
        // Each row is its index followed by its visible texts in view order. Amounts keep the
        // server's decimals, as 3250.5 shows with no trailing zero.
        assertEquals(List.of(
                List.of("1", "发放养老金 : 3310.05 元", "养老金补贴 : 120 元", "时间 : 2024-06-01 00:00:00"),
                List.of("2", "发放养老金 : 3250.5 元", "养老金补贴 : 120 元", "时间 : 2024-05-01 00:00:00")), rows(a));
        // The pension and check screens put their total in textView_max, while the account,
        // message and payment screens use textView_max_to.
        assertEquals("总计 : 2 条记录", text(a, R.id.textView_max));
    }

    @Test
    public void accountShowsTheBalancesWithTheirDecimals() throws Exception {
        Activity a = open(ZHANG, "123456", 36);
        // Whole balances show no decimals (56320) and fractional ones keep theirs (58110.25).
        assertEquals(List.of(List.of("1", "2023年度个人账户", "56320 元"), List.of("2", "2024年度个人账户", "58110.25 元")), rows(a));
        assertEquals("总计 : 2 条记录", text(a, R.id.textView_max_to));
    }

    @Test
    public void checkRecordsNewestFirst() throws Exception {
        Activity a = open(ZHANG, "123456", 30);
        // Newest first: the 2024 record is row 1, ahead of the 2023 one.
        assertEquals(List.of(
                List.of("1", "核查方式 : 人像", "核查类型 : 低定位核查", "核查备注 : 人像核查通过", "时间 : 2024-05-06 10:12:00"),
                List.of("2", "核查方式 : 人像", "核查类型 : 正常核查", "核查备注 : 人像核查通过", "时间 : 2023-04-12 09:30:00")), rows(a));
        assertEquals("总计 : 2 条记录", text(a, R.id.textView_max));
    }

    @Test
    public void messagesNewestFirstWithTheMonthOfTheFirstVisibleOne() throws Exception {
        Activity a = open(ZHANG, "123456", 35);
        List<List<String>> rows = rows(a);
        // The title text ends in a colon and a space, and the notice body is a separate text.
        assertEquals(List.of("1", "核查通知 : ", "您已通过2024年度资格认证。", "时间 : 2024-05-06 10:15:00"), rows.get(0));
        // Row 6 (index 5) is the oldest of the six notices.
        assertEquals("时间 : 2023-12-05 09:00:00", rows.get(5).get(3));
        assertEquals("总计 : 6 条记录", text(a, R.id.textView_max_to));
        // The header shows the year and zero-padded month of the first visible row, here a notice
        // from 2024-05.
        assertEquals("2024 年 05 月", text(a, R.id.textView_t_to));

        MyScrollView scroll = a.findViewById(R.id.myScrollView);
        View second = ((ViewGroup) a.findViewById(R.id.check_ll)).getChildAt(1);
        // One pixel past the top of the second row makes that row the first visible one, so the
        // header follows its month, 2024-04.
        scroll.scrollTo(0, second.getTop() + 1);
        assertEquals("2024 年 04 月", text(a, R.id.textView_t_to));

        // The screen is finished before the stored records change, so the reopened screen loads
        // the edited data.
        a.finish();
        // Rewrites the send date of every notice in the first stored record held by the server.
        for (JsonElement n : HelpSettingsTest.serverState(run, "records").get(0).getAsJsonObject().getAsJsonArray("notices")) {
            n.getAsJsonObject().addProperty("send_indate", "2024-05-06"); // no time: no row is built
        }
        // Reset before a repeated press, as the loop in
        // screensLeftBeforeTheirRepliesFailShowNoDialog also does, so the button acts again.
        My_Button.myButton_T_l = 0;
        a = click(run, 35);
        assertEquals(List.of(), rows(a));
        assertEquals("总计 : 0 条记录", text(a, R.id.textView_max_to));
        // With no rows built, the count reads 0 and the month header is left empty.
        assertEquals("", text(a, R.id.textView_t_to));
    }

    @Test
    public void applicationRecordsWithTheirThumbnailsAndTheFullImage() throws Exception {
        // Module 32 lists applications. Row 1 carries the type, the reason, the refused status
        // with its cause, the review date and the submit time.
        Activity a = open(ZHANG, "123456", 32);
        assertEquals(List.of("1", "申请类型 : 修改身份证号码", "申请理由 : 身份证号码登记有误", "审核状态 : 未通过 原因 : 材料照片不清晰",
                "审核日期 : 2024-03-12 15:00:00", "时间 : 2024-03-10 09:00:00"), rows(a).get(0));
        ViewGroup thumbs = a.findViewById(R.id.LinearLayout_img);
        assertEquals(1, thumbs.getChildCount());
        ImageView thumb = (ImageView) thumbs.getChildAt(0);
        // The thumbnail bitmap is 8 pixels wide and the full image below is 24, so each width
        // shows which load produced the bitmap.
        assertEquals(8, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        assertTrue(thumb.getLayoutParams().height > 0);

        // The click fetches the full image, and idle lets the reply arrive and open the 图片查看
        // dialog.
        thumb.performClick();
        AppRun.idle(1000);
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("图片查看", shadowOf(full).getTitle().toString());
        ImageView image = (ImageView) shadowOf(full).getView();
        assertEquals(24, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        run.stop(); // the next image fails after the screen is left
        thumb.performClick();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.idle(1000);
        // The latest dialog is still the image viewer, so the failed fetch after back opened no
        // error dialog.
        assertEquals(full, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screensLeftBeforeTheirRepliesFailShowNoDialog() throws Exception {
        // Signs in against a running server first, then stops it so the ServerSocket below can
        // take its port.
        run = new AppRun(0);
        run.start();
        run.login(ZHANG, "123456");
        int port = run.server.port();
        run.stop();
        try (ServerSocket held = new ServerSocket(port)) { // takes each request and answers none
            // Each listed module's screen sends a request that is never answered. Back is pressed
            // at once, so every screen is finishing before its request fails.
            for (int id : new int[]{33, 32, 10, 30, 35, 36, 41}) {
                My_Button.myButton_T_l = 0;
                Activity a = press(run, id);
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                assertTrue(a.isFinishing());
            }
        } // closing it fails the held requests
        // Idle after the socket closes lets the failed requests reach their callbacks; none may
        // raise a dialog for a finished screen.
        AppRun.idle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void paymentRecords() throws Exception {
        // Module 41 is the payment record screen; LI's two yearly payments are listed oldest
        // first, unlike the check records.
        Activity a = open(LI, "654321", 41);
        assertEquals(List.of(List.of("1", "缴纳年份 : 2022 年", "缴费金额 : 200.0 元", "时间 : 2022-02-10 09:00:00"),
                List.of("2", "缴纳年份 : 2023 年", "缴费金额 : 400.0 元", "时间 : 2023-02-11 09:00:00")), rows(a));
        assertEquals("总计 : 2 条记录", text(a, R.id.textView_max_to));
    }

    @Test
    public void noRowsShowNothingAndNoReplyShowsTheTimeout() throws Exception {
        Activity a = open(ZHANG, "123456", 41); // 张三 has paid nothing in this unit
        assertEquals(List.of(), rows(a));
        assertEquals("", text(a, R.id.textView_max_to));
        // With no rows, even the total text stays empty, and no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        a.finish();
        run.stop();
        // With the server stopped, opening the pension screen fails within click's wait and shows
        // the timeout dialog.
        click(run, 33);
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("养老金查询失败", shadowOf(timeout).getTitle().toString());
        assertEquals("连接超时,稍后再试", shadowOf(timeout).getMessage().toString());
    }

    /** Starts the app, signs the person in, presses the module's button and lets the screen load. */
    Activity open(String name, String password, int id) throws Exception {
        // Port 0 lets the server take a free port, which AppRun points the app at.
        run = new AppRun(0);
        run.start();
        run.login(name, password);
        return click(run, id);
    }

    /** Presses the module's button and lets the screen it opens load. */
    static Activity click(AppRun run, int id) {
        Activity a = press(run, id);
        // 1.5 s of idle lets the screen's request reach the server and its reply be drawn.
        AppRun.idle(1500);
        return a;
    }

    /** Presses the module's button on the home tab, or else on the all tab; returns the screen it opens. */
    static Activity press(AppRun run, int id) {
        Activity_Main main = run.main.get();
        My_Button b = AppRun.button(main.getWindow().getDecorView(), id);
        if (b == null) {
            // Tab 1 holds the full module list; it gets 300 ms to lay out before the search is
            // repeated.
            main.onTabSelected(1);
            AppRun.idle(300);
            b = AppRun.button(main.getWindow().getDecorView(), id);
        }
        b.performClick();
        // The click only records the app's intent; startNext builds the screen from it.
        return run.startNext();
    }

    /** The visible texts of each row of the list. */
    static List<List<String>> rows(Activity a) {
        List<List<String>> rows = new ArrayList<>();
        // Each child of check_ll is one row; AppRun.texts collects only shown views, in view
        // order.
        ViewGroup list = a.findViewById(R.id.check_ll);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppRun.texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
