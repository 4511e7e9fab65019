/*
 * Lets the signed-in user change their login name. A click checks that the field is not empty,
 * then posts an update request on a background thread and handles the reply on the UI thread
 * through a Handler. The request, held in the field param_c, carries the new name and user id as a
 * JSON string under "jsondata" and goes to the AppInvoke endpoint under
 * Activity_Main.MG.IP_first_cloud. On a 200 reply the NAME value from the returned data is stored
 * in Activity_Main.MG.Login_name_id; otherwise a dialog shows the server message.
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

public class Activity_modify_User_name extends AppCompatActivity {
    /**
     * Replaced on every submission; the worker thread posts its one result message here.
     */
    public Handler mHandler_web_api_c;
    /**
     * Form fields kept in key order by the TreeMap; every submission rewrites the same three keys.
     */
    SortedMap<String, String> param_c = new TreeMap<>();
    /**
     * Disabled from submission until the reply is handled, so each click sends at most one
     * request.
     */
    Button Button_ok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_name);
        ImageButton ib_return = (ImageButton) findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_modify_User_name.this.finish();
            }
        });
        Button_ok=(Button)findViewById(R.id.button_register_ok);
        Button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username=((EditText)findViewById(R.id.editText_register5)).getText().toString();
                //判断输入的内容是否为空
                if(username!=null&&username.length()>=1&&!username.equals("空"))
                {
                    Button_ok.setEnabled(false);
                    web_implement_c(username);
                }
                else
                {
                    Toast.makeText(Activity_modify_User_name.this,"请输入登录名",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //点击手机返回键,而不是标题栏自带的返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
    /**
     * Called from the click listener on the UI thread, so the Handler is tied to the main looper
     * and its callbacks may update views.
     */
    private void web_implement_c(String username) {
        MyLog.i("修改登录名","进入方法");
        mHandler_web_api_c = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // If the activity is already finishing, the reply is dropped before any toast or
                // dialog is built, and the button stays disabled.
                if (isFinishing()) return;
                switch(msg.what)
                {
                    case 0:
                        // Re-enabled before branching so every handled outcome allows another
                        // attempt.
                        Button_ok.setEnabled(true);
                        String result = (String) msg.obj;
                        if(result!= null)
                        {
                            BaseDto bsedto=JsonUtils.GetObject(result, BaseDto .class);
                            if(bsedto==null)
                            {
                                // An unparseable reply is wrapped with code 700 and its raw text
                                // as the message, so it reaches the failure dialog.
                                bsedto=new BaseDto();bsedto.Code=700;bsedto.Msg=result;
                            }
                            if(bsedto.Code==200)
                            {
                                try {
                                    String jsondata= JsonUtils.ToJSon(bsedto.Data);
                                    JSONObject jsonObject = new JSONObject(jsondata);
                                    // optString gives an empty string when NAME is absent, so a
                                    // 200 reply without it stores "" as the login name.
                                    Activity_Main.MG.Login_name_id=jsonObject.optString("NAME");
                                    MyLog.i("修改登录名", "成功:"+Activity_Main.MG.Login_name_id);
                                    Toast.makeText(Activity_modify_User_name.this, "修改登录名成功", Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    MyLog.i("修改登录名", "修改登录名失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_modify_User_name.this)
                                            .setTitle("修改登录名失败,解析JSON失败")
                                            .setMessage(bsedto.Msg)
                                            .setPositiveButton("确定", null).show();
                                }
                            }
                            else
                            {
                                MyLog.i("修改登录名", "修改登录名失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
                                new AlertDialog.Builder(Activity_modify_User_name.this)
                                        .setTitle("修改登录名失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null).show();
                            }
                        }
                        else
                        {
                            // A null result from HttpRequest is shown to the user as a connection
                            // timeout.
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_modify_User_name.this)
                                    .setTitle("Web注册失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        param_c.put("action", "update");
        param_c.put("obname", "username");

        SortedMap<String, String> paramdata = new TreeMap<>();
        // With id 42 and name "bob", the TreeMap orders the keys so Gson produces
        // {"id":"42","username":"bob"}.
        paramdata.put("username",  username);

        paramdata.put("id", ""+Activity_Main.MG.get_user_ID());

        Gson g = new Gson();
        String json = g.toJson(paramdata);
        param_c.put("jsondata", json);
        MyLog.i("web新接口json", json);
        // The network call runs off the UI thread; its result comes back as a what=0 message to
        // the handler above.
        new Thread(new Runnable(){
            @Override
            public void run() {
                String web_path=Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8","POST");
                Message msg = new Message();msg.what = 0;msg.obj = result;
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }
}
