/*
 * Lets a user pick an application type fetched from a SOAP web service, attach two or three
 * cropped photos, enter a reason, and pass the encoded photos on to lw_PictureLotActivity.
 * onCreate starts initTypeView, which fetches the types. After a choice it sets one of two
 * layouts, asks the service for pending records of that type, and then calls initIdCardView or
 * initRemoteView to wire up the form. Each photo button sets buttonflag and opens options(); the
 * camera, album and crop results come back through onActivityResult, which puts the cropped bitmap
 * into the slot buttonflag names and sets that slot's testbitmap flag. Submit packs the bitmaps
 * with byteIntContent into length-prefixed buffers, Base64-encodes them into static fields, and
 * starts the next activity.
 */
package com.daldevik.rcsfrz.lw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevik.Activity.Face_Activity;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.ActionSheetDialog;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.Element;
import com.daldevik.rcsfrz.Utils.GsonUtil;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.PhotoUtil;
import com.daldevik.rcsfrz.Utils.StatusBarCompatUtils;
import com.daldevik.rcsfrz.Utils.UriPathUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.Utils.XmlUtil;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * The activity also acts as the click listener for the photo buttons, and onClick routes each of
 * them through buttonflag.
 */
public class lw_PictureMainActivity2 extends Activity implements View.OnClickListener {

    private static final String TAG = lw_PictureMainActivity2.class.getSimpleName();

    /**
     * Photo slots 1, 2 and 3 in that order. sfzzm is bound only in the three-photo layout, so it
     * stays unset in the remote layout. Each slot shows the bitmap set by onActivityResult, and
     * submit reads it back as a BitmapDrawable.
     */
    private ImageView sfzzm, sfzfm,  sqcl;
    /**
     * Buttons that open the source chooser for each slot; each one is registered with this
     * activity's onClick.
     */
    private Button sfzzmbutton, sfzfmbutton, sfzsqclbutton;

    /**
     * Output path of the current crop. It is set when a crop is started (request 1 or 2) and read
     * again when the crop result (request 3) arrives, so those two steps must happen in that
     * order.
     */
    private String path;

    /**
     * Each flag becomes 1 once its slot (1, 2 or 3, matching buttonflag) has shown a non-null
     * cropped bitmap. They are never reset, and submit checks them to decide whether enough photos
     * were chosen.
     */
    private int testbitmap1, testbitmap2, testbitmap3;


    /**
     * The slot the next crop result fills: 1, 2 or 3, set by onClick. The starting value 88
     * matches none of these, so a crop result that arrives before any photo button is pressed
     * changes no slot.
     */
    public int buttonflag = 88;

    /**
     * SOAP operation name used for every call here; each reply's text is read from the property
     * named by this value plus "Result".
     */
    String methodName="DynamicInvoke";
    	 /**
    	  * The same intent is reused for every start of lw_PictureLotActivity. setClass changes it
    	  * and returns it, and it carries no extras.
    	  */
    	 private Intent intent = new Intent();
    /**
     * These are static, so they outlive this instance. The reason text and the Base64 full-size
     * and thumbnail buffers are written here just before lw_PictureLotActivity starts; nothing is
     * passed through the intent.
     */
    static String edit_text_sqcl,sqclbytestring,sqclbytestringshort;
    /**
     * The type picked in the dialog, kept static next to the encoded photos.
     */
    static application_type application;
    /**
     * Types parsed from the first service call. The dialog's item index is used directly as an
     * index into this list.
     */
    private ArrayList<application_type> data = new ArrayList<application_type>();
    /**
     * Endpoint built in initTypeView from the configured service port.
     */
    String s_url;
    private GsonUtil gsonUtil = new GsonUtil();
    /**
     * Records returned by the repeat check; any entry at all stops the new application.
     */
    private ArrayList<lw_ApplicationRecordActivity.application_record> data_application = new ArrayList<lw_ApplicationRecordActivity.application_record>();

