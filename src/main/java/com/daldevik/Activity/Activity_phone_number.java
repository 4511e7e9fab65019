/*
 * Lets the user enter a phone number, request an SMS verification code for it and confirm the
 * pair, saving the accepted number in the static phone_number before closing. onCreate sizes the
 * window, pre-fills the number field from phone_number and wires the close, confirm and get-code
 * buttons. A get-code click starts a 30-second countdown and sends the request on a background
 * thread. The reply comes back to a main-thread handler, which records the number the code was
 * sent for and fills the code field. confirm accepts only when the typed number matches that
 * recorded number.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class Activity_phone_number extends Activity {

    /**
     * Static, so it outlives each instance of this activity: it is read into the number field on
     * create and overwritten only by a successful confirm.
     */
    public static String phone_number = "";
    Button button_off;
    Button button_vc;
    /**
     * Cleared at the start of each request and set from the "hmac" field of a successful reply.
     */
    String Verification_Code = "";
    /**
     * Number from the last successful reply. It starts as "", which an 11-character input never
     * equals, so confirm refuses until a request succeeds. Editing the number after requesting
     * also makes confirm refuse.
     */
    String phone_number_Verification = "";
    /**
     * Seconds left in the resend countdown. While it is above zero, get-code clicks do nothing.
     */
    int vc_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        WindowManager wm = getWindowManager();
        ConstraintLayout cl = findViewById(R.id.activity_pu_cl);
        ViewGroup.LayoutParams lp = cl.getLayoutParams();
        // Width is the display width minus 20dp and height is the display height minus 70dp, both
        // converted to pixels with Activity_Main.main_Activity as the context.
        lp.width = wm.getDefaultDisplay().getWidth() - Method_General.dip2px(Activity_Main.main_Activity, 20);
        lp.height = wm.getDefaultDisplay().getHeight() - Method_General.dip2px(Activity_Main.main_Activity, 70);
        cl.setLayoutParams(lp);

        ((EditText) findViewById(R.id.editText_register3)).setText(phone_number); //手机号码待填充

        //关闭
        button_off = findViewById(R.id.gps_button_off);
        button_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_close();
            }
        });

        //确定事件   事件内做输入验证
        findViewById(R.id.gps_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        //获取验证码事件
        button_vc = findViewById(R.id.gps_button_switching);
        button_vc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocking clicks during the countdown allows at most one request per 30-second
                // window.
                if (vc_time <= 0) {
                    String pu = ((EditText) findViewById(R.id.editText_register3)).getText().toString();
                    MyLog.i("获取验证码", pu);
                    // Only the length is checked, not whether the characters are digits. A
                    // 10-character entry shows the error toast and sends nothing.
                    if (pu != null && pu.length() != 11) {
                        Toast.makeText(Activity_phone_number.this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
                    } else {
                        // The countdown starts before the request, so the button stays in cooldown
                        // even if the request fails.
                        verification_code_b();
                        web_verify_implement(pu);
                    }
                }
            }
        });

        ((TextView)findViewById(R.id.textView44)).setText("");
    }

    /**
     * 关闭
     */
    public void a_close() {
        MyLog.i("关闭手机号码验证窗口", "");
        // Finishes without setting a result; the accepted number reaches other code only through
        // the static phone_number.
        finish();
    }

    /**
     * 绑定物理返回键关闭窗体
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();
        }
        // Returning false leaves the key event unconsumed; only the back key is acted on here.
        return false;
    }

    /**
     * Replaced with a new handler each time a countdown starts.
     */
    Handler mHandler_vc;

    /**
     * 验证码后台倒计时
     */
    public void verification_code_b() {
        //把按钮设为不可点击
        vc_time = 30;
        // Grey background and a seconds label mark the cooldown. Clicks are actually blocked by
        // the vc_time check, not by the colour.
        button_vc.setBackgroundColor(0xFF808080);
        button_vc.setText("重新获取(" + vc_time + "s)");

        // Created on the main thread, so ticks update the button there. Each tick subtracts one;
        // starting from 30, the thirtieth tick brings vc_time to 0 and restores the orange
        // background and the original label.
        mHandler_vc = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        vc_time--;
                        button_vc.setText("重新获取(" + vc_time + "s)");
                        if (vc_time <= 0) {
                            button_vc.setBackgroundColor(0xFFFF983D);
                            button_vc.setText("获取验证码");

                        }
                        break;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps one second, then posts a tick. vc_time is decremented only by the
                // main-thread handler, so the loop exits at the first check after the handler has
                // brought it to zero or below.
                while (true) {
                    try {
                        Thread.sleep(1000);
                        mHandler_vc.sendEmptyMessage(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupted sleep skips both the tick and the exit check and simply
                        // sleeps again.
                        continue;
                    }
                    if (vc_time <= 0)
                        break;
                }
            }
        }).start();
    }

    /**
     * 确定事件
     */
    private void confirm() {
        String pu = ((EditText) findViewById(R.id.editText_register3)).getText().toString();
        String vc = ((EditText) findViewById(R.id.editText_register4)).getText().toString();
        MyLog.i("确定事件", pu + " " + vc + " 获取验证码的手机号:" + phone_number_Verification);

        // Checks run in a fixed order: number length, then a non-empty code, then whether the
        // number matches phone_number_Verification. The first failure is written into textView44
        // and shown as a toast; only when all pass is the number stored.
        if (pu != null && pu.length() != 11) {
            ((TextView)findViewById(R.id.textView44)).setText("\n手机号码输入有误");
            Toast.makeText(this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
        } else if (vc != null && vc.length() <= 0) {
            ((TextView)findViewById(R.id.textView44)).setText("\n验证码不能为空");
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!phone_number_Verification .equals(pu)){
            ((TextView)findViewById(R.id.textView44)).setText("\n获取验证码的手机号与当前输入手机号不一致");
            Toast.makeText(this, "获取验证码的手机号与当前输入手机号不一致", Toast.LENGTH_SHORT).show();
        } else {
            // Reads the field again, so the stored value is the same text as pu.
            phone_number = ((EditText) findViewById(R.id.editText_register3)).getText().toString();
            a_close();
        }
    }

    public Handler mHandler_web_api;
    /**
     * Kept as a field across requests. Each request puts the same three keys, so earlier values
     * are overwritten. The TreeMap orders the keys as action, jsondata, obname.
     */
    SortedMap<String, String> param = new TreeMap<>();

    /**
     * 新接口发送短信验证码
     *
     * @param phone_number
     */
    private void web_verify_implement(String phone_number) {
        MyLog.i("新短信验证码接口", "进入方法");
        // Cleared so that a code from an earlier request does not survive a failed one.
        Verification_Code = "";
        //读取服务器返回
        mHandler_web_api = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Replies that arrive while the activity is finishing are dropped, so no dialog is
                // built on a closing window.
                if (isFinishing()) return;
                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        if (result != null) {
                            // If the reply cannot be parsed, a BaseDto with Code 700 is built and
                            // the raw text becomes its Msg. Every code other than 200 is shown in
                            // a failure dialog.
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);//失败的时候Code代码不是200
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            if (bsedto.Code != 200) {
                                MyLog.i("新短信验证码", "新短信验证码失败," + "Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                AlertDialog alertDialog = new AlertDialog.Builder(Activity_phone_number.this)
                                        .setTitle("新短信验证码失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                                break;
                            } else {
                                String jsondata = "";
                                try {
                                    MyLog.i("新短信验证码", "成功");
                                    // phone_number here is the method parameter, which shadows the
                                    // static field. The static value stays unchanged until
                                    // confirm.
                                    phone_number_Verification = phone_number;
                                    // Data is serialised again with JsonUtils and parsed with
                                    // org.json. optString returns an empty string when "hmac" is
                                    // absent, which leaves the code field blank.
                                    jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    JSONObject jsonObject = new JSONObject(jsondata);
                                    Verification_Code = jsonObject.optString("hmac");

                                    ((TextView)findViewById(R.id.textView44)).setText("\n短信已发送至手机");
                                    ((EditText) findViewById(R.id.editText_register4)).setText(Verification_Code);

                                } catch (JSONException ex) {
                                    MyLog.i("新短信验证码", "新短信验证码失败,解析JSON失败,错误:" + ex.getMessage());
                                    AlertDialog alertDialog = new AlertDialog.Builder(Activity_phone_number.this)
                                            .setTitle("短信验证码失败,解析JSON失败")
                                            .setMessage(bsedto.Msg)
                                            .setPositiveButton("确定", null)
                                            .show();
                                }
                            }
                        } else {
                            // A null result from the HTTP helper is treated as a timeout.
                            MyLog.i("连接超时", "连接超时.");
                            AlertDialog alertDialog = new AlertDialog.Builder(Activity_phone_number.this)
                                    .setTitle("Web注册失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                }
            }
        };

        param.put("action", "verify");
        param.put("obname", "phonehmac");
        // The number is wrapped in its own JSON object, e.g. {"telephone":"<number>"}, and that
        // string is sent as the jsondata value.
        SortedMap<String, String> paramdata = new TreeMap<>();
        paramdata.put("telephone", phone_number);
        Gson g = new Gson();
        String json = g.toJson(paramdata);
        param.put("jsondata", json);
        MyLog.i("web新接口json", json);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL is the configured cloud base address plus the AppInvoke path. The POST
                // sends param as UTF-8, and the result goes to the main-thread handler as message
                // 0.
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                // Uses the handler field assigned above, before this thread was started.
                mHandler_web_api.sendMessage(msg);
            }
        }).start();

    }
}
