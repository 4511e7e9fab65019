/*
 * Shows the current user's payment records from the server as a numbered list in the order the
 * server returns them. onCreate wires the back button and the scroll listener, then calls
 * web_implement_c. That method sends a select_payment request on a background thread, and a
 * main-thread Handler turns a successful reply into one row per record plus a total. Failures show
 * a dialog: a timeout, a non-200 code, text that is not a reply, or JSON that cannot be read.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.MyScrollView;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;
import com.daldevik.rcsfrz.xml_utils;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyScrollView's listener so the scroll view can report position changes back to this
 * screen.
 */
public class Activity_lookup_pay_gr extends Activity  implements com.daldevik.rcsfrz.MyScrollView.OnScrollChangeListener{
    /**
     * Used as the log tag, the screen title and the prefix of error dialog titles.
     */
    public String name="个人缴费查询";//Activity名称
    ConstraintLayout modular_find_bottom;//findView底层的Modular
    LinearLayout llt;
    lw_ZProgressHUD progressHUD;//loading特效
    /**=========异步参数=========***/
    public Handler mHandler_web_api_c;//异步handler
    /**
     * Filled once in web_implement_c and read by the worker thread; a TreeMap keeps the keys in
     * sorted order.
     */
    SortedMap<String,String> param_c=new TreeMap<String,String>();//异步json参数
    /***=========页面修改部分========***/
    private MyScrollView myScrollView;
    /**
     * Cleared before rows are built, and read by onScrollChange to pick the header text.
     */
    public ArrayList<View> my_v=new ArrayList<>();//本实例关联其他View的Arr记录
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        progressHUD=lw_ZProgressHUD.getInstance(this);//loading特效的Dialog
        /**=======找到控件==========**/
        ((TextView)findViewById(R.id.textView_check_s)).setText(name);//设置Activity标题
        ImageButton ib_return = findViewById(R.id.imageButton_return);//返回
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_close();//关闭Activity
            }
        });
        /**=======找到控件==========**/
        modular_find_bottom = findViewById(R.id.modular_find_bottom);
        llt =findViewById(R.id.check_ll);

        myScrollView = findViewById(R.id.myScrollView);
        // Without this registration onScrollChange is never called.
        myScrollView.setOnScrollChangeListener(this);


        /**========连接服务器========**/
        web_implement_c();
    }

    /**
     * Both the on-screen return button and the hardware back key go through here.
     */
    public void a_close() {
        finish();
    }
    @Override//实体back的重载
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen; every key is reported as not handled because the method always
        // returns false.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                a_close();//关闭Activity
                break;
            case 0:
                break;
        }
        return false;
    }
    /**
     * Must be called on the main thread, because the Handler created here binds to the calling
     * thread's looper and must exist before the worker thread posts to it.
     */
    private void web_implement_c(){//首次连接服务器
        MyLog.i(name,"进入方法");
        // A Handler built with no arguments delivers to its creating thread's looper, so rows are
        // added on the UI thread.
        mHandler_web_api_c=new Handler(){
            @Override
            public void handleMessage(Message msg)   {
                super.handleMessage(msg);
                // A reply that comes after the screen was closed is dropped: its window is gone.
                if(isFinishing()){
                    return;
                }
                switch(msg.what)
                {
                    case 0:
                        String result = (String) msg.obj;
                        // A null reply means the request failed and is shown as a connection
                        // timeout.
                        if (result!=null){
                            BaseDto bsedto=JsonUtils.GetObject(result, BaseDto.class);
                            // Text that does not parse into a BaseDto becomes Code 700 with the
                            // raw text as Msg, which routes it to the error dialog.
                            if (bsedto==null) {
                                bsedto=new BaseDto();
                                bsedto.Code=700;
                                bsedto.Msg=result;
                            }
                            if (bsedto.Code==200){
                                try{
                                    String jsondata  = JsonUtils.ToJSon(bsedto.Data);
                                    if (jsondata!=null&&jsondata!="null"){
                                        // Shorter text is skipped with no rows and no message;
                                        // "[]" has length 2 and stops here.
                                        if (jsondata.length()>=10){
                                            JSONArray jsonArray = new JSONArray(jsondata);

                                            int max_ja=jsonArray.length();
                                            if (max_ja>0){
                                                my_v.clear();
                                                /**处理缴费记录**/
                                                for (int i=0;i<max_ja;i++){
                                                    JSONObject jsonObject=jsonArray.getJSONObject(i);


                                                    View vw=getLayoutInflater().inflate(R.layout.activity_check_account, null);
                                                    ConstraintLayout cl=vw.findViewById(R.id.modular_modular);
                                                    ((TextView)vw.findViewById(R.id.textView_modular_1)).setText("缴纳年份 : "+jsonObject.optString("jfyear").replace(".0"," ")+" 年");
                                                    ((TextView)vw.findViewById(R.id.textView_modular_2)).setText("缴费金额 : "+jsonObject.optDouble("fee")+" 元");//金额
                                                    // The server separates date and time with "T", which
                                                    // is replaced by a space for display.
                                                    String indate=jsonObject.optString("indate").replace("T"," ");
                                                    ((TextView)vw.findViewById(R.id.textView_modular_time)).setText("时间 : "+indate);
                                                    ((TextView)vw.findViewById(R.id.textView_modular_n)).setText(""+(i+1));

                                                    llt.addView(cl);
                                                }
                                                ((TextView) findViewById(R.id.textView_max_to)).setText("总计 : "+max_ja+" 条记录");
                                                ((TextView) findViewById(R.id.textView_t_to)).setText("");
                                            }
                                        }
                                    }
                                }
                                catch (JSONException err){
                                    MyLog.i(name,name+"失败,解析JSON失败,错误:"+err.getMessage());
                                    // The dialog shows the server's Msg; the parser's error text
                                    // goes only to the log.
                                    new AlertDialog.Builder(Activity_lookup_pay_gr.this).setTitle(name+"失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定",null).show();
                                }
                            }
                            else {
                                MyLog.i(name,name+"失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
                                new AlertDialog.Builder(Activity_lookup_pay_gr.this).setMessage(bsedto.Msg).setPositiveButton("确定",null).show();
                            }
                        }
                        else {
                            MyLog.i("连接超时","连接超时.");
                            new AlertDialog.Builder(Activity_lookup_pay_gr.this).setTitle(name+"失败").setMessage("连接超时,稍后再试").setPositiveButton("确定",null).show();
                        }
                        break;
                }
            }
        };
        // The request names select_payment, uses the account name and adds pid from user_ID_2,
        // both read through Activity_Main.MG.
        xml_utils xml_u = new xml_utils("select_payment",Activity_Main.MG.get_ACCOUNT_name());
        xml_u.no_add("pid",Activity_Main.MG.user_ID_2);
        param_c.put("action","interface");
        param_c.put("obname","invoke");
        param_c.put("jsondata",xml_u.get_String());
        MyLog.i("web新接口json",param_c.toString());
        //调用新接口
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The address is the service base plus a fixed path; the blocking HTTP call is why
                // this runs on its own thread.
                String web_path = Activity_Main.MG.get_type_two_Service_port()+"/api/Interfaces/Interface";
                MyLog.i("web新接口path",web_path);
                String result = WebServiceUtils.HttpRequest(web_path,param_c, "UTF-8","POST");
                Message msg = new Message();
                msg.what=0;
                msg.obj=result;
                // Passes the result, which may be null, to the main-thread Handler as what = 0.
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onScrollChange(com.daldevik.rcsfrz.MyScrollView view, int x, int y, int oldx, int oldy) {
        // Scans my_v in order and shows the tag of the first view reported visible; with an empty
        // list the header is left as it is.
        for(int i=0;i<=my_v.size()-1;i++){
            if(checkIsVisible(this,my_v.get(i))){
                ((TextView) findViewById(R.id.textView_t_to)).setText(my_v.get(i).getTag().toString());
                break;
            }
        }
    }

    /**
     * Left empty: the listener interface requires it, and reaching the top needs no action here.
     */
    @Override
    public void onScrollTopListener() {

    }

    /**
     * Left empty: reaching the bottom needs no action, since all rows arrive in one reply.
     */
    @Override
    public void onScrollBottomListener() {

    }

    /**
     * Returns true when getLocalVisibleRect finds any part of the view on screen; that call
     * overwrites rect, so its screen-size start value does not decide the result.
     */
    public static Boolean checkIsVisible(Context context, View view) {
        int screenWidth = getScreenMetrics(context).x; // Get screen width
        int screenHeight = getScreenMetrics(context).y; // Get screen height

        Rect rect = new Rect(0, 0, screenWidth, screenHeight);

        int[] location = new int[2];
        view.getLocationInWindow(location); // Get view position in window

        return view.getLocalVisibleRect(rect) ? true : false;
    }

    /**
     * Returns the display size in pixels as Point(width, height).
     */
    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        return new Point(w_screen, h_screen);
    }
}
