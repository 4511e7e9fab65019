/*
 * Fetches and lists check records, requested with a string built by xml_utils from values read
 * from Activity_Main.MG. onCreate sets the title and the back button, then calls web_implement_c.
 * That method fills param_c, posts it from a worker thread and passes the reply to a Handler bound
 * to the main thread. The Handler unwraps the BaseDto envelope, keys each record by its indate
 * time and orders the pairs with Method_General.bubble_sort. It then maps the numeric method and
 * type codes to labels, inflates one numbered row per record into llt and writes the count. A null
 * reply, a non-200 code, bad JSON or an unparseable time each end in a dialog.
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
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_lookup_check extends Activity {

    /**
     * Used as the screen title, as the log tag and as the prefix of most dialog titles.
     */
    public String name="核查记录查询";
    /**
     * Receives one inflated activity_check_record row per record; rows are only appended here.
     */
    LinearLayout llt;
    ConstraintLayout modular_find_bottom;
    //网络新接口
    public Handler mHandler_web_api_c;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity_lookup_bill uses the same screen layout, but each screen inflates a different
        // row template.
        setContentView(R.layout.activity_check);
        //标题设置
        TextView textView_check_s= findViewById(R.id.textView_check_s);
        textView_check_s.setText(name);
        //选择返回
        ImageButton ib_return = findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_close();
            }
        });

        modular_find_bottom = findViewById(R.id.modular_find_bottom);
        llt = findViewById(R.id.check_ll);
        //初始化方法
        web_implement_c();
    }

    //关闭当前activity
    public void a_close(){
        // Both the return button and the back key end here; once finish() is called, the Handler's
        // isFinishing check drops a late reply.
        Activity_lookup_check.this.finish();
    }
    //返回键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();
        }
        // Returning false leaves every key unconsumed, so the default key handling still runs
        // after finish().
        return false;
    }

    /**
     * A field so that the worker thread's Runnable can read it; the TreeMap iterates its keys in
     * sorted order: action, jsondata, obname.
     */
    SortedMap<String, String> param_c=new TreeMap<String, String>();
    private void web_implement_c(){
        MyLog.i(name,"进入方法");
        // With no Looper given, the Handler binds to the thread running onCreate, which is the
        // main thread, so handleMessage may update views.
        mHandler_web_api_c= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that comes after the screen was closed is dropped: its window is gone.
                if(isFinishing()){
                    return;
                }
                switch (msg.what){
                    case 0:
                        String result = (String) msg.obj;
                        if(result!=null) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            // An unreadable reply becomes code 700 with the raw text as Msg, so it
                            // falls into the non-200 branch and its text is shown.
                            if(bsedto==null){
                                bsedto=new BaseDto();
                                bsedto.Code=700;
                                bsedto.Msg=result;
                            }
                            //判断是否请求成功
                            if(bsedto.Code==200){
                                //返回正常，处理数据
                                try {
                                    // Data is re-serialized so that org.json can parse it as an
                                    // array; if the text is not an array, the constructor throws
                                    // and the catch below shows a dialog.
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    //数据不为null，且字符不少于10
                                    if(jsondata!=null&&jsondata!="null"&&jsondata.length()>=10){
                                        JSONArray jsonArray=new JSONArray(jsondata);
                                        //一共有多少条
                                        int max_ja=jsonArray.length();
                                        if(max_ja>0){
                                            //时间转换(用于根据时间排序)
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            //判断时间最近
                                            ArrayList<long[]> List_sort=new ArrayList<>();
                                            //遍历
                                            for(int i=0;i<max_ja;i++) {
                                                JSONObject jsonObject =jsonArray.getJSONObject(i);
                                                //获取字段内容
                                                {//时间获取排序
                                                    // Records here are timed by indate rather than
                                                    // updatetime; the "T" between date and time is
                                                    // replaced so the text fits the pattern of sdf.
                                                    String updatetime= jsonObject.optString("indate").replace("T", " ");
                                                    try {
                                                        Date start = sdf.parse(updatetime);//String 转换date
                                                        //存入集合
                                                        long[] n_l={start.getTime(),i};

                                                        // The pair holds the time in milliseconds and the
                                                        // record's index, so the record can be fetched from
                                                        // jsonArray after sorting.
                                                        List_sort.add(n_l);
                                                    } catch (ParseException e) {
                                                        // One dialog for each record whose time fails to
                                                        // parse; that record gets no pair and so is neither
                                                        // shown nor counted.
                                                        new AlertDialog.Builder(Activity_lookup_check.this)
                                                                .setTitle("时间转换失败")
                                                                .setMessage(e.getMessage())
                                                                .setPositiveButton("确定", null).show();
                                                    }
                                                }
                                            }
                                            //按时间排序
                                            List_sort= Method_General.bubble_sort(List_sort);
                                            //顺序遍历
                                            for(int i=0;i<List_sort.size();i++) {
                                                // Rows follow the order that
                                                // Method_General.bubble_sort returns; the second
                                                // slot of each pair is the record's index in
                                                // jsonArray, cast back from long.
                                                JSONObject check =jsonArray.getJSONObject( (int)List_sort.get(i)[1]);
                                                //核查平台：1-本地核查；2-远程核查；3-移动平台；4-自动一体机；5-自动核查
                                                String checkway = check.optString("way").replace(".0","");
                                                // There is no default, so a code outside 1 to 5
                                                // keeps its raw text.
                                                switch(checkway){
                                                    case "1":
                                                        checkway="本地核查";
                                                        break;
                                                    case "2":
                                                        checkway="远程核查";
                                                        break;
                                                    case "3":
                                                        checkway="移动平台";
                                                        break;
                                                    case "4":
                                                        checkway="自动一体机";
                                                        break;
                                                    case "5":
                                                        checkway="自动核查";
                                                        break;
                                                }

                                                //核查方式：1-人像；2-指纹；3-强制通过
                                                String checkvoid = check.optString("checkvoid").replace(".0","");
                                                switch(checkvoid){
                                                    case "1":
                                                        checkvoid="人像";
                                                        break;
                                                    case "2":
                                                        checkvoid="指纹";
                                                        break;
                                                    case "3":
                                                        checkvoid="强制通过";
                                                        break;
                                                }

                                                //核查类型：1 – 正常核查；2 – 低定位核查；3 – 低阈值核查
                                                String checktype = check.optString("type").replace(".0","");
                                                switch(checktype){
                                                    case "1":
                                                        checktype="正常核查";
                                                        break;
                                                    case "2":
                                                        checktype="低定位核查";
                                                        break;
                                                    case "3":
                                                        checktype="低阈值核查";
                                                        break;
                                                }
                                                // optString returns a default instead of throwing
                                                // when a key is missing, so a record without remarks
                                                // still renders.
                                                String remarks = check.optString("remarks");
                                                // Each row is then numbered i+1, its 1-based
                                                // position in the sorted list, so the first row
                                                // reads "1".
                                                String indate = check.optString("indate").replace("T", " ");
                                                //获取布局加载器
                                                LayoutInflater inflater = getLayoutInflater();
                                                //加载摸板
                                                View vw=inflater.inflate(R.layout.activity_check_record,null);
                                                //模板组合体
                                                ConstraintLayout cl=vw.findViewById(R.id.modular_modular);
                                                //核查平台不显示
                                                checkway="";
                                                //替换内容
                                                ((TextView)vw.findViewById(R.id.textView_modular_1)).setText(checkway);
                                                ((TextView)vw.findViewById(R.id.textView_modular_2)).setText("核查方式 : "+checkvoid);
                                                ((TextView)vw.findViewById(R.id.textView_modular_3)).setText("核查类型 : "+checktype);
                                                ((TextView)vw.findViewById(R.id.textView_modular_4)).setText("核查备注 : "+remarks);
                                                ((TextView)vw.findViewById(R.id.textView_modular_time)).setText("时间 : "+indate);
                                                ((TextView)vw.findViewById(R.id.textView_modular_n)).setText(""+(i+1));
                                                //添加到容器
                                                llt.addView(cl);
                                            }
                                            ((TextView)Activity_lookup_check.this.findViewById(R.id.textView_max)).setText("总计 : "+List_sort.size()+" 条记录");
                                        }
                                    }
                                } catch (JSONException  e) {
                                    // The exception text goes only to the log; the dialog below
                                    // shows bsedto.Msg.
                                    MyLog.i(name,name+"失败,解析JSON失败,错误:"+e.getMessage());
                                    new AlertDialog.Builder(Activity_lookup_check.this).setTitle(name+"失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                                }

                            }else{
                                // Covers every code other than 200, including the fallback 700 for
                                // an unreadable reply; this dialog carries no title.
                                MyLog.i(name,name+"失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
                                new AlertDialog.Builder(Activity_lookup_check.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }
                        }else{
                            // HttpRequest returning null is treated as a connection timeout.
                            MyLog.i("连接超时","连接超时.");
                            new AlertDialog.Builder(Activity_lookup_check.this).setTitle(name+"失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        //创建xml
        xml_utils xml_u=new xml_utils("select_check_recrod",Activity_Main.MG.get_ACCOUNT_name());
        //添加
        xml_u.no_add("idcard",Activity_Main.MG.get_Login_name());
        //提交
        param_c.put("action","interface");
        // With action "interface" and obname "invoke", the request body is the string from xml_u,
        // not a bare ID as in the payment list.
        param_c.put("obname","invoke");
        param_c.put("jsondata",xml_u.get_String());
        MyLog.i("web新接口json",param_c.toString());
        // The HTTP call runs on a separate thread because Android does not allow network calls on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A leading slash is added before "api" here, so the value from
                // get_type_two_Service_port is joined with one.
                String web_path= Activity_Main.MG.get_type_two_Service_port()+"/api/Interfaces/Interface";

                MyLog.i("web新接口path",web_path);
                // The call returns the reply text; whatever it returns, including null, is passed
                // on unchanged.
                String result= WebServiceUtils.HttpRequest(web_path,param_c,"UTF-8","POST");
                Message msg =new Message();
                msg.what=0;
                msg.obj=result;
                // what=0 matches the only real case in handleMessage, and sendMessage delivers the
                // result on the main thread.
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }
}
