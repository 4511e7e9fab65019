/*
 * Lets the user file an application for the current login: pick a type, attach up to nine images
 * taken by camera or chosen from the album, and submit them with a reason. onCreate wires the
 * buttons and starts a record query. If a pending record exists, its handler stops the user with a
 * dialog; otherwise it loads the type list, whose dialog builds the image modules. Each module's
 * button stores its index in apply_n, and the cropped photo comes back through onActivityResult
 * into that module. Submitting uploads every image in one request, then sends the record with the
 * path the server returns. Each server call runs on a new thread and hands its reply to a Handler
 * created on the main thread.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.ActionSheetDialog;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.PhotoUtil;
import com.daldevik.rcsfrz.Utils.UriPathUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;
import com.daldevik.rcsfrz.xml_utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

import static com.daldevik.rcsfrz.Activity_Main.MG;
import static com.daldevik.rcsfrz.Activity_Main.main_Activity;

public class Activity_Apply  extends Activity{
    public String name = "个人申请";

    lw_ZProgressHUD progressHUD;//转视图
    /**
     * Recreated on each call of web_implement_c_sqjl before the worker thread starts, so the
     * worker always finds it set. Because it is created on the main thread, its handleMessage runs
     * there and may touch views.
     */
    public Handler mHandler_web_api_c_sqjl;//查询申请记录

    SortedMap<String,String> param_sqlx = new TreeMap<String,String>();//申请类型参数
    public Handler mHandler_web_api_sqlx;//申请类型
    /**
     * Index into type_name chosen in Choice_apply, -1 until then. web_implement_c and web_sqyy
     * read type_name and type_id at this index, so a submit relies on a type having been chosen
     * first.
     */
    int type_n = -1;
    String[] type_name = {"修改身份证号码","申请远程认证核查"};//申请类型
    int[] type_id = {1,2};//对应数据库编号(type_name与type_id相同位置元素对应)
    String[] type_remarks = {"",""};//对应数据库备注(type_name与type_remarks相同位置元素对应)

    //模块类集
    LinearLayout llt;
    /**
     * Each module's id equals its position here, because new_data passes the size before adding.
     * Nothing is ever removed, so a button tag read back as apply_n always indexes the right
     * module.
     */
    public ArrayList<apply_data_c> my_apply = new ArrayList<apply_data_c>();//模块总汇
    EditText ET;//申请原因
    int apply_n = -1;//判断选中拍照的模块
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and both buttons are set up before the record query starts at the end. That
        // query's reply leads to Choice_apply and new_data, which need llt and ET to exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        progressHUD = lw_ZProgressHUD.getInstance(this);//申明提示
        ((TextView)findViewById(R.id.textView_check_s)).setText(name);//设置表题

        //设置返回按钮
        ImageButton ib_return = findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a_close();
            }
        });
        llt = findViewById(R.id.check_ll);//获取布局装模块
        ET = findViewById(R.id.idcard_sqcl_explain);//获取申请视图输入

        //设置按钮添加模块
        findViewById(R.id.button_tjsqcl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ET.clearFocus();
                new_data("添加申请材料");//生成模块
            }
        });
        //设置提交申请
        findViewById(R.id.button_scsq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ET.clearFocus();//清除焦点
                // A submit needs a non-empty reason and a bitmap in every module. A single module
                // without an image stops it with a toast. Only then does web_implement_c upload
                // the images, and web_sqyy runs after that upload succeeds.
                if(ET.getText().length() >= 1){//判断申请原因是否为空
                    for (int n=0;n<my_apply.size();n++){//判断申请材料是否有空
                        if(my_apply.get(n).bmp == null){
                            Toast.makeText(main_Activity,"有申请材料为空,请添加申请材料!!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    web_implement_c();//申请材料
                    Toast.makeText(main_Activity,"上传申请中请稍后...", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(main_Activity,"申请原因为空,请输入申请原因!!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        web_implement_c_sqjl();//查询申请状态
    }

    //关闭退出
    public void a_close()
    {
        // Clears each module's bitmap and its ImageView so no module still refers to an image when
        // the activity finishes.
        for (int n =0;n<my_apply.size();n++){//消除释放图片
            my_apply.get(n).bmp = null;
            my_apply.get(n).img_v.setImageBitmap(null);
        }
        finish();
    }

    //接收手机点击键是否退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            a_close();
        }
        // Returns false for every key, including back, so the event is not reported as handled
        // here.
        return false;//默认返回 false
    }
    /**
     * First server step: asks for this user's application records. Code 201 goes straight to the
     * type query. Code 200 is scanned for a record in state 2, which is the state web_sqyy writes.
     * Any other code, or a null reply, ends in an error dialog, leaving the screen without
     * modules.
     */
    private void web_implement_c_sqjl() {
        progressHUD.setMessage("正在查询");
        progressHUD.show();//转圈图标
        MyLog.i(name, "进入方法");
        // The handler is assigned before the thread starts, so sendMessage from the worker cannot
        // find the field unset.
        mHandler_web_api_c_sqjl = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        progressHUD.dismissWithSuccess("正在加载");//停止转圈
                        String result = (String) msg.obj;
                        if (null != result) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);//数据转换
                            // A reply that does not parse into BaseDto becomes Code 700 carrying
                            // the raw text, so it falls into the generic error branch and the text
                            // is shown to the user.
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;//设置为700，走默认错误处理
                                bsedto.Msg = result;//外网字符串没有转对象
                            }
                            // 201 and 200 are the only codes that can continue to the type query.
                            // Every other code shows Msg and stops there.
                            if(bsedto.Code == 201){
                                web_sqlx();//查询申请类型
                            }
                            else if (bsedto.Code == 200) {
                                boolean sqlx_ok = true;
                                try {
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);//取 Data 数
                                    // Data that is null, the literal "null", or shorter than 10
                                    // characters is treated as having no records, and the type
                                    // choice is loaded as for Code 201.
                                    if(jsondata != null && jsondata != "null" && jsondata.length() >= 10)//判断数据正确性
                                    {
                                        JSONArray jsonArray = new JSONArray(jsondata);//将数据转 JSON 类
                                        JSONObject jsonObject;
                                        int max_ja = jsonArray.length();
                                        if (max_ja > 0) {
                                            for (int n = 0; n < jsonArray.length(); n++) {
                                                jsonObject = jsonArray.getJSONObject(n);//取第n个JSON的值
                                                // Numbers may come back as decimals, so a state of
                                                // "2.0" becomes "2" before the switch.
                                                String state = jsonObject.optString("state").replace(".0","");
                                                switch(state){
                                                    case "0":

                                                        break;
                                                    case "1":

                                                        break;
                                                    // A pending record blocks a new application. The
                                                    // dialog cannot be cancelled, and its only button
                                                    // closes the activity.
                                                    case "2":	//待审核
                                                        AlertDialog alertDialog = new AlertDialog.Builder(Activity_Apply.this)
                                                                .setTitle(R.string.app_name)
                                                                .setCancelable(false)
                                                                .setMessage("您有未审核的申请\n请等待审核后再提交新的申请")
                                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        a_close();
                                                                    }
                                                                }).create();
                                                        // Consuming BACK and MENU keeps those keys from
                                                        // dismissing the dialog, so its button is the only
                                                        // way out.
                                                        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                            @Override
                                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                                                                    return true;
                                                                }
                                                                return false;//默认返回 false
                                                            }
                                                        });
                                                        alertDialog.show();
                                                        // Returning here skips web_sqlx, so no type dialog
                                                        // or modules appear while a record is pending.
                                                        return;
                                                    case "3":

                                                        break;
                                                    default:

                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    if(sqlx_ok){//正常
                                        web_sqlx();//查询申请类型
                                    }
                                } catch (JSONException e) {// 异常处理
                                    // A malformed Data array ends here, so the type query does not
                                    // run.
                                    MyLog.i(name, name + "失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_Apply.this).setTitle(name + "失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                                }
                            } else {
                                MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Apply.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Apply.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }

        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request is built on the worker thread. The record query is keyed by the
                // login name sent as uid.
                xml_utils xml_u = new xml_utils("select_application_record",MG.get_ACCOUNT_name());
                xml_u.no_add("uid",MG.get_Login_name());
                SortedMap<String,String> param_c = new TreeMap<String,String>();
                param_c.put("action","interface");
                param_c.put("obname","invoke");
                param_c.put("jsondata",xml_u.get_String());
                MyLog.i("web新接口json",param_c.toString());

                String web_path = MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);
                // A null result reaches the handler and is treated as a connection timeout.
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");// post请求

                // what is always 0, the only case the handler acts on.
                Message msg = new Message();// 消息处理
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_c_sqjl.sendMessage(msg);
            }
        }).start();
    }
    /**
     * Second server step: loads the application types and then opens Choice_apply. param_sqyy is
     * shared with web_sqyy, and both write the same three keys, so the later call overwrites the
     * earlier values.
     */
    private void web_sqlx() {
        MyLog.i(name, "进入方法");
        mHandler_web_api_sqlx = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        if (null != result) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);//数据转换
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;//设置为700，走默认错误处理
                                bsedto.Msg = result;//外网字符串没有转对象
                            }
                            if (bsedto.Code == 200) {
                                try {
                                    String jsondata = JsonUtils.ToJSon(bsedto.Data);//取 Data 数
                                    // If the type list is empty or too short, the default type
                                    // arrays are kept and offered in the selection dialog.
                                    if(jsondata != null && jsondata != "null" && jsondata.length() >= 10)//判断数据正确性
                                    {
                                        JSONArray jsonArray = new JSONArray(jsondata);//将数据转 JSON 类
                                        JSONObject jsonObject;
                                        int max_ja = jsonArray.length();
                                        if (max_ja > 0) {
                                            // All three arrays are replaced together with the
                                            // reply's length, so one index still refers to the
                                            // same type in each.
                                            type_name = new String[max_ja];//申请类型
                                            type_id = new int[max_ja];//申请类型编号
                                            type_remarks = new String[max_ja];//申请类型备注
                                            for (int n = 0; n < max_ja; n++) {
                                                jsonObject = jsonArray.getJSONObject(n);//取第n个JSON的值
                                                type_name[n] = jsonObject.optString("typename");//申请类型
                                                // An id such as "3.0" becomes 3 after the ".0" is
                                                // removed.
                                                type_id[n] = Integer.parseInt(jsonObject.optString("id").replace(".0", ""));//申请类型编号
                                                type_remarks[n] = jsonObject.optString("remarks");//申请类型备注
                                            }
                                        }
                                    }
                                    // Runs even when the reply held no usable list, in which case
                                    // the two default types are offered.
                                    Choice_apply();//显示申请类型选择界面
                                } catch (JSONException e) {// 异常处理
                                    MyLog.i(name, name + "失败,解析JSON失败,错误:" + e.getMessage());
                                    new AlertDialog.Builder(main_Activity).setTitle(name + "失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                                }
                            } else {
                                MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Apply.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Apply.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }
        };
        xml_utils xml_u = new xml_utils("select_application_type",MG.get_ACCOUNT_name());
        param_sqyy.put("action","interface");
        param_sqyy.put("obname","invoke");
        param_sqyy.put("jsondata",xml_u.get_String());
        MyLog.i("web新接口json",param_sqyy.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_sqyy, "UTF-8", "POST");// post请求
                Message msg = new Message();// 消息处理
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_sqlx.sendMessage(msg);
            }
        }).start();
    }

    //选择申请模块
    public void Choice_apply(){
        // Item 0 is preselected, but nothing happens until an item is tapped. A tap acts at once,
        // with no confirm button, and then dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("请选择申请类型").setCancelable(false).setSingleChoiceItems(type_name, 0, new  DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Toast.makeText(main_Activity,type_name[which], Toast.LENGTH_SHORT).show();
                // Records the choice that the upload and the insert read later, and shows the
                // chosen name as the screen title.
                type_n = which;
                ((TextView)findViewById(R.id.textView_check_s)).setText(type_name[which]);
                // The branch is chosen by list position, not by type_id. With a server list,
                // position 0 always gets the four ID modules, position 1 gets the remote check,
                // and every later position gets one material module.
                switch (which){
                    case 0: //修改身份证
                        new_data("添加身份证正面");
                        new_data("添加身份证反面");
                        new_data("添加本人正面");
                        new_data("添加申请材料");
                        break;
                    case 1: //申请远程认证核查
                        // When remotelock is 1 or 2, no modules are created and the only way out
                        // is a dialog that closes the activity.
                        if(MG.remotelock == 1 || MG.remotelock == 2 ){
                            AlertDialog alertDialog = new AlertDialog.Builder(Activity_Apply.this)
                                    .setTitle(R.string.app_name)
                                    .setCancelable(false)
                                    .setMessage("已经是远程认证状态,无需再次申请")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            a_close();
                                        }
                                    }).create();
                            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                                        return true;
                                    }
                                    return false;//默认返回 false
                                }
                            });
                            alertDialog.show();
                        }
                        else{
                            new_data("添加身份证正面");
                            new_data("添加身份证反面");
                            new_data("添加本人正面");
                            new_data("添加申请材料");
                        }
                        break;
                    default:
                        new_data("添加申请材料");
                        break;
                }
                // Closes the list only after the modules are built. Any dialog opened in case 1
                // stays on screen.
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the type choice closes the whole activity, since a type is needed to
                // submit.
                a_close();
            }
        }).create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;//默认返回 false
            }
        });
        alertDialog.show();
    }
    //生成模块
    public void new_data(String str_name){
        // Modules are capped at nine: a size of 0 to 8 still adds one. For example, type 0 adds
        // four modules, and the add button can then add five more before the toast appears.
        if(my_apply.size() > 8){
            Toast.makeText(main_Activity,"上传材料已经到上限!!", Toast.LENGTH_SHORT).show();
        }
        else{
            // The id is the size before adding, which is the new module's index in my_apply.
            my_apply.add(new apply_data_c(str_name,my_apply.size()));
            llt.addView(my_apply.get(my_apply.size()-1).get_cl());
        }
    }
    /**
     * One image slot: its view, the displayed scaled bitmap, and the JPEG bytes sent by
     * web_implement_c. bmp stays null until a crop succeeds, and the submit check relies on that.
     */
    public class apply_data_c{
        public int id = -1;
        ConstraintLayout cl;//总视图
        ImageView img_v;
        Bitmap bmp;
        byte[] bmp_bt;
        byte[] bmp_bt_mini;
        public apply_data_c(String str_name,int id){//生成一个模块

            this.id = id;
            // Inflated without a parent. new_data attaches it to llt through get_cl.
            View vw = getLayoutInflater().inflate(R.layout.activity_apply_modular, null);
            cl = vw.findViewById(R.id.modular_apply);//获取模块布局器
            img_v = vw.findViewById(R.id.imageView13);
            ((Button)vw.findViewById(R.id.button_sqcl)).setText(str_name);
            // The module's index is stored as the button's tag and read back when the button is
            // clicked.
            vw.findViewById(R.id.button_sqcl).setTag(this.id);
            vw.findViewById(R.id.button_sqcl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ET.clearFocus();//构造拍照选择对话框，设置拍照类型。
                    // Remembers which module the next camera or album result belongs to, because
                    // onActivityResult receives no module reference.
                    apply_n = Integer.parseInt(view.getTag().toString());
                    options();
                }
            });
        }
        public ConstraintLayout get_cl(){
            return cl;
        }
        public void set_bmp(Bitmap bmp){
            // The displayed bitmap is fitted within 720 by 720 by get_bmp.
            this.bmp = get_bmp(bmp,720,720);

            // Encoded from the bitmap passed in, not from the scaled field, so bmp_bt keeps the
            // crop's own size.
            bmp_bt = Bitmap2Bytes(bmp);
            // The thumbnail is fitted within 200 by 200 before encoding, and web_implement_c
            // uploads it as filedata.
            bmp_bt_mini = Bitmap2Bytes(get_bmp(bmp,200,200));
        }
    }



    /**
     * onActivityResult compares requestCode against these three values to pick camera, album or
     * crop handling.
     */
    private static final int REQUEST_CODE_IMAGE_CAMERA = 1;
    private static final int REQUEST_CODE_IMAGE_OP = 2;
    private static final int REQUEST_CODE_OP_RESULT = 3;
    /**
     * Where the crop writes its image. It is set before each crop starts and read when the crop
     * result arrives, so it must hold between the two results.
     */
    private String path;
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result does nothing, so the module keeps its previous image or stays empty.
        if (resultCode != RESULT_CANCELED) {
            // 拍照
            if (requestCode == REQUEST_CODE_IMAGE_CAMERA) {
                File picture;// 拍照生成的图片文件
                // 判断存储卡是否可以用，可用进行存储
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    picture = new File(Environment.getExternalStorageDirectory() + PhotoUtil.imageName);
                    if (!picture.exists()) {
                        picture = new File(Environment.getExternalStorageDirectory() + PhotoUtil.imageName);
                    }
                } else {// 否则放内存中
                    picture = new File(getFilesDir() + PhotoUtil.imageName);
                    if (!picture.exists()) {
                        picture = new File(getFilesDir() + PhotoUtil.imageName);
                    }
                }
                // A fresh destination for each crop. If none can be made, the photo is dropped and
                // the module is unchanged.
                path = PhotoUtil.getPath(this);//重新生成路径
                if (TextUtils.isEmpty(path)) {//判断路径是否为空
                    MyLog.i(name,"随机生成的用于存放剪辑后的图片的地址失败");
                    return;//如果路径为空(生成失败)退出
                }
                Uri imageUri = UriPathUtils.getUri(this, path);//生成URI地址
                // The camera file is the crop source and imageUri, built from path, is its
                // destination.
                PhotoUtil.startPhotoZoom(this, Uri.fromFile(picture), imageUri);//拍照处理
            }
            // The album branch needs data to be non-null. The crop writes its result to path, so
            // it is read even when the crop returns no data.
            if (data != null || requestCode == REQUEST_CODE_OP_RESULT){
                // 读取相册缩放图片
                if (requestCode == REQUEST_CODE_IMAGE_OP) {
                    /*  前后处理同拍照处理*/
                    path = PhotoUtil.getPath(this);
                    if (TextUtils.isEmpty(path)) {
                        MyLog.i(name,"随机生成的用于存放剪辑后的图片的地址失败");
                        return;
                    }
                    Uri imageUri = UriPathUtils.getUri(this, path);
                    // The album result's URI is the crop source. This is why the branch requires
                    // data to be non-null.
                    PhotoUtil.startPhotoZoom(this, data.getData(), imageUri);
                }
                // 处理剪切，显示图片
                if (requestCode == REQUEST_CODE_OP_RESULT) {
                    /*
                     *  剪切处理
                     *  剪切后获取到Path后根据路径显示图片
                     */
                    Bitmap bitmap = PhotoUtil.convertToBitmap(path);
                    // If the cropped file cannot be read, the module keeps whatever it showed
                    // before.
                    if(bitmap != null){
                        // The cropped image goes to the module whose button was last clicked.
                        my_apply.get(apply_n).set_bmp(bitmap);
                        my_apply.get(apply_n).img_v.setImageBitmap(my_apply.get(apply_n).bmp);
                    }
                }
                // Only reached for results that are not cancelled and that pass the data check
                // above.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    // 打开Options选择拍照或读取现有相册的相片
    protected void options() {
        // The dialog cannot be cancelled. Each item starts a camera or album request through
        // PhotoUtil, and its answer returns to onActivityResult.
        ActionSheetDialog mDialog = new ActionSheetDialog(this).builder();// Dialog
        mDialog.setTitle("选择");
        mDialog.setCancelable(false);
        mDialog.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                PhotoUtil.photograph(Activity_Apply.this);
            }
        }).addSheetItem("从相册选取", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                PhotoUtil.selectPictureFromAlbum(Activity_Apply.this);
            }
        }).show();
    }
    //图片缩放
    public Bitmap get_bmp(Bitmap bmp,int reqWidth,int reqHeight){
        // Only shrinks: a bitmap already within both limits is returned unchanged. The width ratio
        // is tried first, and the height ratio replaces it when the width ratio would not bring
        // the height under its limit. For 960 by 1440 into 720 by 720, the width ratio 0.75 gives
        // a height of 1080, so the ratio becomes 720/1440 = 0.5.
        if (bmp.getWidth() > reqWidth || bmp.getHeight() > reqHeight) {
            float f_Ratio;
            f_Ratio  = (float) reqWidth / bmp.getWidth();//获取宽的比例
            if (!(bmp.getHeight() * f_Ratio < reqHeight)) {
                f_Ratio  = (float) reqHeight / bmp.getHeight();//获取高的比例
            }
            // The same ratio is passed for both axes, which keeps the aspect ratio.
            if (f_Ratio > 0) {
                bmp = My_Button.bmp_sf(bmp, f_Ratio, f_Ratio);
            }
        }
        return bmp;
    }
    byte[] Bitmap2Bytes(Bitmap bm){//将位图转为字节
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 70 is used for both the full image and the thumbnail.
        bm.compress(Bitmap.CompressFormat.JPEG , 70, baos);
        return  baos.toByteArray();
    }

    public Handler mHandler_web_api_c;//上传材料
    SortedMap<String,String> param_c = new TreeMap<String,String>();
    /**
     * Third server step: sends every module's images in one file-upload request. On Code 200 the
     * server's Data is taken as the stored path and passed to web_sqyy. On failure the spinner
     * stops and Msg is shown.
     */
    private void web_implement_c() {
        MyLog.i(name, "进入方法");
        progressHUD.setMessage("正在上传,请稍后...");
        progressHUD.show();
        mHandler_web_api_c = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        if (null != result) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);//数据转换
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;//设置为700，走默认错误处理
                                bsedto.Msg = result;//外网字符串没有转对象
                            }
                            if (bsedto.Code == 200) {
                                // The spinner is left running on success because web_sqyy stops it
                                // when the record insert finishes.
                                web_sqyy(bsedto.Data.toString());//提交申请原因
                            } else {
                                progressHUD.dismissWithSuccess("上传失败");//停止转圈
                                MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Apply.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }
                        } else {
                            progressHUD.dismissWithSuccess("上传失败");//停止转圈
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Apply.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }
        };
        byte []bt_filedata = null;
        byte []bt_filesrcdata = null;
        // Each image is written as a 4-byte little-endian length followed by its JPEG bytes, in
        // module order. A 1000-byte thumbnail adds E8 03 00 00 and then the 1000 bytes. Thumbnails
        // and full images go into two separate buffers.
        for(int n=0;n<my_apply.size();n++){
            byte[] bt = byteMerger(intToBytes(my_apply.get(n).bmp_bt_mini.length),my_apply.get(n).bmp_bt_mini);
            bt_filedata = byteMerger(bt_filedata,bt);//缩略图
            bt = byteMerger(intToBytes(my_apply.get(n).bmp_bt.length),my_apply.get(n).bmp_bt);
            bt_filesrcdata = byteMerger(bt_filesrcdata,bt);//原始图
        }
        String str_filedata = Base64.encode(bt_filedata);// Base64编码
        String str_filesrcdata = Base64.encode(bt_filesrcdata);// Base64编码
        xml_utils xml_u = new xml_utils("file-upload",MG.get_ACCOUNT_name());
        xml_u.no_add("filename","");
        xml_u.no_add("filepath","");
        // The chosen type's name is sent as the module label, indexed by type_n.
        xml_u.no_add("modular",type_name[type_n]);
        xml_u.no_add("filedata",str_filedata);
        xml_u.no_add("filesrcdata",str_filesrcdata);
        xml_u.no_add("filetype","1");
        xml_u.no_add("fileuser",MG.get_Login_name());

        param_c.put("action","interface");
        param_c.put("obname","invoke");
        param_c.put("jsondata",xml_u.get_String());

        // Only short parameter strings are logged, which keeps the Base64 image data out of the
        // log.
        if(param_c.toString().length() < 500) {
            MyLog.i("web新接口json", param_c.toString());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");// post请求
                Message msg = new Message();// 消息处理
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_c.sendMessage(msg);
            }
        }).start();
    }
    public Handler mHandler_web_api_sqyy;//申请原因
    SortedMap<String,String> param_sqyy = new TreeMap<String,String>();//申请参数
    /**
     * Final step: inserts the application record with the chosen type id and the reason text. A
     * success dialog closes the activity, and a failure shows Msg.
     */
    private void web_sqyy(String filepath) {
        MyLog.i(name, "进入方法");
        mHandler_web_api_sqyy = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        if (null != result) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);//数据转换
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;//设置为700，走默认错误处理
                                bsedto.Msg = result;//外网字符串没有转对象
                            }
                            if (bsedto.Code == 200) {
                                progressHUD.dismissWithSuccess("上传成功");//停止转圈
                                AlertDialog alertDialog = new AlertDialog.Builder(Activity_Apply.this)
                                        .setTitle(R.string.app_name)
                                        .setCancelable(false)
                                        .setMessage("上传申请成功")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                a_close();
                                            }
                                        }).create();
                                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                                            return true;
                                        }
                                        return false;//默认返回 false
                                    }
                                });
                                alertDialog.show();
                            } else {
                                progressHUD.dismissWithSuccess("上传失败");//停止转圈
                                MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Apply.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }
                        } else {
                            progressHUD.dismissWithSuccess("上传失败");//停止转圈
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Apply.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }
                        break;
                }
            }
        };
        xml_utils xml_u = new xml_utils("insert_apply",MG.get_ACCOUNT_name());//类型申请
        xml_u.no_add("typeid",""+type_id[type_n]);
        // The full images are stored under the returned path plus a "\src" suffix, and the
        // thumbnails under the path itself.
        xml_u.no_add("filepath",filepath+"\\src");//申请原始路径
        xml_u.no_add("remarks",ET.getText().toString());//申请原因
        // State 2 is the pending state that web_implement_c_sqjl checks, so the next visit is
        // blocked until this record is reviewed.
        xml_u.no_add("state","2");//审核结果默认为待审核
        xml_u.no_add("thumbnailpath",filepath);//申请缩略图路径
        xml_u.no_add("usergroup",MG.get_ACCOUNT_name());
        xml_u.no_add("uid",MG.get_Login_name());

        param_sqyy.put("action","interface");
        param_sqyy.put("obname","invoke");
        param_sqyy.put("jsondata",xml_u.get_String());

        if(param_sqyy.toString().length() < 500) {
            MyLog.i("web新接口json", param_sqyy.toString());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_sqyy, "UTF-8", "POST");// post请求

                Message msg = new Message();// 消息处理
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_sqyy.sendMessage(msg);
            }
        }).start();
    }

    //整数转4字节(低位在前)
    public byte[] intToBytes( int value )
    {
        // The least significant byte comes first, so 1000 (0x3E8) gives E8 03 00 00. Masking and
        // shifting by 24 keeps only the top byte after the cast.
        byte[] byte_src = new byte[4];
        byte_src[3] =  (byte) ((value & 0xFF000000) >> 24);
        byte_src[2] =  (byte) ((value & 0x00FF0000) >> 16);
        byte_src[1] =  (byte) ((value & 0x0000FF00) >> 8);
        byte_src[0] =  (byte) (value & 0x000000FF);
        return byte_src;
    }
    //添加字节方法
    public byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        // Returns byte_2 when byte_1 is null, and byte_1 when byte_2 is null. Otherwise it returns
        // a new array with byte_1 followed by byte_2. This lets web_implement_c begin with null
        // buffers.
        if(byte_1 != null){
            if(byte_2 == null){
                byte_2 = byte_1;
            }
            else{
                byte[] byte_3 = new byte[byte_1.length + byte_2.length];
                System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
                System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
                byte_2 = byte_3;
            }
        }
        return byte_2;
    }
}
