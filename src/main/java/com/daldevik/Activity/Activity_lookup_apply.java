/*
 * Shows the signed-in user's application records and their attached images. On creation it posts
 * an XML request to a server interface on a worker thread. A Handler on the UI thread parses the
 * BaseDto reply, orders the records by their "indate" time and adds one inflated card per record
 * to llt. Each card gets an img_t, which fetches that record's thumbnails the same way and adds
 * them as small image views; tapping one requests the full image and shows it in a dialog. The
 * record request and every image request share one progressHUD: each call shows it and its reply
 * dismisses it.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;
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
import org.kobjects.base64.Base64;

/**
 * @function 申请记录查询
 */
public class Activity_lookup_apply extends Activity {
    /**
     * Used as the title text, as the log tag and as the prefix of dialog titles.
     */
    public String name = "申请记录查询";//活动name
    /**
     * Shared with every img_t, so with several cards the spinner is shown and dismissed once per
     * image request as well as once for the record request.
     */
    lw_ZProgressHUD progressHUD;//风火轮
    /**
     * Built in web_implement_c before the worker thread starts, so the thread always finds it set
     * when it posts the reply.
     */
    public Handler mHandler_web_api_c;//web请求
    /**
     * A TreeMap keeps the request keys in sorted order; web_implement_c fills it before starting
     * the thread that sends it.
     */
    SortedMap<String, String> param_c = new TreeMap<>();//web请求参数
    ConstraintLayout modular_find_bottom;//模块样本
    /**
     * Container that each record's card is appended to, in sorted order.
     */
    LinearLayout llt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        // Must be obtained before web_implement_c runs, since that method shows the spinner
        // straight away.
        progressHUD = lw_ZProgressHUD.getInstance(this);
        ((TextView) findViewById(R.id.textView_check_s)).setText(name);

