/*
 * Requests one list of records from a remote interface and shows them as rows sorted newest first.
 * onCreate sets the title and return button, looks up the row container, and then calls
 * web_implement_c. That method builds the handler, builds the request parameters and starts a
 * worker thread. The thread posts the raw reply, or null, as a Message with what 0. The handler
 * runs on the main thread because its no-argument constructor binds it to the thread that created
 * it. It unwraps a BaseDto, parses Data as a JSON array, sorts entries by "ffmonth" text and
 * inflates one row per entry, showing an AlertDialog when any stage fails.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.xml_utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_lookup_Salary extends Activity {
    /**
     * Used three ways: as the screen title, as the log tag, and as the prefix of the dialog
     * titles.
     */
    public String name = "养老金查询";
    public Handler mHandler_web_api_c;
    /**
     * Being a TreeMap, any iteration over it, including the toString logged below, yields keys in
     * alphabetical order: action, jsondata, obname.
     */
    SortedMap<String, String> param_c = new TreeMap<>();
	/**
	 * Receives one inflated row per record; rows are only appended here, never removed.
	 */
	LinearLayout llt;
    ConstraintLayout modular_find_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain textView_check_s, imageButton_return, modular_find_bottom,
        // check_ll and textView_max, which are looked up by id in this class.
        setContentView(R.layout.activity_check);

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

	    // Must be assigned before web_implement_c starts the request, because the handler appends
	    // rows to it.
	    llt = findViewById(R.id.check_ll);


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
     * Back closes the screen through a_close; false is returned for every key, Back included, so
     * the event is reported as not consumed.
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
     * Order matters: the handler field is assigned first, because the worker thread started at the
     * end reads it to deliver the reply.
     */
    private void web_implement_c() {
        MyLog.i(name, "进入方法");

        mHandler_web_api_c = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that comes after the screen was closed is dropped: its window is gone.
                if (isFinishing()) {
                    return;
                }
                // The worker thread below only ever sends what 0; any other value is ignored.
                switch (msg.what) {//判断标志位
                    case 0:
                        String result = (String) msg.obj;
                        // A null reply goes to the else branch, which reports a connection
                        // timeout.
                        if(result != null) {

                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                // 若返回的不是json，则直接为错误信息，直接弹框
                                bsedto = new BaseDto();
                                // 700 is simply a value other than 200, so the raw reply text
                                // falls through to the generic error dialog further down.
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            if (bsedto.Code == 200) {
                                try {

                                    // Data is re-serialised to a JSON string so that org.json can
                                    // walk it as a JSONArray.
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    // Data shorter than 10 characters, such as "[]", is skipped
                                    // without rows or a dialog.
                                    if(jsondata!=null&&jsondata!="null"&&jsondata.length()>=10){
                                        /* 解析JSON */
                                        JSONArray jsonArray = new JSONArray(jsondata);
                                        int max_ja = jsonArray.length();

                                        // An empty array leaves both the rows and the total line
                                        // untouched.
                                        if(max_ja > 0){
                                            //时间转换
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            JSONObject jsonObject;
                                            // Each element is {timestamp text, original array
                                            // index as text}, so sorting can reorder entries
                                            // without moving the JSON objects.
                                            ArrayList<String[]> List_sort = new ArrayList<String[]>();
                                            for (int i = 0; i < max_ja; i++) {
                                                jsonObject = jsonArray.getJSONObject(i);

                                                String updatetime = jsonObject.optString("ffmonth").replace("T"," ");
                                                try {
                                                    // An entry whose time fails to parse is left out of
                                                    // the list and raises its own dialog, so several bad
                                                    // entries give several dialogs while the rest are
                                                    // still shown.
                                                    sdf.parse(updatetime);
                                                    String nb_time = String.valueOf(i);
                                                    String[] ns = new String[]{updatetime, nb_time};
                                                    List_sort.add(ns);
                                                } catch (ParseException e2) {
                                                    new AlertDialog.Builder(Activity_lookup_Salary.this)
                                                            .setTitle("时间转换失败")
                                                            .setMessage(e2.getMessage())
                                                            .setPositiveButton("确定", null).show();
                                                }

                                            }

                                            //时间降序
                                            Collections.sort(List_sort, new Comparator<String[]>() {
                                                @Override
                                                public int compare(String[] o1, String[] o2) {
                                                    // Compares text, not dates. For zero-padded values
                                                    // in the yyyy-MM-dd HH:mm:ss form, text order equals
                                                    // time order, so putting o2 before o1 yields newest
                                                    // first.
                                                    return o2[0].compareTo(o1[0]);
                                                }
                                            });

                                            //解析
                                            for (int i = 0; i < List_sort.size(); i++) {
                                                // Maps the sorted position back to the original JSON
                                                // entry through the stored index.
                                                jsonObject = jsonArray.getJSONObject(Integer.parseInt(List_sort.get(i)[1]));
                                                String indate = jsonObject.optString("ffmonth").replace("T"," ");

                                                LayoutInflater inflater = getLayoutInflater();
                                                // Inflated without a parent, so the row is attached
                                                // only by llt.addView below.
                                                View vw = inflater.inflate(R.layout.activity_check_salary, null);
                                                // The amounts below drop a trailing ".0", so
                                                // "1500.0" shows as "1500" while "1500.25" is kept.
                                                // The row number is the 1-based position after
                                                // sorting, so row 1 is the newest.
                                                ConstraintLayout cl=vw.findViewById(R.id.modular_modular);
                                                ((TextView)vw.findViewById(R.id.textView_modular_1)).setText("发放养老金 : " + jsonObject.optString("wages").replaceAll("\\.0$","") + " 元");
                                                ((TextView)vw.findViewById(R.id.textView_modular_2)).setText("养老金补贴 : " + jsonObject.optString("btwages").replaceAll("\\.0$","") + " 元");
                                                ((TextView)vw.findViewById(R.id.textView_modular_time)).setText("时间 : " + indate);
                                                ((TextView)vw.findViewById(R.id.textView_modular_n)).setText( (i+1) + "");

                                                // cl is the layout's root (modular_modular), so it has
                                                // no parent yet; each response appends to whatever
                                                // rows check_ll already holds.
                                                llt.addView(cl);


                                            }

                                            ((TextView)findViewById(R.id.textView_max)).setText("总计 : " + List_sort.size() + " 条记录" );

                                        }

                                    }
                                } catch (JSONException e) {
                                    // Raised when the array text cannot be parsed or an element is
                                    // not an object. The exception text goes only to the log; the
                                    // dialog shows bsedto.Msg.
                                    MyLog.i(name, name+"失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_lookup_Salary.this)
                                            .setTitle(name+"失败,解析JSON失败")
                                            .setMessage(bsedto.Msg)
                                            .setPositiveButton("确定", null).show();
                                }

                            } else {
                                // Covers every Code other than 200, including the 700 built above
                                // for non-JSON replies; the dialog shows Msg with no title.
                                MyLog.i(name, name+"失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_lookup_Salary.this)
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null).show();
                            }
                        }else{
                            //result为空说明连接失败
                            MyLog.i("连接超时", "连接超时.");
                            // HttpRequest returning null is the only case reported as a timeout.
                            new AlertDialog.Builder(Activity_lookup_Salary.this)
                                    .setTitle(name+"失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }
        };

        // Builds the request payload with "select_salary" and the account name, adding pid from
        // Activity_Main.MG.user_ID_2.
        xml_utils xml_u = new xml_utils( "select_salary",Activity_Main.MG.get_ACCOUNT_name());
        xml_u.no_add("pid", Activity_Main.MG.user_ID_2);
        param_c.put("action", "interface");
        param_c.put("obname", "invoke");
        // The xml_utils output travels as the value of the "jsondata" parameter.
        param_c.put("jsondata", xml_u.get_String());
        MyLog.i("web新接口json", param_c.toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The base address is read again on every request, so a change to it takes effect
                // on the next one.
                String web_path = Activity_Main.MG.get_type_two_Service_port()  + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);
                // A blocking call; it runs off the main thread because Android forbids network
                // access on the main thread.
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                // Hands the result, null included, to the main-thread handler, which was assigned
                // before this thread started.
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();

    }

}
