/*
 * Uploads a log file from the rclog folder on external storage to the server, or in get_f only
 * returns its Base64 text. log_upload sends it as a SOAP call and shows the reply in a callback.
 * web_sqyy sends it as an HTTP POST from a worker thread and hands the reply back to the UI
 * through a Handler. Both wrap the Base64 bytes in an errorlog_upload request carrying the account
 * name, file name, module label, file data and login name. Results appear as dialogs or a toast on
 * Activity_Main.main_Activity. web_sqyy keeps its progress HUD, handler and parameter map in
 * fields shared by its two threads.
 */
package com.daldevik.rcsfrz.lw;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.Element;
import com.daldevik.rcsfrz.Utils.GsonUtil;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.Utils.XmlUtil;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;
import com.daldevik.rcsfrz.xml_utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

//用户日志上传
public class lw_TxtLog {

    /**
     * Created anew on each web_sqyy call; the worker thread posts to it so the HUD and dialogs are
     * handled on the thread that built it.
     */
    public Handler mHandler_web_api_sbrz;
    lw_ZProgressHUD progressHUD_sbrz;
    /**
     * The TreeMap iterates its keys in sorted order (action, jsondata, obname); the same map is
     * reused across calls, and each call overwrites all three keys.
     */
    SortedMap<String, String> param_sbrz = new TreeMap<String, String>();


