/*
 * Fetches and lists the payment records for the user ID read from Activity_Main.MG. onCreate sets
 * the title and the back button, then calls web_implement_c. That method fills param_c, posts it
 * from a worker thread and passes the reply string to a Handler bound to the main thread. The
 * Handler unwraps the BaseDto envelope, orders the records newest first by their update time,
 * inflates one row per record into llt and writes the row count. A null reply, a non-200 code, bad
 * JSON or an unparseable time each end in a dialog.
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

public class Activity_lookup_bill extends Activity{


    /**
     * Used as the screen title, as the log tag and as the prefix of dialog titles, so changing it
     * changes all three.
     */
    public String name="支付订单查询";
    /**
     * Receives one inflated row per record; rows are only appended here, never cleared.
     */
    LinearLayout llt;
    ConstraintLayout modular_find_bottom;
    //网络新接口
    public Handler mHandler_web_api_c;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity_lookup_check uses the same layout; only the title text and the rows differ.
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
        // isFinishing check drops any late reply.
        Activity_lookup_bill.this.finish();
    }
    //返回键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();
        }
        // Returning false for every key leaves the event unconsumed, so the default key handling
        // still runs, including for back after finish().
        return false;
    }

    /**
     * A field rather than a local so that the worker thread's Runnable can read it; the TreeMap
     * keeps keys sorted, so it iterates action, jsondata, obname whatever the put order.
     */
    SortedMap<String, String> param_c=new TreeMap<String, String>();
    private void web_implement_c(){
        MyLog.i("查询支付订单","进入方法");
        // A Handler built without a Looper binds to the current thread's Looper; web_implement_c
        // runs from onCreate, so handleMessage runs on the main thread and may touch views.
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
                            // When the reply does not read as a BaseDto, code 700 with the raw
                            // reply as Msg sends it to the non-200 branch, so the server's own
                            // text is shown as the error.
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            if(bsedto==null){
                                bsedto=new BaseDto();
                                bsedto.Code=700;
                                bsedto.Msg=result;
                            }
                            //判断是否请求成功
                            if(bsedto.Code==200){
                                //返回正常，处理数据
                                try {
                                    // Data is turned back into JSON text so that org.json can read
                                    // it as an array; if it is not array text, the JSONArray
                                    // constructor throws and the catch below reports it.
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);
                                    //数据不为null，且字符不少于10
                                    if(jsondata!=null&&jsondata!="null"&&jsondata.length()>=10){
                                        JSONArray jsonArray=new JSONArray(jsondata);
                                        int max_ja=jsonArray.length();
                                        if(max_ja>0){
                                            //时间转换
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            //判断时间最近
                                            ArrayList<long[]> List_sort=new ArrayList<>();
                                            for(int i=0;i<max_ja;i++) {
                                                JSONObject jsonObject =jsonArray.getJSONObject(i);
                                                {//时间获取排序
                                                    // A value of the form "yyyy-MM-ddTHH:mm:ss" becomes
                                                    // "yyyy-MM-dd HH:mm:ss", which matches the pattern
                                                    // of sdf.
                                                    String updatetime= jsonObject.optString("updatetime").replace("T", " ");
                                                    try {
                                                        Date start = sdf.parse(updatetime);//String 转换date
                                                        //存入集合
                                                        long[] n_l={start.getTime(),i};

                                                        // Each pair keeps the time in milliseconds and the
                                                        // record's index in jsonArray, so the record can be
                                                        // found again after the pairs are sorted.
                                                        List_sort.add(n_l);
                                                    } catch (ParseException e) {
                                                        // A record whose time fails to parse gets its own
                                                        // dialog and no pair, so it is neither shown nor
                                                        // counted.
                                                        new AlertDialog.Builder(Activity_lookup_bill.this)
                                                                .setTitle("时间转换失败")
                                                                .setMessage(e.getMessage())
                                                                .setPositiveButton("确定", null).show();
                                                    }
                                                }
                                            }
                                            //按时间倒排序
                                            Collections.sort(List_sort, new Comparator<long[]>() {
                                                @Override
                                                public int compare(long[] o1, long[] o2) {
                                                    // Newest first: for times 100, 300 and 200 at
                                                    // indices 0, 1 and 2, the sorted pairs are [300,1],
                                                    // [200,2], [100,0], so rows render from records 1, 2
                                                    // and 0.
                                                    return Long.compare(o2[0], o1[0]);
                                                }
                                            });

                                            //顺序遍历
                                            for(int i=0;i<List_sort.size();i++) {
                                                JSONObject zfdd =jsonArray.getJSONObject( (int)List_sort.get(i)[1]);
                                                String pname = zfdd.optString("pname");
                                                String totalamount = zfdd.optString("totalamount");
                                                // pname and totalamount are shown as received; a
                                                // totalamount of "12.5" is displayed as "- 12.5元".
                                                String updatetime = zfdd.optString("updatetime").replace("T", " ");
                                                //获取布局加载器
                                                LayoutInflater inflater = getLayoutInflater();
                                                //加载摸板
                                                View vw=inflater.inflate(R.layout.activity_check_modular_pay,null);
                                                //模板组合体
                                                ConstraintLayout cl=vw.findViewById(R.id.modular_pay);
                                                //替换内容
                                                ((TextView)vw.findViewById(R.id.textView_modular_pay_pname)).setText(pname);
                                                ((TextView)vw.findViewById(R.id.textView_modular_pay_totalamount)).setText("- "+totalamount+"元");
                                                ((TextView)vw.findViewById(R.id.textView_modular_pay_updatetime)).setText(updatetime);
                                                //添加到容器
                                                llt.addView(cl);
                                            }
                                            ((TextView)Activity_lookup_bill.this.findViewById(R.id.textView_max)).setText("总计 : "+List_sort.size()+" 条记录");
                                        }
                                    }
                                } catch (JSONException  e) {
                                    // The exception text goes only to the log; the dialog shows
                                    // bsedto.Msg instead.
                                    MyLog.i(name,name+"失败,解析JSON失败,错误:"+e.getMessage());
                                    new android.app.AlertDialog.Builder(Activity_lookup_bill.this).setTitle(name+"失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                                }
                            }else{
                                // Covers every code other than 200, including the 700 set above
                                // for an unreadable reply.
                                MyLog.i(name,name+"失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
                                new android.app.AlertDialog.Builder(Activity_lookup_bill.this).setTitle(name+"失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }
                        }else{
                            // A null result from HttpRequest is reported as a connection timeout.
                            MyLog.i("连接超时","连接超时.");
                            new android.app.AlertDialog.Builder(Activity_lookup_bill.this).setTitle(name+"失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }

                        break;
                    default:
                        break;
                }
            }
        };


        param_c.put("action","select");
        param_c.put("obname","persontrades");
        // Concatenating with "" stores the ID as a string.
        param_c.put("jsondata",Activity_Main.MG.get_user_ID()+"");

        MyLog.i("web新接口json",param_c.toString());

        // The HTTP call runs on its own thread because Android does not allow network calls on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The path is appended to IP_first_cloud with no separator added between them.
                String web_path= Activity_Main.MG.IP_first_cloud +"api/AppLogin/AppInvoke";

                MyLog.i("web新接口path",web_path);
                String result= WebServiceUtils.HttpRequest(web_path,param_c,"UTF-8","POST");
                Message msg =new Message();
                // what=0 selects the only real case in handleMessage; sendMessage queues the
                // result onto the main thread's Handler.
                msg.what=0;
                msg.obj=result;
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }
}
