/*
 * Submits an application prepared in lw_PictureMainActivity2's static fields through two
 * web-service calls chained by callbacks. The upload reply's Data path feeds the second call,
 * which runs only after a Code 200 reply. Both requests pass through invoke, which wraps
 * name/value pairs in a Request XML for DynamicInvoke. Both replies pass through reply, which
 * reports any failure in the status text, the progress dialog and an alert. On success an alert
 * that cannot be cancelled finishes the activity when its button is pressed.
 */
package com.daldevik.rcsfrz.lw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.Element;
import com.daldevik.rcsfrz.Utils.GsonUtil;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.Utils.XmlUtil;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;

import org.ksoap2.serialization.SoapObject;

import java.util.HashMap;

/**
 * Sends the application lw_PictureMainActivity2 prepared in its statics: the photos go up with
 * file-upload, then insert_apply files the application of the chosen type with the stored path
 * and the reason.
 */
public class lw_PictureLotActivity extends Activity {

    /**
     * This is the SOAP method; reply also reads the result property named after it plus "Result".
     */
    String methodName = "DynamicInvoke";
    TextView text_state;
    lw_ZProgressHUD progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text_state = new TextView(this);
        text_state.setGravity(Gravity.CENTER);
        setContentView(text_state);
        text_state.setText("正在上传,请稍后...");
        // Reuses the dialog already built for this activity, if there is one.
        progressHUD = lw_ZProgressHUD.getInstance(this);
        progressHUD.setMessage("正在上传,请稍后...");
        progressHUD.show();
        //上传图片: 缩略图与原始图
        invoke("file-upload", new String[][]{{"filename", ""}, {"filepath", ""},
                {"modular", lw_PictureMainActivity2.application.getTypename()},
                {"filedata", lw_PictureMainActivity2.sqclbytestringshort},
                {"filesrcdata", lw_PictureMainActivity2.sqclbytestring}, {"filetype", "1"},
                {"fileuser", Activity_Main.MG.get_Login_name()}}, new WebServiceUtils.WebServiceCallBack() {
            @Override
            public void callBack(SoapObject result) {
                // A null here means reply has already shown the failure, so the chain stops.
                BaseDto bsedto = reply(result);
                if (bsedto != null) {
                    // Data is the stored thumbnail path; the full images are under its "\src".
                    String filepath = bsedto.Data.toString();
                    //提交申请
                    invoke("insert_apply", new String[][]{{"typeid", lw_PictureMainActivity2.application.getId()},
                            {"filepath", filepath + "\\src"}, {"remarks", lw_PictureMainActivity2.edit_text_sqcl},
                            {"state", "2"}, {"thumbnailpath", filepath},
                            {"usergroup", Activity_Main.MG.get_ACCOUNT_name()},
                            {"uid", Activity_Main.MG.get_Login_name()}}, new WebServiceUtils.WebServiceCallBack() {
                        @Override
                        public void callBack(SoapObject result) {
                            // If this fails, reply handles the UI and the activity stays open for
                            // the user to read the alert.
                            if (reply(result) != null) {
                                progressHUD.dismissWithSuccess("上传成功");
                                text_state.setText("上传申请成功");
                                // Because the alert cannot be cancelled, only its button finishes
                                // the screen.
                                new AlertDialog.Builder(lw_PictureLotActivity.this).setCancelable(false).setMessage("上传申请成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /** <Request><data code=.. group=..><no>fields</no></data></Request> to webandroid.asmx */
    private void invoke(String code, String[][] no, WebServiceUtils.WebServiceCallBack callBack) {
        // Builds Request > data(code, group) > no, with one child per {name, text} pair; for
        // example {"state", "2"} becomes an element named state with text 2 under no.
        Element el = new Element("Request");
        Element el1 = new Element("data");
        el1.addProperty("code", code);
        // Every call carries the account name as group.
        el1.addProperty("group", Activity_Main.MG.get_ACCOUNT_name());
        el.addChild(el1);
        Element el11 = new Element("no");
        el1.addChild(el11);
        for (String[] field : no) {
            Element e = new Element(field[0]);
            e.setNodeText(field[1]);
            el11.addChild(e);
        }
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Xml", XmlUtil.elementToXml(el));
        // The URL is the configured service base plus /webandroid.asmx; reply treats a null result
        // passed to the callback as a timeout.
        WebServiceUtils.callWebService(Activity_Main.MG.get_type_two_Service_port() + "/webandroid.asmx", methodName, properties, callBack);
    }

    /** The reply when its Code is 200; otherwise shows why it failed and returns null. */
    private BaseDto reply(SoapObject result) {
        // This default message is shown only when no result came back.
        String msg = "连接超时,稍后再试";
        if (result != null) {
            // The DynamicInvokeResult property holds JSON that is parsed into BaseDto.
            BaseDto bsedto = GsonUtil.GsonToBean(result.getProperty(methodName + "Result").toString(), BaseDto.class);
            // Only Code 200 counts as success; any other code shows the server's Msg.
            if (bsedto.Code == 200) {
                return bsedto;
            }
            msg = bsedto.Msg;
        }
        MyLog.i("申请上传失败", msg);
        progressHUD.dismissWithFailure("上传失败");
        text_state.setText("上传失败");
        new AlertDialog.Builder(this).setTitle("失败").setMessage(msg).setPositiveButton("确定", null).show();
        return null;
    }
}
