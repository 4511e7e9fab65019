/*
 * Requests the account's records from a remote interface and shows each one as a row in server
 * order. onCreate sets the title and return button, registers this activity as the scroll listener
 * of myScrollView, and then calls web_implement_c. A worker thread posts the raw reply, or null,
 * as a Message with what 0 to a main-thread handler. The handler unwraps a BaseDto, parses its
 * Data as a JSON array and inflates one row per entry into llt, with dialogs for each kind of
 * failure. On scroll, onScrollChange writes the tag of the first partly visible view in my_v into
 * textView_t_to.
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
 * Receives the scroll callbacks of myScrollView after onCreate registers it.
 */
public class Activity_lookup_account extends Activity implements MyScrollView.OnScrollChangeListener{
    public String name = "个人账户查询";
    public Handler mHandler_web_api_c;
    /**
     * Kept sorted by key, so any iteration over it, including the logged toString, lists action,
     * jsondata, obname.
     */
    SortedMap<String, String> param_c = new TreeMap<>();
    private MyScrollView myScrollView;
    /**
     * Views scanned by onScrollChange for visibility; each one must have a tag, whose text is
     * displayed.
     */
    public ArrayList<View> my_v = new ArrayList<>();

	LinearLayout llt;
    ConstraintLayout modular_find_bottom;

    lw_ZProgressHUD progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide textView_check_s, imageButton_return, modular_find_bottom,
        // check_ll, myScrollView, textView_max_to and textView_t_to.
        setContentView(R.layout.activity_notice);

        progressHUD = lw_ZProgressHUD.getInstance(this);

        TextView tv = findViewById(R.id.textView_check_s) ;
        tv.setText(name);

