/*
 * Drives two screens that reach the server over SOAP in a logged-in run of the app, then reads the
 * server's recorded state to see what arrived. chooseType opens module 52, picks an entry from the
 * type list the server returns and returns the activity it opened. photo fills one photo slot by
 * answering the album picker and crop requests by hand. The application test submits once, then
 * checks that picking the same type again is refused. The log test uploads once, then calls
 * HelpSettingsTest.noLogFolder and expects the not-found dialog.
 */
package com.daldevik.rcsfrz.lw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.daldevik.Activity.HelpSettingsTest;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The old screens that talk SOAP (webandroid.asmx): the personal application and the error log upload. */
@RunWith(RobolectricTestRunner.class)
public class LwSoapTest {
    AppRun run;

    @After
    public void tearDown() {
        run.stop();
    }

    /** Opens the application screen (module 52) and picks the type at a position of the server's list. */
    Activity chooseType(int position) {
        HelpSettingsTest.click(52);
        // startNext returns the activity that the module click launched.
        Activity pic = run.startNext();
        // The idle gives the type list time to come back from the server and its dialog time to
        // show.
        AppRun.idle(1000);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = new ArrayList<>();
        for (CharSequence c : shadowOf(types).getItems()) names.add(c.toString());
        // The list comes from the server, so both entries and their order are pinned before an
        // item is clicked by position.
        assertEquals(List.of("修改身份证号码", "申请远程认证核查"), names);
        shadowOf(types).clickOnItem(position);
        AppRun.idle(1000);
        return pic;
    }

    /** Takes a photo for a slot from the album, cropped, as the picker and crop screens answer. */
    static void photo(Activity pic, int button) throws Exception {
        pic.findViewById(button).performClick();
        // The slot's click opens a sheet dialog, and the album entry in it is found by its label
        // text.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> items = new ArrayList<>();
        sheet.findViewsWithText(items, "从相册选取", View.FIND_VIEWS_WITH_TEXT);
        items.get(0).performClick();
        ShadowActivity a = shadowOf(pic);
        // The album pick is answered with a content Uri, after which the activity asks for a crop,
        // taken as the next started intent.
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = a.getNextStartedActivityForResult().intent;
        // The crop intent names its output file in EXTRA_OUTPUT, and only the last path segment is
        // reused here.
        String name = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // A 40 x 30 JPEG goes to the external storage file if that already exists, otherwise to a
        // file of the same name under the app's files directory.
        try (FileOutputStream o = new FileOutputStream(f.exists() ? f : new File(pic.getFilesDir(), name))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The crop is reported done only after the file is written, so the activity finds a
        // picture to read.
        a.receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void applicationGoesUpOverSoapOnceAType() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        Activity_Main.MG.All_modules_b = true;
        Activity pic = chooseType(1);
        pic.findViewById(R.id.ychc_sumbit_image).performClick();
        // Submitting before any photo is taken must be refused with this dialog.
        assertEquals("您选择的照片不够2张", HelpSettingsTest.dialogText());
        photo(pic, R.id.sfz_fm_button);
        photo(pic, R.id.sfz_sqcl_button);
        ((EditText) pic.findViewById(R.id.idcard_sqcl_explain)).setText("长期居住外地");
        pic.findViewById(R.id.ychc_sumbit_image).performClick();
        // The submit opens a further activity, and the upload is then given 1.5 s to finish.
        run.startNext();
        AppRun.idle(1500);
        assertEquals("上传申请成功", HelpSettingsTest.dialogText());
        JsonArray apps = HelpSettingsTest.serverState(run, "applications");
        // The last entry of the server's applications list is the one just sent.
        JsonObject app = apps.get(apps.size() - 1).getAsJsonObject();
        assertEquals("申请远程认证核查", app.get("typename").getAsString());
        assertEquals("长期居住外地", app.get("remarks").getAsString());
        assertEquals(2, app.get("state").getAsInt());

        // The server refuses a second pick of the same type because an application of that type is
        // already stored.
        chooseType(1);
        assertEquals("已经有相同类型为审核的数据，请不要重复提交", HelpSettingsTest.dialogText());
    }

    @Test
    public void errorLogGoesUpOverSoap() throws Exception {
        run = new AppRun(0);
        run.start();
        run.login("141002195803151230", "123456");
        // Module 56 uploads the error log at once and reports success with a toast, not a dialog.
        HelpSettingsTest.click(56);
        AppRun.idle(1000);
        assertEquals("日志上报成功", ShadowToast.getTextOfLatestToast());
        // The first errorlogs entry on the server must carry the modular and filename values the
        // app sent.
        JsonObject log = HelpSettingsTest.serverState(run, "errorlogs").get(0).getAsJsonObject();
        assertEquals("用户错误日志", log.get("modular").getAsString());
        assertEquals("rclog.txt", log.get("filename").getAsString());

        // Once noLogFolder has run, the same action shows a dialog instead, and lw_TxtLog.get_f()
        // returns null.
        HelpSettingsTest.noLogFolder();
        HelpSettingsTest.click(56);
        assertEquals("没有找到需要上传的日志", HelpSettingsTest.dialogText());
        assertNull(lw_TxtLog.get_f());
    }
}
