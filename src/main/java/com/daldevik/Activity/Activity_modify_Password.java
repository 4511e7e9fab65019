/*
 * Lets the signed-in user change their password. A click checks the old, new and confirmation
 * fields, then posts an update request on a background thread and handles the reply on the UI
 * thread through a Handler. web_implement_c builds the request in the field param_c, with the new
 * password and user id packed as a JSON string under "jsondata", and sends it to the AppInvoke
 * endpoint under Activity_Main.MG.IP_first_cloud. The OK button stays disabled until the reply
 * message arrives. A 200 reply calls PPD_Cancel and tells the user to log in again; any other
 * reply shows a dialog.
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

public class Activity_modify_Password extends AppCompatActivity {
    /**
     * Created anew on each submission inside web_implement_c; the worker thread posts its single
     * result message here.
     */
    public Handler mHandler_web_api_c;
    /**
     * Request form fields; as a TreeMap it holds them in key order (action, jsondata, obname), and
     * each submission overwrites the same three keys.
     */
    SortedMap<String, String> param_c = new TreeMap<>();
    /**
     * Disabled while a request is outstanding and re-enabled when the reply message is handled.
     */
    Button Button_ok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        ImageButton ib_return = (ImageButton) findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_modify_Password.this.finish();
            }
        });
        Button_ok=(Button)findViewById(R.id.button_register_ok);
        Button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By how they are used below, the first field is the current password, the second
                // the new one and the third its confirmation.
                String Password_l=((EditText)findViewById(R.id.editText_Password_3)).getText().toString();
                String Password1=((EditText)findViewById(R.id.editText_Password2)).getText().toString();
                String Password2=((EditText)findViewById(R.id.editText_Password_)).getText().toString();
                //判断旧密码是否正确
                if(!Password_l.equals(Activity_Main.MG.get_Login_Password()))
                {
                    // The comparison with get_Login_Password is exact, so leading or trailing
                    // spaces in the field make it fail.
                    Toast.makeText(Activity_modify_Password.this,"旧密码输入错误,请重新输入",Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断输入的内容是否为空和是否是6位密码
                if(Password1!=null&&Password1.length()>=1&&Password1!="空")
                {
                    // A non-empty new password must be exactly six characters; for example "12345"
                    // (length 5) stops here with a toast.
                    if(Password1.length()!=6)
                    {
                        Toast.makeText(Activity_modify_Password.this,"请输入6位密码",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(Activity_modify_Password.this,"请输入密码",Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断用户输入的两次密码是否一致
                if(Password2==null||Password2.length()<1||Password2=="空")
                {
                    Toast.makeText(Activity_modify_Password.this,"请输入确认密码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Compares content with equals, so "123456" and "123456" pass, while "123456" and
                // "123465" stop here.
                if(!Password1.equals(Password2))
                {
                    Toast.makeText(Activity_modify_Password.this,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled before the request so repeated taps cannot start a second thread; only
                // the handler's case 0 turns it back on.
                Button_ok.setEnabled(false);
                web_implement_c(Password1);
            }
        });
    }
    //点击手机返回键,而不是标题栏自带的返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; false is returned for every key, Back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
    /**
     * Runs on the UI thread from the click listener, so the Handler below is bound to the main
     * looper and handleMessage can touch views and show dialogs.
     */
    private void web_implement_c(String password) {
        MyLog.i("修改密码","进入方法");
        mHandler_web_api_c = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch(msg.what)
                {
                    case 0:
                        // Re-enabled first so the user can retry whichever branch follows.
                        Button_ok.setEnabled(true);
                        String result = (String) msg.obj;
                        // A null result from HttpRequest is reported to the user as a connection
                        // timeout.
                        if(result!= null)
                        {
                            BaseDto bsedto=JsonUtils.GetObject(result, BaseDto .class);
                            if(bsedto==null)
                            {
                                // When the reply does not parse into a BaseDto, the raw text is
                                // wrapped with code 700 so it falls into the failure branch and is
                                // shown as the dialog message.
                                bsedto=new BaseDto();bsedto.Code=700;bsedto.Msg=result;
                            }
                            if(bsedto.Code==200)
                            {
                                try {
                                    String jsondata= JsonUtils.ToJSon(bsedto.Data);
                                    // The parsed object is discarded; this only checks that Data
                                    // serializes to a JSON object, and a JSONException leads to
                                    // the failure dialog without calling PPD_Cancel.
                                    new JSONObject(jsondata);
                                    Activity_Main.MG.PPD_Cancel();
                                    MyLog.i("修改密码", "成功");
                                    Toast.makeText(Activity_modify_Password.this, "修改密码成功,请重新登录", Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    MyLog.i("修改密码", "修改密码失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_modify_Password.this)
                                            .setTitle("修改密码失败,解析JSON失败")
                                            .setMessage(bsedto.Msg)
                                            .setPositiveButton("确定", null).show();
                                }
                            }
                            else
                            {
                                MyLog.i("修改密码", "修改密码失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
                                new AlertDialog.Builder(Activity_modify_Password.this)
                                        .setTitle("修改密码失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null).show();
                            }
                        }
                        else
                        {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_modify_Password.this)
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

        // These keys go into the shared param_c, replacing the values from any earlier submission.
        param_c.put("action", "update");
        param_c.put("obname", "password");

        SortedMap<String, String> paramdata = new TreeMap<>();
        paramdata.put("password",  password);

        // Concatenation with "" turns the id into a string, so with id 42 and password 123456 the
        // TreeMap serializes as {"id":"42","password":"123456"}.
        paramdata.put("id", ""+Activity_Main.MG.get_user_ID());

        Gson g = new Gson();
        String json = g.toJson(paramdata);
        param_c.put("jsondata", json);
        // The HTTP call runs off the UI thread; its result, possibly null, comes back as a what=0
        // message to the handler created above.
        new Thread(new Runnable(){
            @Override
            public void run() {
                String web_path=Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8","POST");
                // Only what=0 is ever sent, which is the one case the handler acts on.
                Message msg = new Message();msg.what = 0;msg.obj = result;
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }
}
