/*
 * Lets the user change the account phone number. An 11-digit number is typed in, and a code can be
 * requested through a "verify"/"phonehmac" call to the cloud AppInvoke endpoint, with a 30-second
 * resend countdown. Confirm then sends an "update"/"telephone" request carrying the number, the
 * user ID and the code field's text. Each network call runs on a worker thread and passes the raw
 * response string to a Handler built just before it, so parsing and dialogs happen on the thread
 * that created that handler. When Activity_Main.MG.yzm_state is off, the code button and field are
 * hidden and confirm skips the code checks.
 */
package com.daldevik.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_modify_phone extends AppCompatActivity {

    //验证码
    String Verification_Code = "";
    /**
     * Set only when a code request returns Code 200, so with yzm_state on, confirm rejects every
     * number until a code request has succeeded for that exact number.
     */
    String phone_number_Verification = "";//获取验证码的手机号
    Button button_vc;
    Button Button_ok;
    /**
     * Seconds left in the resend countdown; while it is above zero, tapping the code button sends
     * no request.
     */
    int vc_time = 0;
    /**
     * Rebuilt on each code request, and the counting thread posts its ticks to whatever handler
     * this field holds at that moment.
     */
    Handler mHandler_vc;

    /**
     * Reassigned on every code request; the worker thread reads this field when posting, so it
     * targets the newest handler.
     */
    public Handler mHandler_web_api;
    //获取验证码参数
    SortedMap<String, String> param = new TreeMap<String, String>();

    /**
     * Reassigned on every confirm; the button stays disabled while a request is in flight, so only
     * one of these is normally pending.
     */
    public Handler mHandler_web_api_c;
    //修改手机号参数
    SortedMap<String, String> param_c = new TreeMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);
        //返回
        ImageButton ib_return = (ImageButton) findViewById(R.id.imageButton_return);
        Method_General general = Activity_Main.MG;
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取验证码
        button_vc = (Button) findViewById(R.id.gps_button_switching2);
        button_vc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During the countdown no request is sent; when MG.get_cs() is true, the last
                // stored Verification_Code is copied into the code field instead.
                if (vc_time <= 0) {
                    String pu = ((EditText) findViewById(R.id.editText_register2)).getText().toString();
                    MyLog.i("获取验证码",pu);
                    // Only the length is checked, so any 11 characters pass. The countdown starts
                    // before the request, so resend stays blocked for 30 s even if the request
                    // fails.
                    if (pu==null||pu.length() == 11) {
                        verification_code_b();
                        web_verify_implement(pu);
                    } else {
                        Toast.makeText(Activity_modify_phone.this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //TEST
                    if (Activity_Main.MG.get_cs()) {
                        ((EditText) findViewById(R.id.editText_register6)).setText(Verification_Code);
                    }
                }
            }
        });

        //确定
        Button_ok = (Button) findViewById(R.id.button_register_ok);
        Button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pu = ((EditText) findViewById(R.id.editText_register2)).getText().toString();
                String vc = ((EditText) findViewById(R.id.editText_register6)).getText().toString();
                MyLog.i("确定事件", pu + " " + vc +" 获取验证码的手机号:"+phone_number_Verification);
                // Checks run in order: length, then an empty code, then a number mismatch. For
                // example, a code requested for 13800000000 followed by editing the field to
                // 13900000000 hits the third branch.
                if (pu!=null&&pu.length() != 11) {
                    Toast.makeText(Activity_modify_phone.this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
                } else if (vc!=null&&vc.length() <= 0&&Activity_Main.MG.yzm_state) {
                    Toast.makeText(Activity_modify_phone.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!phone_number_Verification.equals(pu)&&Activity_Main.MG.yzm_state) {
                    Toast.makeText(Activity_modify_phone.this, "获取验证码的手机号与当前输入手机号不一致", Toast.LENGTH_SHORT).show();
                }else
                {
                    // Disabled to stop duplicate update requests; the response handler re-enables
                    // it when its message arrives.
                    Button_ok.setEnabled(false);
                    web_implement_c(pu);
                }
            }
        });

        //是否启用验证码
        if(!Activity_Main.MG.yzm_state)
        {
            ((Button) findViewById(R.id.gps_button_switching2)).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.editText_register6)).setVisibility(View.GONE);
        }
    }

    /**
     * 短信验证码
     */
    public void verification_code_b() {
        // Thirty one-second ticks; the button turns grey and its label shows the remaining
        // seconds.
        vc_time = 30;
        button_vc.setBackgroundColor(0xFF808080);
        button_vc.setText("重新获取(" + vc_time + "s)");
        // Created here on the UI thread, so each tick's decrement and label change run on that
        // thread.
        mHandler_vc = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Example: 30 becomes 29 after the first second, and so on. When it
                        // reaches 0, the orange background and the original label come back.
                        vc_time -=1;
                        button_vc.setText("重新获取("+vc_time+"s)");
                        if(vc_time<=0)
                        {
                            button_vc.setBackgroundColor(0xFFFF983D);
                            button_vc.setText("获取验证码");
                        }
                        break;
                }
            }
        };

        // Sleeps one second, posts a tick, and exits once vc_time is at or below zero; the
        // decrement itself happens in the handler, not here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                {
                    try {
                        Thread.sleep(1000);
                        mHandler_vc.sendEmptyMessage(0);
                        if(vc_time<=0)
                            break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity; every key, back included, returns false from this
        // method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * WEB新接口-验证码（验证）
     *
     * phone_number
     */
    private void web_verify_implement(String phone_number) {
        MyLog.i("新短信验证码接口", "进入方法");
        // Cleared first, so a failed request leaves no earlier value behind for the countdown-time
        // copy or the get_cs() fill.
        Verification_Code = "";
        mHandler_web_api = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Ignores the response once the activity is finishing, because dialogs and view
                // updates need a live window.
                if (isFinishing()) return;
                switch (msg.what) {
                    case 0:
                        if (msg.obj != null) {
                            //json-->Object
                            String result = (String) msg.obj;
                            // If the string does not parse into a BaseDto, a Code 700 DTO carrying
                            // the raw text as Msg is substituted, so it goes to the generic
                            // failure dialog.
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                //TODO:http服务调用成功，返回值解析失败
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }

                            if (bsedto.Code == 200) {

                                try {
                                    MyLog.i("新短信验证码", "成功");
                                    // This is the only place the comparison value for confirm is
                                    // set, and only on Code 200.
                                    phone_number_Verification = phone_number;
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    JSONObject jsonObject = new JSONObject(jsondata);

                                    // The "hmac" field of Data is stored; optString yields an
                                    // empty string if the key is absent.
                                    Verification_Code = jsonObject.optString("hmac");
                                    if (Activity_Main.MG.get_cs()) ((EditText) findViewById(R.id.editText_register6)).setText(Verification_Code);
                                } catch (JSONException ex) {
                                    MyLog.i("新短信验证码", "新短信验证码失败,解析JSON失败,错误:" + ex.getMessage());
                                    new AlertDialog.Builder(Activity_modify_phone.this)
                                        .setTitle("短信验证码失败,解析JSON失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                                }
                            } else {

                                MyLog.i("新短信验证码", "新短信验证码失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_modify_phone.this)
                                    .setTitle("新短信验证码失败")
                                    .setMessage(bsedto.Msg)
                                    .setPositiveButton("确定", null)
                                    .show();
                            }
                        } else {
                            // A null response string is reported as a connection timeout.
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_modify_phone.this)
                                .setTitle("Web注册失败")
                                .setMessage("连接超时,稍后再试")
                                .setPositiveButton("确定", null)
                                .show();
                        }
                        break;
                }
            }
        };
        // param is a field reused across requests, so each call overwrites the same three keys.
        // TreeMap orders them as action, jsondata, obname.
        param.put("action", "verify");
        param.put("obname", "phonehmac");

        SortedMap<String, String> paramdata = new TreeMap<String, String>();
        paramdata.put("telephone", phone_number);
        //jsondata
        Gson g = new Gson();
        // Example: telephone 13800000000 serializes to {"telephone":"13800000000"}, which is sent
        // as the jsondata value.
        String json = g.toJson(paramdata);
        param.put("jsondata", json);
        MyLog.i("web新接口json", json);

        new Thread(new Runnable() {
            public void run() {
                //数据传入方法
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                // what=0 matches the only case the handler processes.
                mHandler_web_api.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 修改手机号码Web Api
     *
     * phone
     */
    private void web_implement_c(String phone) {
        MyLog.i("修改手机号码", "进入方法");
        mHandler_web_api_c = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing()) return;
                switch (msg.what) {
                    case 0:
                        // Re-enabled before any result check, so success, failure and timeout all
                        // allow another attempt.
                        Button_ok.setEnabled(true);
                        if (msg.obj != null) {
                            //json-->Object
                            String result = (String) msg.obj;
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);

                            if (bsedto == null) {
                                //TODO:http服务调用成功，返回值解析失败
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }

                            if (bsedto.Code == 200)//Code
                            {
                                try {
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    JSONObject jsonObject = new JSONObject(jsondata);
                                    // Reads the number the server returns rather than the typed
                                    // one; a missing key yields an empty string.
                                    String pu = jsonObject.optString("TELEPHONE");
                                    // Writes the new number into the user_phone of every csi_data
                                    // entry.
                                    for (int i = 0; i < Activity_Main.MG.csi_data.size(); i++) Activity_Main.MG.csi_data.get(i).user_phone = pu;
                                    MyLog.i("修改手机号码", "成功:" + Activity_Main.MG.get_user_phone());
                                    Toast.makeText(Activity_modify_phone.this, "修改手机号码成功", Toast.LENGTH_SHORT).show();
                                } catch (JSONException ex) {
                                    MyLog.i("修改手机号码", "修改手机号码失败,解析JSON失败,错误:" + ex.getMessage());
                                    new AlertDialog.Builder(Activity_modify_phone.this)
                                        .setTitle("修改手机号码失败,解析JSON失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                                }

                            } else {
                                MyLog.i("修改手机号码", "修改手机号码失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_modify_phone.this)
                                    .setTitle("修改手机号码失败")
                                    .setMessage(bsedto.Msg)
                                    .setPositiveButton("确定", null)
                                    .show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_modify_phone.this)
                                .setTitle("Web注册失败")
                                .setMessage("连接超时,稍后再试")
                                .setPositiveButton("确定", null)
                                .show();
                        }
                        break;
                }
            }
        };
        // param_c is reused like param; these two keys select the phone-update action.
        param_c.put("action", "update");
        param_c.put("obname", "telephone");

        SortedMap<String, String> paramdata = new TreeMap<String, String>();
        // Key capitalization here ("TelePhone", "id", "PhoneHMAC") differs from the code request's
        // "telephone", so each request uses its own key names.
        paramdata.put("TelePhone", phone);
        paramdata.put("id", "" + Activity_Main.MG.get_user_ID());
        // Reads the code field at send time. When yzm_state is off the field is hidden, but
        // whatever text it holds is still sent.
        paramdata.put("PhoneHMAC", ((EditText) findViewById(R.id.editText_register6)).getText().toString());//验证码由服务器核对
        //jsondata
        Gson g = new Gson();
        String json = g.toJson(paramdata);
        param_c.put("jsondata", json);
        MyLog.i("web新接口json", json);

        new Thread(new Runnable() {
            public void run() {
                //数据传入方法
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                // Posted to the field's current handler, which confirm rebuilt just before
                // starting this thread.
                mHandler_web_api_c.sendMessage(msg);

            }
        }).start();
    }
}