        // The return button and the back key both end the screen through a_close.
        ImageButton ib_return = findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_close();
            }
        });

        // Both views are looked up before the request starts, so they are ready when the reply
        // handler adds cards.
        modular_find_bottom = findViewById(R.id.modular_find_bottom);
        llt = findViewById(R.id.check_ll);

        //加载web
        web_implement_c();
    }

    /**
     * @function 关闭页面
     */
    public void a_close() {
        finish();
    }

    /**
     * Back finishes the screen; the method returns false for every key and never calls the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下退出键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();//关闭页面
        }
        return false;
    }

    /**
     * @function 查询申请记录
     */
    private void web_implement_c() {
        // The spinner stays up until the reply handler calls dismissWithSuccess for case 0.
        progressHUD.setMessage("正在查询");
        progressHUD.show();
        MyLog.i(name,"进入方法");
        //region web请求
        mHandler_web_api_c = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that comes after the screen was closed is dropped: its window is gone.
                if (isFinishing()) {
                    return;
                }
                // The worker thread only sends what = 0, so the switch has a single case.
                switch (msg.what) {
                    case 0:
                        progressHUD.dismissWithSuccess("正在加载");

                        // A null result is what the else branch further down reports as a
                        // connection timeout.
                        String result = (String) msg.obj;//返回值
                        if (result != null) {
                            // If the reply cannot be read as a BaseDto, the raw text is wrapped
                            // with Code 700. Any code other than 200 takes the failure branch,
                            // which shows that raw text in a dialog.
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            //判断是否成功
                            if (bsedto.Code == 200) {
                                try {
                                    // Data is written back to JSON text so it can be read as a
                                    // JSONArray.
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);//更新集合
                                    // Text shorter than 10 characters, for example "[]" with 2
                                    // characters, is skipped. In that case no card is drawn and
                                    // the total label is not updated.
                                    if (jsondata != null && jsondata != "null" && jsondata.length() >= 10) {
                                        JSONArray jsonArray = new JSONArray(jsondata);//集合
                                        //region 先排好插入时间
                                        int max_ja = jsonArray.length();
                                        if (max_ja > 0) {
                                            // Each "indate" has its "T" replaced by a space before
                                            // parsing, so an ISO-style date-T-time value matches
                                            // this pattern.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // Each entry is {milliseconds, original index}. The
                                            // index survives sorting, so each sorted entry can be
                                            // mapped back to its JSON object.
                                            ArrayList<long[]> List_sort = new ArrayList<>();//时间记录数队列
                                            for (int i = 0; i < max_ja; i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                //region 日期成long类型
                                                String updatetime = jsonObject.optString("indate").replace("T", " ");
                                                try {
                                                    Date start = sdf.parse(updatetime);
                                                    //添加数组,索引和数据
                                                    List_sort.add(new long[]{start.getTime(), i});
                                                } catch (ParseException e) {
                                                    // A record whose date fails to parse gets its own
                                                    // dialog. It is also left out of List_sort, so it
                                                    // gets no card and is not counted in the total.
                                                    new AlertDialog.Builder(Activity_lookup_apply.this)
                                                            .setTitle("时间转换失败")
                                                            .setMessage(e.getMessage())
                                                            .setPositiveButton("确定", null).show();
                                                }
                                                //endregion
                                            }
                                            //region 冒泡排序
                                            List_sort = Method_General.bubble_sort(List_sort);
                                            for (int i = 0; i < List_sort.size(); i++) {
                                                // For example, if the sorted list is
                                                // [{t2,1},{t1,0}], the first card shows jsonArray[1]
                                                // and the second shows jsonArray[0].
                                                JSONObject jsonObject = jsonArray.getJSONObject((int) List_sort.get(i)[1]);

                                                //region 查询记录数据
                                                //申请状态 0,未通过。1,已通过。2,未审核。3,待定
                                                String state = jsonObject.optString("state").replace(".0", "");
                                                switch (state) {
                                                    case "0":
                                                        state = "未通过";
                                                        break;
                                                    case "1":
                                                        state = "已通过";
                                                        break;
                                                    case "2":
                                                        state = "未审核";
                                                        break;
                                                    case "3":
                                                        state = "待定";
                                                        break;
                                                }
                                                //申请理由
                                                String remarks = jsonObject.optString("remarks");
                                                //时间
                                                String indate = jsonObject.optString("indate").replace("T", " ");
                                                //原因
                                                String nopauseremarks = jsonObject.optString("nopauseremarks");
                                                // A non-empty reason is appended after the state
                                                // label; otherwise nothing is appended.
                                                if (nopauseremarks.length() > 0) {
                                                    nopauseremarks = " 原因 : " + nopauseremarks;
                                                } else {
                                                    nopauseremarks = "";
                                                }
                                                //endregion

                                                //region 模块
                                                LayoutInflater inflater = getLayoutInflater(); //调用Activity的getLayoutInflater
                                                // The layout is inflated with no parent, and only cl
                                                // from it is added to llt.
                                                View vw = inflater.inflate(R.layout.activity_check_apply, null);
                                                ConstraintLayout cl = vw.findViewById(R.id.modular_modular);//模块
                                                TextView div_name = vw.findViewById(R.id.textView_modular_1);
                                                div_name.setText("申请类型 : " + jsonObject.optString("typename"));//申请类型
                                                div_name = vw.findViewById(R.id.textView_modular_2);
                                                div_name.setText("申请理由 : " + jsonObject.optString("remarks"));//申请理由
                                                div_name = vw.findViewById(R.id.textView_modular_3);
                                                div_name.setText("审核状态 : " + state + nopauseremarks);//审核状态
                                                div_name = vw.findViewById(R.id.textView_modular_4);
                                                div_name.setText("审核日期 : " + jsonObject.optString("reviewdate").replace("T", " "));//审核时间
                                                div_name = vw.findViewById(R.id.textView_modular_time);
                                                div_name.setText("时间 : " + indate);//时间
                                                div_name = vw.findViewById(R.id.textView_modular_n);
                                                // The sequence number is the sorted position plus
                                                // one, so the first card shows 1.
                                                div_name.setText((i + 1) + "");//序号

                                                //附件展示
                                                LinearLayout LinearLayout_img = vw.findViewById(R.id.LinearLayout_img);
                                                // Each card has its own img_t, with its own handler
                                                // and parameters, so the cards' thumbnail requests
                                                // run independently. An empty filedata asks for
                                                // thumbnails.
                                                img_t img_t_l = new img_t(LinearLayout_img, jsonObject.optString("thumbnailpath"));
                                                img_t_l.web_implement_c_img("");//加载web

                                                //添加模块到页面主视图
                                                llt.addView(cl);
                                                //endregion

                                            }
                                            //显示查询条数
                                            TextView textView_max = findViewById(R.id.textView_max);
                                            // The count is the number of records with a parseable
                                            // date, not jsonArray.length(). For example, 5 records
                                            // with one bad date give 4.
                                            textView_max.setText("总计 : " + List_sort.size() + " 条记录");
                                            //endregion
                                        }
                                        //endregion

                                    }
                                } catch (JSONException e) {
                                    // The dialog shows bsedto.Msg rather than the exception text;
                                    // the exception text only reaches the log.
                                    MyLog.i(name, name + "失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_lookup_apply.this)
                                            .setTitle(name + "失败,解析JSON失败")
                                            .setMessage(bsedto.Msg)
                                            .setPositiveButton("确定", null).show();
                                }
                            } else {
                                //操作失败
                                MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                // Reached for any code other than 200, including the 700 used for
                                // replies that could not be parsed.
                                new AlertDialog.Builder(Activity_lookup_apply.this)
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null).show();
                            }
                        } else {
                            //连接超时
                            MyLog.i("连接超时", "连接超时.");
                            // A null result from HttpRequest is reported as a timeout.
                            new AlertDialog.Builder(Activity_lookup_apply.this)
                                    .setTitle(name + "失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }
        };
        // The payload names the action select_application_record and the account, and carries the
        // login name as the uid child.
        xml_utils xml_u = new xml_utils("select_application_record", Activity_Main.MG.get_ACCOUNT_name());//xml工具
        xml_u.no_add("uid", Activity_Main.MG.get_Login_name());//uid
        // The "action" value is required by the interface, according to the comment on this line.
        param_c.put("action", "interface");//api切记这里必须传递interface
        param_c.put("obname", "invoke");
        param_c.put("jsondata", xml_u.get_String());//data的属性，然后把data的值转一下
        MyLog.i("web新接口json", param_c.toString());//测试json
        //请求线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                //region web路径
                String web_path = Activity_Main.MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);
                //endregion

                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");//web请求
                Message msg = new Message();
                // Zero is the only value the handler acts on.
                msg.what = 0;
                msg.obj = result;
                // If the Activity has finished before the reply arrives, the handler drops it.
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
        //endregion
    }


    /*================================================================================================
     * 自定义类
     ==============================================================================================*/
    /**
     * @function 图片
     */
    class img_t {
        /**
         * Row that receives this record's thumbnails; its height also sets the size of each
         * thumbnail.
         */
        public LinearLayout ll;
        /**
         * The record's "thumbnailpath". For a full image, "\src" is appended to it.
         */
        String filepath;
        /**
         * Reassigned on each call. The worker thread reads the field when it sends, so a reply may
         * reach a newer handler. Each handler branches only on msg.what, so either one handles a
         * given reply the same way.
         */
        public Handler mHandler_web_api_c_img;//web请求
        /**
         * Reused across calls; each call overwrites the same three keys before starting its
         * thread.
         */
        SortedMap<String, String> param_c_img = new TreeMap<>();//web请求参数

        /**
         * @param l:        图片布局
         * @param filepath: 缩略地址
         * @function 赋值
         */
        public img_t(LinearLayout l, String filepath) {
            ll = l;
            this.filepath = filepath;
        }

        /**
         * @param filedata: 为空时加载缩略图,否则加载原图
         * @function 加载图片
         */
        private void web_implement_c_img(final String filedata) {
            MyLog.i(name,"进入方法");
            // This uses the Activity's shared spinner, so a thumbnail or full-image request shows
            // it again even after the record list has loaded.
            progressHUD.setMessage("正在加载");
            progressHUD.show();

            //region web请求
            mHandler_web_api_c_img = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A reply that comes after the screen was closed is dropped: its window is gone.
                    if (isFinishing()) {
                        return;
                    }
                    String result = (String) msg.obj;//返回值
                    // The spinner is dismissed before the result is checked, so it also closes on
                    // a timeout.
                    progressHUD.dismissWithSuccess("加载完成");

                    if (result != null) {
                        BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                        if (bsedto == null) {
                            bsedto = new BaseDto();
                            bsedto.Code = 700;
                            bsedto.Msg = result;
                        }

                        //判断是否成功
                        if (bsedto.Code == 200) {
                            // The worker thread sets what from filedata: 0 adds thumbnails to the
                            // row, 1 opens one full image.
                            switch (msg.what) {
                                case 0:
                                    try {
                                        // Data holds Base64 text. Once decoded, it is a byte
                                        // package that holds one or more images.
                                        String jieguo = bsedto.Data.toString();
                                        //解码web返回的Base64数据
                                        byte[] bytes = Base64.decode(jieguo);
                                        //分包组包，转换成 Bitmap
                                        ArrayList<byte[]> list = new ArrayList<byte[]>();
                                        // Each byte array that SplitDataPackage returns becomes
                                        // one thumbnail, in the order returned.
                                        list = ImageUtils.SplitDataPackage(bytes);
                                        ArrayList<imagebean> data = new ArrayList<imagebean>();
                                        for (int i = 0; i < list.size(); i++) {
                                            imagebean image = new imagebean();
                                            image.setBitmapbyte(list.get(i));
                                            data.add(image);
                                            // BitmapFactory returns null for bytes it cannot
                                            // decode; the view is still added, with no image.
                                            Bitmap bmp = BitmapFactory.decodeByteArray(image.getBitmapbyte(), 0, image.getBitmapbyte().length);
                                            ImageView imageView = new ImageView(Activity_lookup_apply.this);

                                            // Each thumbnail is a square whose side is ll's height
                                            // at the moment the reply is handled.
                                            RelativeLayout.LayoutParams btParams = new RelativeLayout.LayoutParams(
                                                    ll.getHeight(),
                                                    ll.getHeight());
                                            imageView.setLayoutParams(btParams);
                                            imageView.setImageBitmap(bmp);
                                            // The tag is the thumbnail's index. On a tap it is
                                            // sent as filedata, for example "2" for the third
                                            // image, and its non-zero length selects the
                                            // full-image path.
                                            imageView.setTag(i);
                                            imageView.setPadding(5, 5, 5, 5);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    //打开大图
                                                    web_implement_c_img(v.getTag().toString());
                                                }
                                            });
                                            // Thumbnails from one reply are added to the row after
                                            // any already there.
                                            ll.addView(imageView);
                                        }
                                    } catch (Exception e) {
                                        MyLog.i(name, name + "失败,解码图片失败,错误:" + e.getMessage());
                                        new AlertDialog.Builder(Activity_lookup_apply.this)
                                                .setTitle(name + "失败,解码图片失败")
                                                .setMessage(bsedto.Msg)
                                                .setPositiveButton("确定", null).show();
                                    }
                                    break;
                                case 1:
                                    try {
                                        String jieguo = bsedto.Data.toString();
                                        //解码web返回的Base64数据
                                        byte[] bytes = Base64.decode(jieguo);
                                        // Goes through getBitmapFromByte, which returns null
                                        // instead of decoding a null array.
                                        Bitmap bmp = getBitmapFromByte(bytes);
                                        ImageView imageView = new ImageView(Activity_lookup_apply.this);
                                        imageView.setImageBitmap(bmp);
                                        // The full image is shown only in a dialog; the row is
                                        // left unchanged.
                                        open_img(imageView);
                                    } catch (Exception e) {
                                        MyLog.i(name, name + "失败,解码图片失败,错误:" + e.getMessage());
                                        new AlertDialog.Builder(Activity_lookup_apply.this)
                                                .setTitle(name + "失败,解码图片失败")
                                                .setMessage(bsedto.Msg)
                                                .setPositiveButton("确定", null).show();
                                    }
                                    break;
                            }
                        } else {
                            //操作失败
                            MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                        }
                    } else {
                        //连接超时
                        MyLog.i("连接超时", "连接超时.");
                        // As in the record request, a null result is reported as a timeout. A
                        // non-200 code, by contrast, is only logged in this handler.
                        new AlertDialog.Builder(Activity_lookup_apply.this)
                                .setTitle(name + "失败")
                                .setMessage("连接超时,稍后再试")
                                .setPositiveButton("确定", null).show();
                    }
                }
            };
            // Requests the downimage action; the filename, modular, filesrcdata and fileuser
            // fields are always sent empty.
            xml_utils xml_u = new xml_utils("downimage", Activity_Main.MG.get_ACCOUNT_name());//xml工具
            xml_u.no_add("filename", "");//普通标签
            xml_u.no_add("modular", "");//普通标签
            xml_u.no_add("filesrcdata", "");//普通标签
            xml_u.no_add("fileuser", "");//普通标签
            //region 路径组合
            xml_u.no_add("filepath", filepath + (filedata.length() > 0 ? "\\src" : ""));//普通标签
            //endregion
            xml_u.no_add("filedata", filedata);//普通标签
            // These are the same keys and values as the record request, apart from the jsondata
            // payload.
            param_c_img.put("action", "interface");//api切记这里必须传递interface
            param_c_img.put("obname", "invoke");
            param_c_img.put("jsondata", xml_u.get_String());//data的属性，然后把data的值转一下
            MyLog.i("web新接口json", param_c_img.toString());//测试json
            //请求线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //region web路径
                    String web_path = Activity_Main.MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                    MyLog.i("web新接口path", web_path);
                    //endregion

                    String result = WebServiceUtils.HttpRequest(web_path, param_c_img, "UTF-8", "POST");//web请求
                    Message msg = new Message();
                    // The same filedata test that chose the path also chooses the handler branch,
                    // so request and reply agree.
                    msg.what = filedata.length() > 0 ? 1 : 0;//1,原图;0,缩略图
                    msg.obj = result;
                    mHandler_web_api_c_img.sendMessage(msg);
                }
            }).start();
            //endregion
        }

        /**
         * @param imageView:加载图层
         * @function 打开查看图片
         */
        public void open_img(ImageView imageView) {
            // The view passed in, holding the full image, becomes the whole dialog body. The
            // dialog only has an OK button with no action.
            final AlertDialog alertDialog = new AlertDialog.Builder(Activity_lookup_apply.this)
                    .setTitle("图片查看")
                    .setView(imageView)
                    .setPositiveButton("确定", null)
                    .create();
            alertDialog.show();
        }

        /**
         * Returns null for null input; otherwise returns whatever BitmapFactory decodes, which may
         * also be null.
         */
        public Bitmap getBitmapFromByte(byte[] bytes) {
            if (bytes != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                return null;
            }
        }
    }

    /**
     * Holds one image's raw bytes; the thumbnail branch creates one per split package.
     */
    class imagebean {
        private byte[] bitmapbyte;

        public byte[] getBitmapbyte() {
            return bitmapbyte;
        }

        public void setBitmapbyte(byte[] bitmapbyte) {
            this.bitmapbyte = bitmapbyte;
        }
    }

    /**
     * @param v:     模块
     * @param left:  左边距
     * @param top:   上边距
     * @param right： 右边距
     * @param bottom 下边距
     * @function 动态修改模块间距
     */
    public static void setMargins(View v, int left, int top, int right, int bottom) {

        // Views whose layout params do not support margins are left unchanged. requestLayout makes
        // the new margins take effect.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }
}