    /**
     * Compresses the bitmap to JPEG at quality 30 in memory and returns the bytes. Flushing and
     * closing a ByteArrayOutputStream keeps its contents, so toByteArray still returns the data
     * after close.
     */
    public static byte[] getBitmapByte(Bitmap bitmap) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);

        try {

            out.flush();

            out.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return out.toByteArray();

    }

    /**
     * Builds a new array holding byte_1 followed by byte_2. For example, lengths 4 and 10 give a
     * 14-byte array with byte_2 starting at index 4. Both inputs must be non-null.
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    /**
     * Frames one bitmap as the bytes from Face_Activity.intToBytes for its JPEG size, followed by
     * the JPEG bytes. For example, a 5,000-byte JPEG yields the encoding of 5000 and then those
     * 5,000 bytes. Frames joined with byteMerger can be split again by reading each length in
     * turn. bitmapall starts null, so the result is always that single frame.
     */
    public static byte[] byteIntContent(Bitmap bitmap){
        byte[] bitmapall=null ;
        byte[] tempcontent = getBitmapByte(bitmap);
        byte[] templength = Face_Activity.intToBytes(tempcontent.length);
        byte[] tempall = byteMerger(templength, tempcontent);
        if (bitmapall == null) {
            bitmapall = tempall;
        } else {
            bitmapall = byteMerger(bitmapall, tempall);
        }
        return bitmapall;
    }

    /**
     * Colours the status bar black and starts the type lookup. No layout is set here; the content
     * view is chosen later from the picked type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompatUtils.compat(this, 0xff000000);
        initTypeView();
    }

    protected void initTypeView() {
        // The request is an XML tree with a Request root and a data child that carries the code
        // and the account group, plus an empty no child. It is sent as the single Xml property.
        final HashMap<String, String> properties = new HashMap<String, String>();

        Element el = new Element("Request");
        Element el1 = new Element("data");
        el1.addProperty("code", "select_application_type");
        el1.addProperty("group", Activity_Main.MG.get_ACCOUNT_name());
        el.addChild(el1);

        Element el11 = new Element("no");
        el1.addChild(el11);

        properties.put("Xml", XmlUtil.elementToXml(el));

        s_url = Activity_Main.MG.get_type_two_Service_port() + "/webandroid.asmx";
        // Loading indicator shown until the type list arrives; every path through the callback
        // dismisses it with either success or failure.
        final lw_ZProgressHUD progressHUD = lw_ZProgressHUD.getInstance(this);
        progressHUD.setMessage("加载中");
        progressHUD.show();
        WebServiceUtils.callWebService(s_url, methodName, properties, new WebServiceUtils.WebServiceCallBack() {
            @Override
            public void callBack(SoapObject result) {
                // A null result means nothing came back. The activity then offers only a dialog
                // whose button finishes it, and it skips that dialog if the activity is already
                // finishing.
                if (result != null) {
                    //解析返回来的字符串
                    //将字符串转化成实体类
                    BaseDto bsedto = GsonUtil.GsonToBean(result.getProperty(methodName + "Result").toString(), BaseDto.class);
                    // Only code 200 continues. Any other code shows a failure dialog whose button
                    // just closes it, which leaves the activity open with no layout and no type
                    // picked.
                    if (bsedto.Code == 200) {
                        String xmltojson = XmlUtil.xml2JSON(bsedto.Data.toString());
                        String jieguo;

                        // The converted JSON is cut from character 28 up to the first "}}". When
                        // it holds a list ("[{" and "]}" both present), that slice is already an
                        // array. Otherwise the slice is one object missing its closing brace, so
                        // "}" and the brackets are added. For example, a tail of
                        // {"id":"1","typename":"A"}}} slices to {"id":"1","typename":"A" and
                        // becomes [{"id":"1","typename":"A"}].
                        if (xmltojson.contains("[{") && xmltojson.contains("]}")) {
                            jieguo = xmltojson.substring(28, xmltojson.indexOf("}}"));
                        } else {
                            jieguo = "[" + xmltojson.substring(28, xmltojson.indexOf("}}")) + "}]";
                        }
                        data = GsonUtil.jsonToArrayList(jieguo, application_type.class);
                        progressHUD.dismissWithSuccess();
                        // Dialog labels follow list order, so item i in the dialog is data.get(i).
                        String[] typename = new String[data.size()];
                        for (int i = 0; i < data.size(); i++) {
                            typename[i] = data.get(i).getTypename();
                        }

                        // Single-choice list with item 0 preselected, and tapping an item acts at
                        // once. Only indices 0 and 1 have cases, so tapping a third or later type
                        // does nothing and leaves the dialog open.
                        AlertDialog alertDialog = new AlertDialog.Builder(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this).setTitle("请选择申请类型")
                                .setSingleChoiceItems(typename, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: {
                                                // The layout is set before the repeat check so that
                                                // initIdCardView, which runs from the check's
                                                // callback, can find its views. The remarks text
                                                // shows each "rckj" as a line break.
                                                setContentView(R.layout.lw_picture_activity_main2);
                                                TextView idcard_sqcl_remarks = findViewById(R.id.idcard_sqcl_remarks);
                                                idcard_sqcl_remarks.setText(data.get(which).getRemarks().replace("rckj", "\n"));
                                                application = data.get(which);

                                                // Repeat check: asks the service for this login's
                                                // records with typeid 1 and state 2 in the same
                                                // account group.
                                                final HashMap<String, String> properties = new HashMap<String, String>();

                                                Element el = new Element("Request");
                                                Element el1 = new Element("data");
                                                el1.addProperty("modular_code", "Application_Repeat");
                                                el1.addProperty("code", "select_application_use");
                                                el1.addProperty("group", Activity_Main.MG.get_ACCOUNT_name());
                                                el.addChild(el1);

                                                Element el11 = new Element("no");
                                                el1.addChild(el11);

                                                Element el111 = new Element("uid");
                                                el111.setNodeText(Activity_Main.MG.get_Login_name());
                                                el11.addChild(el111);

                                                Element el112 = new Element("typeid");
                                                el112.setNodeText("1");
                                                el11.addChild(el112);

                                                Element el113 = new Element("state");
                                                el113.setNodeText("2");
                                                el11.addChild(el113);


                                                properties.put("Xml", XmlUtil.elementToXml(el));

                                                String s_url = Activity_Main.MG.get_type_two_Service_port() + "/webandroid.asmx";

                                                WebServiceUtils.callWebService(s_url, methodName, properties, new WebServiceUtils.WebServiceCallBack() {
                                                    @Override
                                                    public void callBack(SoapObject result) {
                                                        // If the check fails (a null result or a non-200
                                                        // code), the form still opens, so only a successful
                                                        // reply that contains records stops the user.
                                                        if (result != null) {
                                                            //解析返回来的字符串
                                                            //将字符串转化成实体类
                                                            BaseDto bsedto = GsonUtil.GsonToBean(result.getProperty(methodName + "Result").toString(), BaseDto.class);
                                                            if (bsedto.Code == 200) {
                                                                String xmltojson = XmlUtil.xml2JSON(bsedto.Data.toString());
                                                                String jieguo;

                                                                if (xmltojson.contains("[{") && xmltojson.contains("]}")) {
                                                                    jieguo = xmltojson.substring(28, xmltojson.indexOf("}}"));
                                                                } else {
                                                                    jieguo = "[" + xmltojson.substring(28, xmltojson.indexOf("}}")) + "}]";
                                                                }
                                                                data_application = GsonUtil.jsonToArrayList(jieguo, lw_ApplicationRecordActivity.application_record.class);
                                                                // Any existing record brings up a notice whose
                                                                // button finishes the activity; an empty list opens
                                                                // the three-photo form.
                                                                if (data_application.size() != 0) {
                                                                    new AlertDialog.Builder(lw_PictureMainActivity2.this).setTitle("成功").setMessage("已经有相同类型为审核的数据，请不要重复提交").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            finish();
                                                                        }
                                                                    }).show();

                                                                } else {
                                                                    initIdCardView();
                                                                }
                                                            } else {
                                                                initIdCardView();
                                                            }
                                                        } else {
                                                            initIdCardView();
                                                        }

                                                    }
                                                });
                                                // The choice dialog closes right away, before the
                                                // check answers; the form's buttons work only after
                                                // the callback has run initIdCardView.
                                                dialog.dismiss();
                                                break;
                                            }

                                            case 1: {
                                                // Second type: uses the remote layout, runs the same
                                                // repeat check with typeid 3, and opens
                                                // initRemoteView when there are no records or when
                                                // the call fails.
                                                setContentView(R.layout.lw_picture_ychc);
                                                TextView ycrz_sqcl_remarks = findViewById(R.id.ycrz_sqcl_remarks);
                                                ycrz_sqcl_remarks.setText(data.get(which).getRemarks().replace("rckj", "\n"));
                                                application = data.get(which);

                                                final HashMap<String, String> propertiesw = new HashMap<String, String>();

                                                Element elw = new Element("Request");
                                                Element elw1 = new Element("data");
                                                elw1.addProperty("modular_code", "Application_Repeat");
                                                elw1.addProperty("code", "select_application_use");
                                                elw1.addProperty("group", Activity_Main.MG.get_ACCOUNT_name());
                                                elw.addChild(elw1);

                                                Element elw11 = new Element("no");
                                                elw1.addChild(elw11);

                                                Element elw111 = new Element("uid");
                                                elw111.setNodeText(Activity_Main.MG.get_Login_name());
                                                elw11.addChild(elw111);

                                                Element elw112 = new Element("typeid");
                                                elw112.setNodeText("3");
                                                elw11.addChild(elw112);

                                                Element elw113 = new Element("state");
                                                elw113.setNodeText("2");
                                                elw11.addChild(elw113);

                                                propertiesw.put("Xml", XmlUtil.elementToXml(elw));

                                                String s_urlw = Activity_Main.MG.get_type_two_Service_port() + "/webandroid.asmx";

                                                // Mirrors the first case's callback: only a
                                                // successful reply that lists records finishes the
                                                // activity, and every other outcome opens the
                                                // two-photo form.
                                                WebServiceUtils.callWebService(s_urlw, methodName, propertiesw, new WebServiceUtils.WebServiceCallBack() {
                                                    @Override
                                                    public void callBack(SoapObject result) {
                                                        if (result != null) {
                                                            //解析返回来的字符串
                                                            //将字符串转化成实体类
                                                            BaseDto bsedto = GsonUtil.GsonToBean(result.getProperty(methodName + "Result").toString(), BaseDto.class);
                                                            if (bsedto.Code == 200) {
                                                                String xmltojson = XmlUtil.xml2JSON(bsedto.Data.toString());
                                                                String jieguo;

                                                                if (xmltojson.contains("[{") && xmltojson.contains("]}")) {
                                                                    jieguo = xmltojson.substring(28, xmltojson.indexOf("}}"));
                                                                } else {
                                                                    jieguo = "[" + xmltojson.substring(28, xmltojson.indexOf("}}")) + "}]";
                                                                }
                                                                data_application = GsonUtil.jsonToArrayList(jieguo, lw_ApplicationRecordActivity.application_record.class);
                                                                if (data_application.size() != 0) {
                                                                    new AlertDialog.Builder(lw_PictureMainActivity2.this).setTitle("成功").setMessage("已经有相同类型为审核的数据，请不要重复提交").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            finish();
                                                                        }
                                                                    }).show();

                                                                } else {
                                                                    initRemoteView();
                                                                }
                                                            } else {
                                                                initRemoteView();
                                                            }
                                                        } else {
                                                            initRemoteView();
                                                        }

                                                    }
                                                });
                                                // Closed before the check answers, just as in the
                                                // first case.
                                                dialog.dismiss();
                                                break;
                                            }
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    // Cancelling the type choice finishes the activity, because no
                                    // form can be built without a type.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();

                        // 设置点击back键不能取消dialog
                        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // The menu key is swallowed as well; returning false for every
                                // other key leaves their normal handling in place.
                                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                                    return true;
                                }
                                return false;
                            }
                        });

                        alertDialog.show();
                    } else {
                        progressHUD.dismissWithFailure();
                            new AlertDialog.Builder(lw_PictureMainActivity2.this).setTitle("失败").setMessage("所在地区没有申请类型窗口").setPositiveButton("确定", null).show();
                    }


                } else {
                    // Also runs when the call returned nothing, so the indicator never stays on
                    // screen.
                    progressHUD.dismissWithFailure();
                    if (!isFinishing()) {
                        new AlertDialog.Builder(lw_PictureMainActivity2.this).setTitle("失败").setMessage("没有返回数据").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                    }
                }
            }
        });
    }

    /**
     * Binds the three photo slots and their buttons in lw_picture_activity_main2, which must
     * already be the content view. Submit needs all three testbitmap flags. It disables itself
     * first so a second tap cannot start a second submission, and it re-enables only when
     * validation fails.
     */
    protected void initIdCardView() {
        sfzzm = findViewById(R.id.sfz_zm_image);
        sfzfm = findViewById(R.id.sfz_fm_image);
       
        sqcl = findViewById(R.id.sfz_sqcl_image);
        
        sfzzmbutton = findViewById(R.id.sfz_zm_button);
        sfzzmbutton.setOnClickListener(this);
        sfzfmbutton = findViewById(R.id.sfz_fm_button);
        sfzfmbutton.setOnClickListener(this);
        
        sfzsqclbutton = findViewById(R.id.sfz_sqcl_button);
        sfzsqclbutton.setOnClickListener(this);
        
        TextView title = findViewById(R.id.mid_txt);
        title.setText("修改身份证号");
        Button button = findViewById(R.id.left_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final Button buttonlotimage = findViewById(R.id.sumbit_image);

        buttonlotimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonlotimage.setEnabled(false);
                // All three flags must be 1. The bitmaps can be read back as BitmapDrawable
                // because onActivityResult set them with setImageBitmap.
                if (testbitmap1 == 1 && testbitmap2 == 1 && testbitmap3 == 1) {
                    Bitmap bmsfzzm, bmsfzfm, bmsqcl;
                    Bitmap bmsfzzmthum, bmsfzfmthum, bmsqclthum;
                    int longStarted = 0;
                    int thumbStarted = 0;
                    byte[] bitmaplong = null;
                    byte[] bitmapthum = null;
                    bmsfzzm = ((BitmapDrawable) sfzzm.getDrawable()).getBitmap();
                    bmsfzfm = ((BitmapDrawable) sfzfm.getDrawable()).getBitmap();
                    bmsqcl = ((BitmapDrawable) sqcl.getDrawable()).getBitmap();
                    // Each image adds one full frame to bitmaplong and one frame from a copy
                    // sampled against 200 by 200 to bitmapthum, in slot order 1, 2, 3. Both
                    // buffers therefore list the images in the same order, so frame n of one
                    // matches frame n of the other.
                    if(bmsfzzm!=null){
                        bmsfzzmthum=ImageUtils.decodeSampledBitmapFromBitmap(bmsfzzm,200,200);
                        // longStarted and thumbStarted are still 0 at this point, so the first
                        // image always starts both buffers; the later slots test the buffers for
                        // null instead.
                        if (longStarted == 0) {
                            bitmaplong = byteIntContent(bmsfzzm);
                            longStarted = longStarted + 1;
                        } else {
                            bitmaplong = byteMerger(bitmaplong, byteIntContent(bmsfzzm));
                            longStarted = longStarted + 1;
                        }
                        if (thumbStarted == 0) {
                            bitmapthum = byteIntContent(bmsfzzmthum);
                            thumbStarted = thumbStarted + 1;
                        } else {
                            bitmapthum = byteMerger(bitmapthum, byteIntContent(bmsfzzmthum));
                            thumbStarted = thumbStarted + 1;
                        }
                        
                    }
                    // If an earlier bitmap were null, this frame would start the buffers instead,
                    // so the order still follows the slots that have images.
                    if(bmsfzfm!=null){
                        bmsfzfmthum=ImageUtils.decodeSampledBitmapFromBitmap(bmsfzfm,200,200);
                        if (bitmaplong == null) {
                            bitmaplong = byteIntContent(bmsfzfm);
                        } else {
                            bitmaplong = byteMerger(bitmaplong, byteIntContent(bmsfzfm));
                        }
                        if (bitmapthum == null) {
                            bitmapthum = byteIntContent(bmsfzfmthum);
                        } else {
                            bitmapthum = byteMerger(bitmapthum, byteIntContent(bmsfzfmthum));
                        }
                    }
                   
                    if(bmsqcl!=null){
                        bmsqclthum=ImageUtils.decodeSampledBitmapFromBitmap(bmsqcl,200,200);
                        if (bitmaplong == null) {
                            bitmaplong = byteIntContent(bmsqcl);
                        } else {
                            bitmaplong = byteMerger(bitmaplong, byteIntContent(bmsqcl));
                        }
                        if (bitmapthum == null) {
                            bitmapthum = byteIntContent(bmsqclthum);
                        } else {
                            bitmapthum = byteMerger(bitmapthum, byteIntContent(bmsqclthum));
                        }
                    }
                                       
                    // Both buffers are stored as Base64 text in the shared static fields. The
                    // flags guarantee each slot showed a non-null bitmap, so neither buffer is
                    // null here.
                    sqclbytestring = Base64.encode(bitmaplong);
                    sqclbytestringshort = Base64.encode(bitmapthum);

                    // The reason field sits in the current layout and is read only at submit time.
                    EditText idcard_sqcl_explain = findViewById(R.id.idcard_sqcl_explain);
                    edit_text_sqcl = idcard_sqcl_explain.getText().toString();
                    // Only an empty string blocks; a reason of just spaces counts as filled. The
                    // encoded photos are already in the static fields either way. After a
                    // successful start the button stays disabled.
                    if (!"".equals(edit_text_sqcl)) {
                        startActivity(intent.setClass(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, lw_PictureLotActivity.class));
                    } else {
                        // Let the user submit again once the reason is filled in
                        buttonlotimage.setEnabled(true);
                        // Both buttons of the prompt only show a toast and close it; neither
                        // changes any state.
                        new AlertDialog.Builder(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this)
                                .setIcon(R.mipmap.icon)
                                .setMessage("您的申请原因没有填")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了取消按钮", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了确定的按钮", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                } else {
                    // Let the user submit again once all photos are chosen
                    buttonlotimage.setEnabled(true);
                    // Same prompt style for missing photos; the flags decide this, not the images
                    // currently shown.
                    new AlertDialog.Builder(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this)
                            .setIcon(R.mipmap.icon)
                            .setMessage("您选择的照片不够3张")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了取消按钮", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了确定的按钮", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });

    }

    /**
     * Two-photo variant for lw_picture_ychc. Only slots 2 and 3 and their buttons are bound here,
     * so onClick never sets flag 1 in this layout. Submit requires testbitmap2 and testbitmap3.
     */
    protected void initRemoteView(){
        sfzfm = findViewById(R.id.sfz_fm_image);       
        sqcl = findViewById(R.id.sfz_sqcl_image);
        
        sfzfmbutton = findViewById(R.id.sfz_fm_button);
        sfzfmbutton.setOnClickListener(this);
        
        sfzsqclbutton = findViewById(R.id.sfz_sqcl_button);
        sfzsqclbutton.setOnClickListener(this);
        
        TextView title = findViewById(R.id.mid_txt);
        title.setText("申请远程认证核查");
        Button button = findViewById(R.id.left_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // This layout's submit button has its own id, while the reason field uses the same id as
        // in the three-photo layout.
        final Button buttonlotimage = findViewById(R.id.ychc_sumbit_image);

        buttonlotimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonlotimage.setEnabled(false);
                if (testbitmap2 == 1 && testbitmap3 == 1) {
                    Bitmap bmsfzfm, bmsqcl;
                    Bitmap bmsfzfmthum, bmsqclthum;
                    int longStarted = 0;
                    int thumbStarted = 0;
                    byte[] bitmaplong = null;
                    byte[] bitmapthum = null;
                    
                    bmsfzfm = ((BitmapDrawable) sfzfm.getDrawable()).getBitmap();
                    bmsqcl = ((BitmapDrawable) sqcl.getDrawable()).getBitmap();
                   
                    // Slot 2 always starts both buffers and slot 3 follows, so each buffer holds
                    // two frames in that order.
                    if(bmsfzfm!=null){
                        bmsfzfmthum=ImageUtils.decodeSampledBitmapFromBitmap(bmsfzfm,200,200);
                        if (longStarted == 0) {
                            bitmaplong = byteIntContent(bmsfzfm);
                            longStarted = longStarted + 1;
                        } else {
                            bitmaplong = byteMerger(bitmaplong, byteIntContent(bmsfzfm));
                            longStarted = longStarted + 1;
                        }
                        if (thumbStarted == 0) {
                            bitmapthum = byteIntContent(bmsfzfmthum);
                            thumbStarted = thumbStarted + 1;
                        } else {
                            bitmapthum = byteMerger(bitmapthum, byteIntContent(bmsfzfmthum));
                            thumbStarted = thumbStarted + 1;
                        }
                        
                    }                   
                    if(bmsqcl!=null){
                        bmsqclthum=ImageUtils.decodeSampledBitmapFromBitmap(bmsqcl,200,200);
                        if (bitmaplong == null) {
                            bitmaplong = byteIntContent(bmsqcl);
                        } else {
                            bitmaplong = byteMerger(bitmaplong, byteIntContent(bmsqcl));
                        }
                        if (bitmapthum == null) {
                            bitmapthum = byteIntContent(bmsqclthum);
                        } else {
                            bitmapthum = byteMerger(bitmapthum, byteIntContent(bmsqclthum));
                        }
                    }
                                       
                    // Same hand-off as the three-photo form: the two-image buffers go into the
                    // shared static fields before the reason is checked.
                    sqclbytestring = Base64.encode(bitmaplong);
                    sqclbytestringshort = Base64.encode(bitmapthum);

                    EditText idcard_sqcl_explain = findViewById(R.id.idcard_sqcl_explain);
                    edit_text_sqcl = idcard_sqcl_explain.getText().toString();
                    if (!"".equals(edit_text_sqcl)) {
                        startActivity(intent.setClass(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, lw_PictureLotActivity.class));
                    } else {
                        // Let the user submit again once the reason is filled in
                        buttonlotimage.setEnabled(true);
                        new AlertDialog.Builder(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this)
                                .setIcon(R.mipmap.icon)
                                .setMessage("您的申请原因没有填")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了取消按钮", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了确定的按钮", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                } else {
                    // Let the user submit again once all photos are chosen
                    buttonlotimage.setEnabled(true);
                    new AlertDialog.Builder(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this)
                            .setIcon(R.mipmap.icon)
                            .setMessage("您选择的照片不够2张")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了取消按钮", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Toast.makeText(com.daldevik.rcsfrz.lw.lw_PictureMainActivity2.this, "点击了确定的按钮", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }

    /**
     * Records which slot the next crop result fills and then opens the source chooser; any other
     * view id is ignored and leaves the flag as it was.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sfz_zm_button) {
            buttonflag = 1;
            options();
        } else if (v.getId() == R.id.sfz_fm_button) {
            buttonflag = 2;
            options();
        } else if (v.getId() == R.id.sfz_sqcl_button) {
            buttonflag = 3;
            options();
        }
    }

    /**
     * Request 1 is handled as a camera capture and request 2 as an album pick; both start a crop
     * into a fresh path. Request 3 is the crop result and fills the slot named by buttonflag. A
     * cancelled result returns early, so cancelling at any step leaves the slot and its flag
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED)
            return;
        // This branch does not need the returned intent: it reads the captured file by a known
        // name under external storage, or under the app's files directory when storage is not
        // mounted.
        if (requestCode == 1) {
            // 设置文件保存路径
            File picture = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                picture = new File(Environment.getExternalStorageDirectory() + PhotoUtil.imageName);
                if (!picture.exists()){
                    picture = new File(Environment.getExternalStorageDirectory() + PhotoUtil.imageName);
                }
            } else {
                picture = new File(this.getFilesDir() + PhotoUtil.imageName);
                if (!picture.exists()){
                    picture = new File(this.getFilesDir() + PhotoUtil.imageName);
                }
            }
            // A new output path is made for each crop. If the path is empty, the failure is logged
            // and no crop starts.
            path = PhotoUtil.getPath(this);
            if (TextUtils.isEmpty(path)) {
                Log.e(TAG , "随机生成的用于存放剪辑后的图片的地址失败");
                return;
            }
            Uri imageUri = UriPathUtils.getUri(this , path);
            PhotoUtil.startPhotoZoom(this , Uri.fromFile(picture), imageUri);
        }

        // Requests 2 and 3 need the returned intent. When data is null nothing more happens, and
        // that includes the call to super.
        if (!(data == null)) {
            if (requestCode == 2) {// 读取相册缩放图片

                path = PhotoUtil.getPath(this);
                if (TextUtils.isEmpty(path)) {
                    Log.e(TAG , "随机生成的用于存放剪辑后的图片的地址失败");
                    return;
                }
                Uri imageUri = UriPathUtils.getUri(this , path);
                PhotoUtil.startPhotoZoom(this, data.getData(), imageUri);
            }
            if (requestCode == 3) {// 处理结果
                // path still holds the value set when this crop began. If decoding gives null, the
                // slot and its flag stay as they were.
                Bitmap bitmap = PhotoUtil.convertToBitmap(path);
                if (bitmap != null) {
                    if (buttonflag == 1) {
                        testbitmap1 = 1;
                        sfzzm.setImageBitmap(bitmap);
                    } else if (buttonflag == 2) {
                        testbitmap2 = 1;
                        sfzfm.setImageBitmap(bitmap);
                    } else if (buttonflag == 3) {
                        testbitmap3 = 1;
                        sqcl.setImageBitmap(bitmap);
                    }
                }
            }


            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The sheet cannot be cancelled, so the user must pick camera or album; the target slot was
     * already recorded by onClick in buttonflag.
     */
    protected void options() {
        ActionSheetDialog mDialog = new ActionSheetDialog(this).builder();
        mDialog.setTitle("选择");
        mDialog.setCancelable(false);
        mDialog.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {

                        PhotoUtil.photograph(lw_PictureMainActivity2.this);

                    }
                })
                .addSheetItem("从相册选取", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                PhotoUtil.selectPictureFromAlbum(lw_PictureMainActivity2.this);
                            }

                        }).show();

    }

    /**
     * Only calls the base class; no state here is cleared, so the static fields keep their last
     * values.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One row of the type list, filled from the service reply by GsonUtil.jsonToArrayList.
     * typename supplies the dialog labels, and remarks becomes the form's help text with each
     * "rckj" turned into a line break.
     */
    public class application_type {
        private String id;
        private String typename;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTypename() {
            return typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        private String remarks;
    }
}