    //ksoap2上传
    public void log_upload() {

        String filepath = Environment.getExternalStorageDirectory() + File.separator + "rclog/";
        // Whichever entry the directory listing returns first is uploaded, with no filter on the
        // name, and the order of File.list() is not guaranteed.
        String[] filename = getFileName(filepath);
        // File.list() gives null when the path is not a readable directory and an empty array when
        // it holds nothing; both cases end here with a dialog.
        if (filename == null || filename.length == 0) {
            new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("失败").setMessage("没有找到需要上传的日志").setPositiveButton("确定", null).show();
            return;
        }

        //读取日志文件
        String realfilepath = Environment.getExternalStorageDirectory() + File.separator + "rclog/" + filename[0];
        File file = new File(realfilepath);
        readFile(realfilepath);
        // Reads the raw bytes for Base64 encoding; readFileToByteArray returns null if opening or
        // reading fails.
        byte[] bytes = readFileToByteArray(file);
        String filecontent = Base64.encode(bytes);

        HashMap<String, String> properties = new HashMap<>();//参数

        // Builds the tree Request > data(code, group) > no > six fields; XmlUtil.elementToXml
        // turns it into the single Xml argument of the SOAP call.
        Element el = new Element("Request");

        Element el1 = new Element("data");
        el1.addProperty("code", "errorlog_upload");
        el1.addProperty("group", Activity_Main.MG.get_ACCOUNT_name());
        el.addChild(el1);

        Element el11 = new Element("no");
        el1.addChild(el11);

        Element el111 = new Element("filename");
        el111.setNodeText(filename[0]);
        el11.addChild(el111);

        Element el112 = new Element("modular");
        el112.setNodeText("用户错误日志");
        el11.addChild(el112);

        Element el113 = new Element("filepath");
        el113.setNodeText("");
        el11.addChild(el113);

        Element el114 = new Element("filedata");
        el114.setNodeText(filecontent);
        el11.addChild(el114);

        Element el115 = new Element("filesrcdata");
        el115.setNodeText("");
        el11.addChild(el115);

        Element el116 = new Element("fileuser");
        el116.setNodeText(Activity_Main.MG.get_Login_name());
        el11.addChild(el116);

        properties.put("Xml", XmlUtil.elementToXml(el));

        String s_url = Activity_Main.MG.get_type_two_Service_port() + "/webandroid.asmx";
        String methodName = "DynamicInvoke";//方法名称

        //======使用工具类调用web服务WebServiceUtils========================
        WebServiceUtils.callWebService(s_url, methodName, properties, new WebServiceUtils.WebServiceCallBack() {
            @Override
            public void callBack(SoapObject result) {
                // A null result shows nothing to the user.
                if (result != null) {
                    // The reply is read from the DynamicInvokeResult property as JSON mapped to
                    // BaseDto; Code 200 counts as success, and any other code shows Msg in a
                    // dialog.
                    BaseDto bsedto = GsonUtil.GsonToBean(result.getProperty(methodName + "Result").toString(), BaseDto.class);
                    if (bsedto.Code == 200) {
                        Toast.makeText(Activity_Main.main_Activity, "日志上报成功", Toast.LENGTH_SHORT).show();
                    } else {
                        MyLog.i("log上报失败", "Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                        new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                    }
                }
            }
        });

    }


    //获取某个目录下的文件名数组
    public static String[] getFileName(String path) {
        // Returns bare names, not full paths; callers prepend the directory themselves.
        return new File(path).list();
    }

    //读取文本文件里的内容
    public String readFile(String path) {
        // Lines are joined with no separator, so "a" and "b" on two lines become "ab"; on any
        // exception the message is printed and the text read so far, possibly empty, is returned.
        String readStr = "";
        try {
            File file = new File(path);
            FileReader fileread = new FileReader(file);
            BufferedReader br = new BufferedReader(fileread);
            String read;
            while ((read = br.readLine()) != null) {
                readStr = readStr + read;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return readStr;
    }


    /**
     * 将文件转成byte数组
     * @param file
     * @return
     */
    public byte[] readFileToByteArray(File file){
        // Copies in 1024-byte chunks into memory, so the whole file is held at once; on an open or
        // read failure it returns null, and both streams are closed in finally either way.
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1){
                bos.write(b, 0, n);
            }
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }



    /**
     * Must run on a thread with a Looper, such as the main thread, because the no-argument Handler
     * below binds to the current thread's looper.
     */
    public void web_sqyy() {
        MyLog.i("上报日志","进入方法");
        progressHUD_sbrz = lw_ZProgressHUD.getInstance(Activity_Main.main_Activity);
        progressHUD_sbrz.setMessage("正在上传,请稍后...");
        progressHUD_sbrz.show();


        mHandler_web_api_sbrz = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Only what 0, sent by the worker after the POST, is handled; any other message is
                // ignored.
                switch (msg.what) {

                    // 上报请求返回
                    case 0:
                        String result = (String) msg.obj;
                        // The HUD is closed as success whenever a reply message arrives, before
                        // the reply itself is checked.
                        progressHUD_sbrz.dismissWithSuccess("");
                        if (result != null) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            // If the JSON cannot be mapped, the raw text becomes Msg under code
                            // 700, so the failure branch shows the server's text.
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            //获取成功
                            if (bsedto.Code == 200) {
                                new AlertDialog.Builder(Activity_Main.main_Activity).setMessage("上报成功").setPositiveButton("确定", null).show();
                            } else {
                                MyLog.i("上报日志", "上报日志失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("上报日志失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                            }

                        } else {// 无返回结果
                            // A null result from HttpRequest is reported as a connection timeout.
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("上报日志失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                        }

                        break;


                }
            }
        };

        //执行
        new Thread(new Runnable() {
            @Override
            public void run() {

                String filepath = Environment.getExternalStorageDirectory() + File.separator + "rclog/";
                String[] filename = getFileName(filepath);
                int file_i = -1;
                // Picks the first name containing "rclog"; for the listing [a.txt, rclog_1.txt]
                // file_i becomes 1, and a null listing leaves it at -1.
                for (int i = 0; filename != null && i < filename.length; i++) {
                    if (filename[i].indexOf("rclog") >= 0) {
                        file_i = i;
                        break;
                    }
                }
                if (file_i == -1) {
                    // 对话框须在主线程显示
                    mHandler_web_api_sbrz.post(new Runnable() {
                        @Override
                        public void run() {
                            progressHUD_sbrz.dismissWithFailure();
                            new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("上报日志失败").setMessage("没有找到需要上传的日志").setPositiveButton("确定", null).show();
                        }
                    });
                } else {

                    //读取日志文件
                    String realfilepath = Environment.getExternalStorageDirectory() + File.separator + "rclog/" + filename[file_i];
                    File file = new File(realfilepath);
                    // Uses the private readFile(File), which returns null if the path is not a
                    // regular file or reading fails.
                    byte[] bytes = readFile(file);
                    String filecontent = Base64.encode(bytes);

                    // Carries the same six fields as the XML in log_upload, but with the module
                    // label 用户日志.
                    xml_utils xml_u = new xml_utils("errorlog_upload", Activity_Main.MG.get_ACCOUNT_name());
                    xml_u.no_add("filename", filename[file_i]);//上传的文件名
                    xml_u.no_add("modular", "用户日志");//模块
                    xml_u.no_add("filepath", "");//服务器目录
                    xml_u.no_add("filedata", filecontent);//上传的文件内容(base64)
                    xml_u.no_add("filesrcdata", "");//文件源数据
                    xml_u.no_add("fileuser", Activity_Main.MG.get_Login_name());//登录人
                    param_sbrz.put("action", "interface");
                    param_sbrz.put("obname", "invoke");
                    // The request string is sent under the key jsondata.
                    param_sbrz.put("jsondata", xml_u.get_String());

                    // The map is logged only when under 500 characters, so a map holding sizeable
                    // Base64 file data is not written to the log.
                    if (param_sbrz.toString().length() < 500)
                        MyLog.i("web新接口json", param_sbrz.toString());

                    String web_path = Activity_Main.MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
                    MyLog.i("web新接口path", web_path);

                    // Blocking network call, made here off the UI thread; its String result,
                    // possibly null, goes to the handler as message 0.
                    String result = WebServiceUtils.HttpRequest(web_path, param_sbrz, "UTF-8", "POST");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = result;

                    mHandler_web_api_sbrz.sendMessage(msg);
                }
            }
        }).start();
    }


    // 读取文件为byte数组
    private static byte[] readFile(File file) {
        // Returns null when the path is missing or is a directory, or when reading throws
        // IOException.
        if (file.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                return outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("文件不存在！");
        }
        return null;
    }


    //获取的是base64字符串

    public static String get_f() {

        // Uses the same selection rule as web_sqyy: the first directory entry whose name contains
        // "rclog".
        String filepath = Environment.getExternalStorageDirectory() + File.separator + "rclog/";
        String[] filename = getFileName(filepath);
        int file_i = -1;
        // As in web_sqyy, a null listing (no log directory) ends the loop with file_i -1; then
        // there is no log and null is returned.
        for (int i = 0; filename != null && i < filename.length; i++) {
            if (filename[i].indexOf("rclog") >= 0) {
                file_i = i;
                break;
            }
        }
        if (file_i == -1) {
            return null;
        }

        //读取日志文件
        String realfilepath = Environment.getExternalStorageDirectory() + File.separator + "rclog/" + filename[file_i];
        File file = new File(realfilepath);
        byte[] bytes = readFile(file);
        String filecontent = Base64.encode(bytes);

        // Encodes each '+' of the Base64 text as %2B so that a receiver which form-decodes the
        // value does not read it as a space; '/' and '=' are left unchanged.
        return filecontent.replace("+", "%2B");//替换掉加号

    }

}
