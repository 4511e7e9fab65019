/*
 * Logs in a new AppRun in each test through signIn, so withTypes can set the server.data property
 * before the run starts. Screens open through LookupTest.click; the ids used here open the apply
 * screen (31) and the records screen (32). photo() answers the camera, album and crop requests the
 * way those apps do, with real JPEG files written by write() at the path file() finds from the
 * Uri. NATIVE graphics mode gives bitmaps real pixels, so JPEG encoding and decoding work and
 * widths survive the round trip.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevik.rcsfrz.AppRun;
import com.daldevik.rcsfrz.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 个人申请: the type, the reason, photos from camera or album through the crop, upload and submit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyTest {
    /**
     * Set by signIn and stopped after each test.
     */
    AppRun run;

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void appliesWithPhotosAndTheApplicationShowsInTheRecords() throws Exception {
        // 李四 has no applications yet, so the records screen answers with a dialog.
        Activity none = signIn("140802196007212343", "654321", 32);
        assertEquals("没有申请记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        none.finish();

        Activity_Apply apply = (Activity_Apply) LookupTest.click(run, 31);
        // Item 0 of the type dialog is 修改身份证号码, as the next line checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("修改身份证号码", ((TextView) apply.findViewById(R.id.textView_check_s)).getText().toString());
        ((EditText) apply.findViewById(R.id.idcard_sqcl_explain)).setText("身份证号码登记有误");
        apply.findViewById(R.id.button_tjsqcl).performClick();
        for (int i = 0; i < 5; i++) {
            // Modules 0 to 4 get pictures 40, 50, 60, 70 and 80 wide; even modules use the camera
            // and odd ones the album.
            photo(apply, i, i % 2 == 0 ? "拍照" : "从相册选取", 40 + 10 * i);
        }
        apply.findViewById(R.id.button_scsq).performClick();
        AppRun.idle(1500);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传申请成功", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertTrue(apply.isFinishing());

        Activity records = LookupTest.click(run, 32);
        List<String> row = LookupTest.rows(records).get(0);
        assertEquals(List.of("申请类型 : 修改身份证号码", "申请理由 : 身份证号码登记有误", "审核状态 : 未审核"), row.subList(1, 4));
        ViewGroup thumbs = records.findViewById(R.id.LinearLayout_img);
        assertEquals(5, thumbs.getChildCount());
        thumbs.getChildAt(2).performClick();
        AppRun.idle(1000);
        ImageView full = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The third thumbnail comes from module 2. The crop answer in photo keeps the picture as
        // it is, so the full view is 60 wide.
        assertEquals(60, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        records.finish();

        LookupTest.click(run, 31);
        // An application still awaiting review blocks a new one: the apply screen answers with
        // this dialog.
        assertEquals("您有未审核的申请\n请等待审核后再提交新的申请",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void refusesAnEmptyReasonAModuleWithoutPhotoAndATenthModule() throws Exception {
        Activity_Apply apply = (Activity_Apply) signIn("141002195803151230", "123456", 31);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        apply.findViewById(R.id.button_scsq).performClick();
        // The reason is checked before the materials, so an empty reason is refused first.
        assertEquals("申请原因为空,请输入申请原因!!", ShadowToast.getTextOfLatestToast());

        ((EditText) apply.findViewById(R.id.idcard_sqcl_explain)).setText("身份证号码登记有误");
        apply.findViewById(R.id.button_scsq).performClick();
        assertEquals("有申请材料为空,请添加申请材料!!", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 6; i++) {
            apply.findViewById(R.id.button_tjsqcl).performClick();
        }
        // The sixth click raises the limit toast and adds nothing; the apply screen then holds 9
        // modules.
        assertEquals("上传材料已经到上限!!", ShadowToast.getTextOfLatestToast());
        assertEquals(9, ((ViewGroup) apply.findViewById(R.id.check_ll)).getChildCount());
    }

    @Test
    public void anEmptyTypeListOffersTheDefaultTypes() throws Exception {
        // An empty type list from the server still offers types, with 修改身份证号码 first.
        Activity_Apply apply = withTypes("[]");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("修改身份证号码", ((TextView) apply.findViewById(R.id.textView_check_s)).getText().toString());
    }

    @Test
    public void aThirdTypeAsksForMaterial() throws Exception {
        Activity_Apply apply = withTypes("[{\"id\":1,\"typename\":\"修改身份证号码\",\"remarks\":\"\"},"
                + "{\"id\":3,\"typename\":\"申请远程认证核查\",\"remarks\":\"\"},{\"id\":5,\"typename\":\"修改姓名\",\"remarks\":\"\"}]");
        // Index 2 is 修改姓名; with it, only one material module is shown, and it is still empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((EditText) apply.findViewById(R.id.idcard_sqcl_explain)).setText("姓名登记有误");
        apply.findViewById(R.id.button_scsq).performClick();
        assertEquals("有申请材料为空,请添加申请材料!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) apply.findViewById(R.id.check_ll)).getChildCount());
    }

    /** 张三 opens 个人申请 on a server whose unit lf_qyyl offers these application types. */
    Activity_Apply withTypes(String types) throws Exception {
        // Reads the server's seed data from the working directory and gives the first account in
        // "accounts" the types under test.
        JsonObject db = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject();
        db.getAsJsonArray("accounts").get(0).getAsJsonObject().add("applicationTypes", JsonParser.parseString(types));
        File seed = File.createTempFile("data", ".json");
        seed.deleteOnExit();
        Files.writeString(seed.toPath(), db.toString());
        // The property is set only while signIn starts the run; the finally clears it so later
        // tests use the standard data.
        System.setProperty("server.data", seed.getPath());
        try {
            return (Activity_Apply) signIn("141002195803151230", "123456", 31);
        } finally {
            System.clearProperty("server.data");
        }
    }

    Activity signIn(String name, String password, int id) throws Exception {
        run = new AppRun(0);
        run.start();
        run.login(name, password);
        return LookupTest.click(run, id);
    }

    /** Gives module i a picture `width` wide: the sheet's choice, then the camera or album and the crop answer as their apps do. */
    static void photo(Activity_Apply apply, int i, String way, int width) throws Exception {
        ((ViewGroup) apply.findViewById(R.id.check_ll)).getChildAt(i).findViewById(R.id.button_sqcl).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's content holds its choices as TextViews; every one whose text equals way is
        // clicked.
        ViewGroup items = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int n = 0; n < items.getChildCount(); n++) {
            if (((TextView) items.getChildAt(n)).getText().toString().equals(way)) {
                items.getChildAt(n).performClick();
            }
        }
        ShadowActivity.IntentForResult asked = shadowOf(apply).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF1A82E7);
        if (way.equals("拍照")) {
            // The camera writes to the EXTRA_OUTPUT Uri of its request and returns no data.
            write(apply, asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), picture);
            shadowOf(apply).receiveResult(asked.intent, Activity.RESULT_OK, null);
        } else {
            // The album returns the picked file's Uri as the result data.
            Uri picked = Uri.fromFile(new File(apply.getCacheDir(), "picked" + i + ".jpg"));
            write(apply, picked, picture);
            shadowOf(apply).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        ShadowActivity.IntentForResult crop = shadowOf(apply).getNextStartedActivityForResult();
        // The crop decodes its input Uri and writes the same picture to its EXTRA_OUTPUT, so width
        // and height stay as given.
        write(apply, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), BitmapFactory.decodeFile(file(apply, crop.intent.getData()).getPath()));
        shadowOf(apply).receiveResult(crop.intent, Activity.RESULT_OK, null); // the crop writes its output and returns no data
    }

    static void write(Activity a, Uri to, Bitmap picture) throws Exception {
        try (OutputStream out = new FileOutputStream(file(a, to))) {
            // JPEG at quality 90; the width of the picture is what later checks rely on.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The file of a file: address, or of the app's FileProvider address (res/xml/file_paths.xml). */
    static File file(Activity a, Uri uri) {
        if (uri.getScheme().equals("file")) {
            return new File(uri.getPath());
        }
        List<String> path = uri.getPathSegments();
        // The first path segment names the FileProvider root: "external" maps to external storage
        // and anything else to the app's files directory. The remaining segments form the relative
        // path, so a Uri whose path is /external/a/b.jpg becomes a/b.jpg under external storage.
        File root = path.get(0).equals("external") ? Environment.getExternalStorageDirectory() : a.getFilesDir();
        return new File(root, String.join("/", path.subList(1, path.size())));
    }
}
