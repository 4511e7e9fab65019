/*
 * Shows the messages the server holds for the logged-in account, newest first, in a scrolling list
 * whose header follows the scroll position. onCreate wires the back button and the scroll
 * listener, then calls web_implement_c. That method builds the request parameters, posts them on a
 * background thread and hands the raw reply to a main-thread Handler as message 0. The Handler
 * unwraps the reply, sorts the entries by send time, adds one inflated row per entry to llt and
 * records each row in my_v with a year-month tag. onScrollChange later reads my_v to put the tag
 * of the first visible row into the header.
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
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyScrollView's listener so the scroll view can report position changes back to this
 * screen.
 */
public class Activity_lookup_notice extends Activity  implements com.daldevik.rcsfrz.MyScrollView.OnScrollChangeListener{
    /**
     * Used as the log tag, the screen title and the prefix of error dialog titles.
     */
    public String name="消息查看";//Activity名称
    ConstraintLayout modular_find_bottom;//findView底层的Modular
    LinearLayout llt;
    lw_ZProgressHUD progressHUD;//loading特效
    /**=========异步参数=========***/
    public Handler mHandler_web_api_c;//异步handler
    /**
     * Filled once in web_implement_c with the keys action, obname and jsondata, then read by the
     * background thread that sends the request; a TreeMap keeps the keys in sorted order.
     */
    SortedMap<String,String> param_c=new TreeMap<String,String>();//异步json参数
    /***=========页面修改部分========***/
    private MyScrollView myScrollView;
    /**
     * Holds one inflated view per displayed message, in display order, each tagged with a
     * year-month string; onScrollChange depends on this order.
     */
    public ArrayList<View>my_v = new ArrayList<>();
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
        // Without this registration onScrollChange is never called and the header keeps its first
        // value.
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
        // Back finishes the screen and case 0 does nothing; every key, back included, is reported
        // as not handled because the method always returns false.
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
     * Must run on the main thread: the Handler is created here and binds to the current thread's
     * looper, and it must exist before the worker thread that posts to it starts.
     */
    private void web_implement_c(){//首次连接服务器

        MyLog.i(name,"进入方法");
        // A Handler built with no arguments delivers to the looper of the thread that created it,
        // so handleMessage runs on the UI thread and may touch views.
        mHandler_web_api_c=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that comes after the screen was closed is dropped: its window is gone.
                if (isFinishing()){
                    return;
                }
                switch(msg.what)
                {
                    case 0:
                        String result = (String) msg.obj;
                        // A null reply is treated as a timeout and goes to the final else branch.
                        if (result!=null){
                            BaseDto bsedto=JsonUtils.GetObject(result, BaseDto.class);
                            // Text that does not parse into a BaseDto becomes a made-up reply with
                            // Code 700 and the raw text as Msg, so it falls into the non-200
                            // branch and is shown in a dialog.
                            if (bsedto==null) {
                                bsedto=new BaseDto();
                                bsedto.Code=700;
                                bsedto.Msg=result;
                            }
                            if (bsedto.Code==200){
                                try{
                                    // Data is turned back into JSON text so it can be read as a
                                    // JSONArray.
                                    String jsondata  = JsonUtils.ToJSon(bsedto.Data);
                                    if (jsondata!=null&&jsondata!="null"){
                                        // Shorter text is skipped with no rows and no message; an
                                        // empty array "[]" has length 2 and ends here.
                                        if (jsondata.length()>=10){
                                            JSONArray jsonArray = new JSONArray(jsondata);
                                            int max_ja=jsonArray.length();
                                            if (max_ja>0){
                                                //整理推送消息的时间
                                                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                /**======整理时间===========**/
                                                ArrayList<String[]> List_sort = new ArrayList<>();
                                                // Builds pairs of [send time, original index]; an
                                                // entry whose time does not match the pattern raises
                                                // a dialog and gets no pair, so it is neither
                                                // counted nor shown.
                                                for (int i=0;i<max_ja;i++){
                                                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                                                    // The server separates date and time with "T", and
                                                    // replacing it with a space makes the text fit the
                                                    // "yyyy-MM-dd HH:mm:ss" pattern.
                                                    String updatetime = jsonObject.optString("send_indate").replace("T"," ");
                                                    try {
                                                        Date date = sdf.parse(updatetime);
                                                        List_sort.add(new String[]{updatetime, i+""});
                                                    } catch (ParseException e) {
                                                        new AlertDialog.Builder(Activity_lookup_notice.this).setTitle("时间转换失败").setMessage(e.getMessage()).setPositiveButton("确定",null).show();
                                                    }
                                                }
                                                //列表排序
                                                Collections.sort(List_sort, new Comparator<String[]>() {
                                                    @Override
                                                    public int compare(String[] o1, String[] o2) {
                                                        // Every field is fixed width, zero padded and
                                                        // ordered from most to least significant, so plain
                                                        // text order equals time order; comparing o2 to o1
                                                        // puts the newest entry first.
                                                        return o2[0].compareTo(o1[0]);
                                                    }
                                                });

                                                // Emptied before refilling so that index i in my_v
                                                // matches row number i+1 on screen.
                                                my_v.clear();
                                                /**处理私有消息**/
                                                for (int i=0;i<List_sort.size();i++){
                                                    // The pair keeps the original array index as text,
                                                    // which is parsed back here to fetch that entry's
                                                    // JSON object.
                                                    JSONObject jsonObject=jsonArray.getJSONObject(Integer.parseInt(List_sort.get(i)[1]));
                                                    String indate = jsonObject.optString("send_indate").replace("T"," ");
                                                    LayoutInflater inflater = getLayoutInflater();
                                                    View vw=inflater.inflate(R.layout.activity_notice_mod, null);
                                                    ConstraintLayout cl=vw.findViewById(R.id.modular_modular);
                                                    ((TextView)vw.findViewById(R.id.textView_modular_1)).setText(jsonObject.optString("msgtype")+" : ");
                                                    ((TextView)vw.findViewById(R.id.textView_modular_2)).setText(""+jsonObject.optString("send_content"));
                                                    ((TextView)vw.findViewById(R.id.textView_modular_time)).setText("时间 : "+indate);
                                                    ((TextView)vw.findViewById(R.id.textView_modular_n)).setText(""+(i+1));

                                                    try {
                                                        // Only the leading "yyyy-MM-dd" part is parsed;
                                                        // SimpleDateFormat.parse(String) ignores the
                                                        // trailing time text.
                                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                                        String str_t=List_sort.get(i)[0];
                                                        Date date = format.parse(str_t);
                                                        // The tag holds year and month only, so every row
                                                        // from the same month shows the same header text.
                                                        vw.setTag((String)DateFormat.format("yyyy 年 MM 月",date));
                                                    } catch (ParseException e) {
                                                        // An empty tag instead of none keeps
                                                        // getTag().toString() from being called on null in
                                                        // onScrollChange and below.
                                                        vw.setTag("");
                                                    }

                                                    my_v.add(vw);
                                                    // Only cl goes into the list container, while the
                                                    // view kept in my_v is vw.
                                                    llt.addView(cl);
                                                }


                                                ((TextView) findViewById(R.id.textView_max_to)).setText("总计 : "+List_sort.size()+" 条记录");
                                                ((TextView) findViewById(R.id.textView_t_to)).setText(my_v.size()>0?my_v.get(0).getTag().toString():"");
                                            }
                                        }
                                    }
                                }
                                catch (JSONException err){
                                    MyLog.i(name,name+"失败,解析JSON失败,错误:"+err.getMessage());
                                    // The dialog shows the server's Msg; the parser's error text
                                    // goes only to the log.
                                    new AlertDialog.Builder(Activity_lookup_notice.this).setTitle(name+"失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定",null).show();
                                }
                            }
                            else {
                                MyLog.i(name,name+"失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
                                // Any code other than 200 shows the server's Msg with no title.
                                new AlertDialog.Builder(Activity_lookup_notice.this).setMessage(bsedto.Msg).setPositiveButton("确定",null).show();
                            }
                        }
                        else {
                            MyLog.i("连接超时","连接超时.");
                            new AlertDialog.Builder(Activity_lookup_notice.this).setTitle(name+"失败").setMessage("连接超时,稍后再试").setPositiveButton("确定",null).show();
                        }
                        break;
                }
            }
        };
        // The request body built with xml_utils names select_msg, uses the account name, adds
        // idcard set to the login name, and its text is sent as jsondata.
        xml_utils xml_u = new xml_utils("select_msg",Activity_Main.MG.get_ACCOUNT_name());
        xml_u.no_add("idcard",Activity_Main.MG.get_Login_name());
        param_c.put("action","interface");
        param_c.put("obname","invoke");
        param_c.put("jsondata",xml_u.get_String());
        MyLog.i("web新接口json",param_c.toString());
        //调用新接口
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The full address is the service base from get_type_two_Service_port plus a fixed
                // path; the blocking HTTP call is the reason this runs off the main thread.
                String web_path = Activity_Main.MG.get_type_two_Service_port()+"/api/Interfaces/Interface";
                MyLog.i("web新接口path",web_path);
                // A null result is passed on unchanged and shown as a timeout by the handler.
                String result = WebServiceUtils.HttpRequest(web_path,param_c, "UTF-8","POST");
                Message msg = new Message();
                msg.what=0;
                msg.obj=result;
                // Queues the reply on the main thread's Handler; the result is read there as
                // msg.obj under what = 0.
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onScrollChange(MyScrollView view, int x, int y, int oldx, int oldy) {
        // Scans in display order and stops at the first view reported visible; if none is visible
        // the header keeps its previous text.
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
     * Left empty: reaching the bottom needs no action, and all rows are added at once.
     */
    @Override
    public void onScrollBottomListener() {

    }

    /**
     * The result rests only on getLocalVisibleRect, which overwrites rect with the view's visible
     * part and returns true when any part of the view is on screen.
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