        ImageButton ib_return = findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                a_close();
            }
        });

        modular_find_bottom = findViewById(R.id.modular_find_bottom);

	    // Must be set before the request starts, because the handler appends rows here.
	    llt = findViewById(R.id.check_ll);

        myScrollView=findViewById(R.id.myScrollView);
        // Registered before the request, so scroll events can arrive while rows are still being
        // added.
        myScrollView.setOnScrollChangeListener(this);


        //web实现开始
        web_implement_c();
    }



    /**
     * The single exit path, shared by the return button and the back key.
     */
    public void a_close(){
        finish();
    }


    /**
     * Back closes via a_close; false is returned for every key, so no event is marked as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //覆写onKeyDown
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();
        }
        return false;
    }

    /**
     * The handler is assigned before the worker thread starts, since that thread reads the field
     * to deliver the reply.
     */
    private void web_implement_c() {
        MyLog.i(name, "进入方法");

        mHandler_web_api_c = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that comes after the screen was closed is dropped: its window is gone.
                if(isFinishing()){
                    return;
                }
                switch (msg.what) {//判断标志位
                    case 0:
                        String result = (String) msg.obj;
                        // A null reply means the request failed and is reported as a timeout in
                        // the else branch.
                        if(result != null) {

                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                // 若返回的不是json，则直接为错误信息，直接弹框
                                bsedto = new BaseDto();
                                // Any code other than 200 sends the raw reply text to the generic
                                // error dialog below.
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            if (bsedto.Code == 200) {
                                try {

                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    // Data shorter than 10 characters, such as "[]", is skipped
                                    // without rows or a dialog.
                                    if(jsondata!=null&&jsondata!="null"&&jsondata.length()>=10){
                                        /* 解析JSON */
                                        JSONArray jsonArray = new JSONArray(jsondata);
                                        int max_ja = jsonArray.length();

                                        if(max_ja > 0){

                                            // Emptied before rows are added, so onScrollChange has
                                            // nothing left to scan from an earlier reply.
                                            my_v.clear();


                                            //解析
                                            JSONObject jsonObject;
                                            // Entries keep the server's order; the row number
                                            // shown is i+1, so the first entry is row 1.
                                            for (int i = 0; i < max_ja; i++) {
                                                jsonObject = jsonArray.getJSONObject(i);

                                                View vw = getLayoutInflater().inflate(R.layout.activity_check_account, null);
                                                ConstraintLayout cl=vw.findViewById(R.id.modular_modular);
                                                final TextView tv1 = vw.findViewById(R.id.textView_modular_1);
                                                // "sjxs" is shown as is, while "grzh" below loses a
                                                // trailing ".0", so "230.0" becomes "230". The time
                                                // field is blanked.
                                                tv1.setText(jsonObject.optString("sjxs"));
                                                ((TextView)vw.findViewById(R.id.textView_modular_2)).setText(jsonObject.optString("grzh").replaceAll("\\.0$","") + " 元");
                                                ((TextView)vw.findViewById(R.id.textView_modular_time)).setText("");
                                                ((TextView)vw.findViewById(R.id.textView_modular_n)).setText( (i+1) + "");

                                                // Rows are appended after any already in check_ll.
                                                llt.addView(cl);


                                            }

                                            ((TextView)findViewById(R.id.textView_max_to)).setText("总计 : " + max_ja + " 条记录" );
                                            ((TextView)findViewById(R.id.textView_t_to)).setText("" );

                                        }

                                    }
                                } catch (JSONException e) {
                                    // Covers parse errors and non-object elements; the dialog
                                    // shows bsedto.Msg while the exception text goes to the log.
                                    MyLog.i(name, name+"失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_lookup_account.this)
                                            .setTitle(name+"失败,解析JSON失败")
                                            .setMessage(bsedto.Msg)
                                            .setPositiveButton("确定", null).show();
                                }

                            } else {
                                // Reached for every code other than 200, including the synthetic
                                // 700.
                                MyLog.i(name, name+"失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_lookup_account.this)
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null).show();
                            }
                        }else{
                            //result为空说明连接失败
                            MyLog.i("连接超时", "连接超时.");
                            // Shown only when HttpRequest returned null.
                            new AlertDialog.Builder(Activity_lookup_account.this)
                                    .setTitle(name+"失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }
        };

        // Builds the payload with "select_account"; the account name appears both in the
        // constructor and as the ACCOUNT field, and idcard comes from the login name.
        xml_utils xml_u = new xml_utils( "select_account",Activity_Main.MG.get_ACCOUNT_name());
        xml_u.no_add("idcard", Activity_Main.MG.get_Login_name());
        xml_u.no_add("ACCOUNT", Activity_Main.MG.get_ACCOUNT_name());
        param_c.put("action","interface");
        param_c.put("obname", "invoke");
        param_c.put("jsondata", xml_u.get_String());
        MyLog.i("web新接口json", param_c.toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = Activity_Main.MG.get_type_two_Service_port()  + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);

                // A blocking network call, kept off the main thread as Android requires.
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");

                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                // Delivers the result, including null, to the handler on the main thread.
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();

    }



    /**
     * The offsets are not used. The views in my_v are checked in list order, and only the first
     * partly visible one updates textView_t_to, after which the loop stops. An empty list changes
     * nothing.
     */
    @Override
    public void onScrollChange(MyScrollView view, int l, int t, int oldl, int oldt) {

        for (int i = 0; i < my_v.size(); i++ ) {
            if(checkIsVisible(Activity_lookup_account.this,my_v.get(i))) {
                TextView tvt = findViewById(R.id.textView_t_to);
                tvt.setText(my_v.get(i).getTag().toString());
                break;
            }
        }

    }

    @Override
    public void onScrollBottomListener() {


    }

    @Override
    public void onScrollTopListener() {

    }

    /**
     * The result comes from getLocalVisibleRect, which returns true when any part of the view is
     * not clipped and writes that visible part into rect.
     */
    public static Boolean checkIsVisible(Context ctx,View myView) {
        // 获取屏幕的宽和高
        int screenWidth = getScreenMetrics(ctx).x;
        int screenHeight = getScreenMetrics(ctx).y;
        // 创建一个矩形
        Rect rect = new Rect(0, 0, screenWidth, screenHeight);
        int location[] = new int[2];
        // 获取view在窗口的location
        myView.getLocationInWindow(location);
        // 判断view是否有部分可见
        if (myView.getLocalVisibleRect(rect)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the display size in pixels as a Point, with x as the width and y as the height, read
     * from the resources' DisplayMetrics; checkIsVisible calls it twice per check.
     */
    public static Point getScreenMetrics(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int w_screen = dm.widthPixels;

        int h_screen = dm.heightPixels;

        return new Point(w_screen, h_screen);

    }

}
