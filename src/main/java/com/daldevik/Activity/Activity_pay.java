/*
 * Shows a payment dialog for one named module, lets the user pick WeChat Pay or Alipay, and runs
 * the purchase through the backend. A caller sets the static pay_module_name and, if wanted,
 * pay_adopt before starting the activity; onCreate reads the module's price, name and remarks from
 * the shared CSI_data. Each payment path posts its parameters to the AppPay endpoint on a worker
 * thread, and a Handler created on the calling thread handles the reply. Alipay is paid in-process
 * through PayTask, while WeChat hands a PayReq to the WeChat app and learns the outcome later
 * through the static WX_pay_Result, which asks the server for the order's status. On a confirmed
 * payment either path fires pay_adopt, refreshes the module's usage count through web_implement_c
 * and closes the dialog.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.CSI_data;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Uses static state so the WeChat result, which arrives through a static entry point rather than
 * through this instance, can reach the open dialog.
 */
public class Activity_pay extends Activity {

    /**
     * Set in onCreate to the most recently created instance; the static WeChat status query uses
     * it as the AlertDialog context and to close the dialog.
     */
    private static Activity_pay ap=null;

    /**
     * In the code shown, adopt is only ever called with true, after a payment has been confirmed.
     */
    public interface Pay_adopt {//定义一个回调接口--支付是否完成
        void adopt(boolean value);
    }

    /**
     * Must be set before the activity starts; it is the key for every pay_module lookup, and
     * a_close resets it to an empty string.
     */
    public static String pay_module_name="";//需要支付的模块名

    /**
     * May be null; each success path checks for null before calling it.
     */
    public static Pay_adopt pay_adopt;

    /**
     * Rebuilt on every WeChat click; the worker thread posts the raw server reply to it as what=0.
     */
    public Handler mHandler_web_api_wx;
    /**
     * Static because web_wx_selsct is static and is reached from WX_pay_Result without an
     * instance.
     */
    private static Handler mHandler_web_api_wx_selsct;
    /**
     * Static for the same reason: web_implement_c is static and runs from both success paths.
     */
    public static Handler mHandler_web_api_p_u;
    /**
     * Receives what=0 for the server reply and what=1 for the Alipay SDK result map.
     */
    public Handler mHandler_web_api_zfb;

    Button button_1;
    Button button_off;

    /*-----------------------------------------------*/
    private IWXAPI api;                     //微信的微信Api
    private String prepay_id = "";          //微信服务器ID
    /**
     * Stays -1 until a radio button with a recognised tag is checked; the pay button reads it to
     * choose a path.
     */
    private int pay_n = -1;                 //支付方式  1:微信支付  2:支付宝支付
    /**
     * Filled in onCreate only to show the labels; the pay button looks the module up again when
     * clicked.
     */
    CSI_data.pay_data_c pay_data;           //需要支付的数据



    /**
     * Holds the order string from the server's Data field, which is passed unchanged to
     * PayTask.payV2.
     */
    String Dataxml_zfb = "";                                //支付宝--接口返回的原始数据
    /**
     * Reused across clicks; each request overwrites the same keys instead of building a new map.
     */
    SortedMap<String, String> param_zfb = new TreeMap<>();  //支付宝--参数


    /**
     * Holds the XML from the server's Data field, parsed into the PayReq fields.
     */
    String Dataxml_wx = "";                                 //微信--接口返回的原始数据
    /**
     * Reused across clicks like param_zfb; the same keys are overwritten on each request.
     */
    SortedMap<String, String> param_wx = new TreeMap<>();   //微信--参数
    /**
     * Set from Data2 of a successful WeChat reply and read by WX_pay_Result; it is cleared after
     * codes 1, -1 and -2.
     */
    private static String    ordercode_wx = "";             //微信--当前支付订单号 作用:查看是否支付成功
    /**
     * Static because the status query is static; the action, obname and jsondata keys are
     * overwritten on each query.
     */
    private static SortedMap<String, String> param_wx_selsct = new TreeMap<>();//微信--查询订单支付参数
    /*-----------------------------------------------*/

    static SortedMap<String, String> param_p_u = new TreeMap<>();//查询支付次数参数

    /*-----------------------------------------------*/



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // Must run before any WeChat result can arrive, since web_wx_selsct dereferences ap.
        ap=this;

        // Sizes the dialog's root layout from the screen: the width less dip2px(main, 20) and the
        // height less dip2px(main, 70); if dip2px returns 60 for 20, a 1080-pixel-wide screen
        // gives 1020.
        WindowManager wm = this.getWindowManager();
        ConstraintLayout cl = findViewById(R.id.activity_pay_cl);
        ViewGroup.LayoutParams lp = cl.getLayoutParams();
        lp.width = wm.getDefaultDisplay().getWidth() - Method_General.dip2px(Activity_Main.main_Activity, 20);
        lp.height = wm.getDefaultDisplay().getHeight() - Method_General.dip2px(Activity_Main.main_Activity, 70);
        cl.setLayoutParams(lp);

        // finish() does not end onCreate, so the else branches are what keep the rest of the setup
        // from running when data is missing.
        if(Activity_Main.MG.get_CSI_data()==null){
            MyLog.i("支付模块获取有误!!CSI_data为空 模块:"+pay_module_name,"");
            Toast.makeText(Activity_Main.main_Activity, "支付模块获取有误!!", Toast.LENGTH_SHORT).show();
            a_close();
        }else{
            // A null result means no module matches pay_module_name, which also closes the dialog.
            pay_data = Activity_Main.MG.get_CSI_data().pay_module(pay_module_name);
            if(pay_data==null){
                MyLog.i("支付模块获取有误!!pay_date为空 模块:"+pay_module_name,"");
                Toast.makeText(Activity_Main.main_Activity, "没有得到需要支付的模块!!", Toast.LENGTH_SHORT).show();
                a_close();
            }else{
                ((TextView)findViewById(R.id.textView29)).setText("¥ "+pay_data.price);
                ((TextView)findViewById(R.id.textView41)).setText(pay_data.pname);
                ((TextView)findViewById(R.id.textView49)).setText(pay_data.remarks);

                // Closing by button, back key or successful payment all go through a_close, so
                // each one clears pay_module_name.
                button_off = findViewById(R.id.pay_button_off);
                button_off.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a_close();
                    }
                });

                Button button_pay = findViewById(R.id.pay_button);
                button_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice of path depends only on pay_n; the module is looked up again
                        // by name at click time and passed to the chosen method.
                        switch (pay_n){
                            case -1://没有选择支付方式
                                Toast.makeText(Activity_Main.main_Activity, "请选择支付方式", Toast.LENGTH_SHORT).show();
                                break;
                            case 1://微信
                                web_implement_wx(Activity_Main.MG.get_CSI_data().pay_module(pay_module_name));
                                break;
                            case 2://支付宝
                                web_implement_zfb(Activity_Main.MG.get_CSI_data().pay_module(pay_module_name));
                                break;

                        }
                    }
                });

                RadioGroup gr_pay = findViewById(R.id.gr_pay);
                gr_pay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                        // The radio button's tag text, not its id, decides the method; a tag
                        // matching neither case leaves pay_n at its previous value.
                        String result = radioButton.getTag().toString();
                        switch (result){
                            case "微信":
                                pay_n=1;
                                break;
                            case "支付宝":
                                pay_n=2;
                                break;
                        }
                    }
                });
            }
        }
    }



    /**
     * pay_module_name is cleared before finish, so any lookup by name after closing sees an empty
     * string.
     */
    public void a_close(){
        MyLog.i("关闭支付窗口","pay_module_name:"+pay_module_name);
        pay_module_name="";
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here, and it closes through a_close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();
        }
        // Returns false for every key, the back key included, so no key is reported as consumed.
        return false;
    }


    /**
     * 支付宝支付web接口
     *
     * @param pay_date 支付数据
     */
    private void web_implement_zfb(CSI_data.pay_data_c pay_date) {
        // Builds the reply handler first and then the request, so the handler exists before the
        // worker thread can post to it.
        MyLog.i("支付宝支付", "进入方法");
        // A Handler built with no Looper binds to the calling thread's Looper; this method runs
        // from a click listener, so replies are handled on the main thread.
        mHandler_web_api_zfb = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        // A null reply is treated as a timeout and shown as such.
                        if (result != null) {
                            BaseDto bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
                            // A reply that cannot be parsed into a BaseDto becomes Code 700 with
                            // the raw text as its message, so it takes the failure-dialog branch.
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            if (bsedto.Code == 200) {
                                Dataxml_zfb = bsedto.Data.toString();
                                // payV2 blocks until the Alipay flow ends, so it runs on its own
                                // thread; passing true asks the SDK to show its loading UI.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(Activity_pay.this);
                                        Map<String, String> result_s = alipay.payV2(Dataxml_zfb, true);
                                        // The SDK result map is posted back as what=1 so the
                                        // outcome is handled on the handler's thread.
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = result_s;
                                        mHandler_web_api_zfb.sendMessage(msg);
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            } else {
                                MyLog.i("支付宝支付", "支付宝支付失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_pay.this)
                                        .setTitle("支付宝支付失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_pay.this)
                                    .setTitle("Web注册失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                    case 1://支付结果
                        Map<String, String> result_s = (Map<String, String>) msg.obj;

                        // Only resultStatus "9000" counts as success; any other status shows the
                        // SDK's memo text and leaves the dialog open.
                        if (result_s.get("resultStatus").equals("9000")) {//支付成功
                            Toast.makeText(Activity_Main.main_Activity, "支付宝支付成功", Toast.LENGTH_SHORT).show();

                            if(pay_adopt!=null){
                                pay_adopt.adopt(true);
                            }

                            // Must run before a_close, which clears pay_module_name, the key used
                            // here to find the product id and later to store the count.
                            web_implement_c(Activity_Main.MG.get_CSI_data().pay_module(pay_module_name).productid,pay_module_name);

                            a_close();
                        } else {
                            Toast.makeText(Activity_Main.main_Activity, "支付宝支付失败:" + result_s.get("memo"), Toast.LENGTH_SHORT).show();
                        }

                        MyLog.i("支付宝支付", "支付结果:" + result_s.get("resultStatus") + " " + result_s.get("memo"));
                        break;

                }
            }
        };

        // The price is sent in yuan exactly as its string form, so a price of 12.5 is sent as
        // "12.5"; the WeChat path converts to fen instead.
        String price="" +pay_date.price;

        // PayAction "1" selects Alipay at the shared AppPay endpoint; the WeChat path sends "2".
        param_zfb.put("PayAction", "1");//支付宝支付

        // TreeMap keeps keys sorted, so the inner JSON always comes out in the order body,
        // productcode, subject, timeoutexpress, totalamount.
        SortedMap<String, String> paramdata = new TreeMap<>();
        paramdata.put("timeoutexpress", "10m");
        paramdata.put("productcode", "QUICK_MSECURITY_PAY");
        paramdata.put("totalamount", price);
        paramdata.put("subject", pay_date.pname);
        paramdata.put("body", pay_date.remarks);
        Gson g = new Gson();
        String json = g.toJson(paramdata);

        // Wraps the first JSON as a string under biz_content and serializes again, so Params is an
        // object whose biz_content value is an escaped JSON string.
        SortedMap<String, String> param = new TreeMap<>();
        param.put("biz_content", json);
        json = g.toJson(param);

        param_zfb.put("Params", json);
        param_zfb.put("UserId", Activity_Main.MG.get_user_ID());
        param_zfb.put("Products", pay_date.productid+"");
        param_zfb.put("AreaCode", pay_date.areacode);
        param_zfb.put("CsiType", pay_date.csitype+"");

        MyLog.i("web新接口json", json);
        // The HTTP call runs off the main thread; its result, null included, is posted back as
        // what=0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppPay/AppPay";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_zfb, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_zfb.sendMessage(msg);
            }
        }).start();
    }



    /**
     * 微信支付web接口
     *
     * @param pay_date 支付数据
     */
    private void web_implement_wx(CSI_data.pay_data_c pay_date) {
        // WeChat payment runs in two steps: this method gets a signed prepay XML from the server
        // and opens WeChat, and WX_pay_Result later confirms the order.
        MyLog.i("微信支付", "进入方法");
        // Bound to the calling thread's Looper, which is the main thread here since the method is
        // called from the click listener.
        mHandler_web_api_wx = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        // As on the Alipay path, null means a timeout and an unparseable reply
                        // becomes Code 700.
                        if (result != null) {
                            BaseDto bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            if (bsedto.Code == 200) {

                                try {
                                    // Data carries the prepay XML and Data2 the order code; the
                                    // order code is kept in a static field because the result
                                    // comes back through the static WX_pay_Result.
                                    Dataxml_wx = bsedto.Data.toString();//xml

                                    ordercode_wx = bsedto.Data2.toString();//order

                                    Map<String, String> paramxml = new TreeMap<>();

                                    // doXMLParse returns null for an empty string and may return
                                    // an empty map when parsing fails, so both cases lead to the
                                    // parse-failure dialog.
                                    paramxml = doXMLParse(Dataxml_wx);
                                    if (paramxml != null && paramxml.size() > 0) {
                                        // Each field is read by its XML tag name; a missing tag
                                        // makes get return null, and the toString call then throws
                                        // into the catch below, which shows the message in a
                                        // dialog.
                                        PayReq req = new PayReq();
                                        req.appId = paramxml.get("appid").toString();
                                        MyLog.i("appId=", req.appId);
                                        req.partnerId = paramxml.get("mch_id").toString();
                                        MyLog.i("partnerId=", req.partnerId);
                                        req.prepayId = paramxml.get("prepay_id").toString();
                                        MyLog.i("prepayId=", req.prepayId);
                                        req.nonceStr = paramxml.get("nonce_str").toString();
                                        MyLog.i("nonceStr=", req.nonceStr);
                                        req.timeStamp = paramxml.get("timestamp").toString();
                                        MyLog.i("timeStamp=", req.timeStamp);
                                        req.packageValue = paramxml.get("package").toString();
                                        MyLog.i("nonceStr=", req.packageValue);
                                        req.sign = paramxml.get("sign").toString();
                                        MyLog.i("sign=", req.sign);
                                        // The app must be registered with its app id before
                                        // sendReq; if registration fails, only a toast is shown
                                        // and no request is sent.
                                        api = WXAPIFactory.createWXAPI(Activity_pay.this, req.appId, false);
                                        boolean register = api.registerApp(req.appId);
                                        if (register) {
                                            // Hands the request to the WeChat app; the dialog
                                            // stays open, and the outcome comes back later through
                                            // WX_pay_Result.
                                            api.sendReq(req);
                                        } else {
                                            Toast.makeText(Activity_pay.this, "APPID注册失败！", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        MyLog.i("微信支付", "解析XML失败 Data: " + bsedto.Data.toString());
                                        new AlertDialog.Builder(Activity_pay.this)
                                                .setTitle("微信支付失败")
                                                .setMessage("解析XML失败")
                                                .setPositiveButton("确定", null)
                                                .show();
                                    }

                                } catch (Exception e) {
                                    MyLog.i("微信支付", "微信支付失败,result内容:" + result + "\n错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_pay.this)
                                            .setTitle("微信支付失败")
                                            .setMessage(e.getMessage())
                                            .setPositiveButton("确定", null)
                                            .show();
                                }

                            } else {
                                MyLog.i("微信支付", "微信支付失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_pay.this)
                                        .setTitle("微信支付失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_pay.this)
                                    .setTitle("Web注册失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                }
            }
        };

        // Converts yuan to fen with rounding: 12.34 gives 1234, and 0.29, whose product is
        // 28.999999999999996, rounds to 29 instead of truncating to 28.
        String price=""+Math.round(pay_date.price*100);

        // Called before SPBILL_CREATE_IP is filled from MG.Local_IP, so that line reads the value
        // this call leaves behind.
        Activity_Main.MG.GetCurrentNetType(this);//获取本地IP

        param_wx.put("PayAction", "2");//微信支付

        // Unlike the Alipay path, Params here is a single-level JSON object with upper-case keys
        // and no biz_content wrapper.
        SortedMap<String, String> paramdata = new TreeMap<>();
        paramdata.put("BODY", pay_date.pname);
        paramdata.put("TOTAL_FEE", price);     //已经是是分
        paramdata.put("SPBILL_CREATE_IP", Activity_Main.MG.Local_IP);
        paramdata.put("TRADE_TYPE", "APP");
        Gson g = new Gson();
        String json = g.toJson(paramdata);

        param_wx.put("Params", json);
        param_wx.put("UserId", Activity_Main.MG.get_user_ID());
        param_wx.put("Products", pay_date.productid+"");
        param_wx.put("AreaCode", pay_date.areacode);
        param_wx.put("CsiType", pay_date.csitype+"");

        MyLog.i("web新接口json", json);
        // Same request pattern as the Alipay path: the POST runs on a worker thread and the reply
        // goes to mHandler_web_api_wx as what=0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppPay/AppPay";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_wx, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_wx.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 解析xml
     * @param strxml
     */
    public static Map<String, String> doXMLParse(String strxml)  {
        //统一编码声明为UTF-8
        strxml = strxml.replaceFirst("encoding=\".*\"", "encoding=\"UTF-8\"");

        // An empty string returns null, which callers treat as a parse failure.
        if (null == strxml || "".equals(strxml)) {
            return null;
        }

        // Flattens the root element's direct children into a name-to-text map; when a name
        // repeats, the later element overwrites the earlier one.
        Map<String, String> data = null;

        try {

            data = new HashMap<String, String>();
            // Encodes the string as UTF-8 so the bytes match the encoding declaration rewritten
            // above; for example, encoding="GBK" in the declaration becomes encoding="UTF-8".
            InputStream in = new ByteArrayInputStream(strxml.getBytes("UTF-8"));
            SAXBuilder builder = new SAXBuilder();
            //不加载外部实体
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.build(in);
            Element root = doc.getRootElement();
            List list = root.getChildren();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Element e = (Element) it.next();
                String k = e.getName();

                String v = "";
                List children = e.getChildren();
                // A leaf element's text is normalized, meaning trimmed with inner whitespace
                // collapsed; an element with children is stored as rebuilt markup, so
                // <a><b>1</b></a> gives key a the value "<b>1</b>".
                if (children.isEmpty()) {
                    v = e.getTextNormalize();
                } else {
                    v = Activity_pay.getChildrenText(children);
                }

                data.put(k, v);
            }

            //关闭流
            in.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return data;
    }


    /**
     * 获取子节点的xml文本
     * @param children
     * @return
     */
    public static String getChildrenText(List children) {
        // Rebuilds the nested elements as plain tags without attributes, and writes an element's
        // own text after its children, so <c>x<d>y</d></c> becomes "<c><d>y</d>x</c>".
        StringBuffer sb = new StringBuffer();
        if (!children.isEmpty()) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Element e = (Element) it.next();
                String name = e.getName();
                String value = e.getTextNormalize();
                List list = e.getChildren();
                sb.append("<" + name + ">");
                if (!list.isEmpty()) {
                    sb.append(getChildrenText(list));
                }
                sb.append(value);
                sb.append("</" + name + ">");
            }
        }

        return sb.toString();
    }

    /**
     * 微信 支付 结果 code 1=成功
     */
    public static void WX_pay_Result(int Result){
        // Receives the WeChat result code; only 1 starts the server-side status check, and any
        // code other than 1, -1 and -2 leaves ordercode_wx as it is.
        switch (Result){
            case 1://成功
                // The order code is read before it is cleared, and web_wx_selsct copies it into
                // its JSON right away, so clearing it on the next line does not affect the query.
                web_wx_selsct(ordercode_wx);
                ordercode_wx="";
                break;
            case -1:
                Toast.makeText(Activity_Main.main_Activity, "支付失败", Toast.LENGTH_SHORT).show();
                ordercode_wx="";
                break;
            case -2:
                Toast.makeText(Activity_Main.main_Activity, "取消支付", Toast.LENGTH_SHORT).show();
                ordercode_wx="";
                break;
        }
    }

    /**
     * 微信查询订单支付状态接口
     */
    private static void web_wx_selsct(String ordercode) {
        // Confirms the payment with the server instead of relying on the client-side result; it
        // uses the static ap for dialogs and for closing.
        MyLog.i("微信查询订单支付状态接口", "进入方法,ordercode:"+ordercode);
        // Created by WX_pay_Result, so it binds to the Looper of whichever thread delivers the
        // WeChat result.
        mHandler_web_api_wx_selsct = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        if (result != null) {
                            BaseDto bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }

                            if (bsedto.Code == 200) {

                                // Data is cast directly to boolean: true means the server recorded
                                // the order as paid, and false shows a failure toast.
                                boolean res=(boolean) bsedto.Data;

                                if(res){//支付成功
                                    Toast.makeText(Activity_Main.main_Activity, "支付成功", Toast.LENGTH_SHORT).show();

                                    if(pay_adopt!=null){
                                        pay_adopt.adopt(true);
                                    }

                                    // As on the Alipay path, the count refresh runs before a_close
                                    // clears pay_module_name.
                                    web_implement_c(Activity_Main.MG.get_CSI_data().pay_module(pay_module_name).productid,pay_module_name);

                                    ap.a_close();
                                }else{//支付失败
                                    Toast.makeText(Activity_Main.main_Activity, "支付失败", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                MyLog.i("微信查询订单支付状态接口", "微信查询订单支付状态接口失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(ap)
                                        .setTitle("微信查询订单支付状态接口失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(ap)
                                    .setTitle("微信查询订单支付状态接口失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                }
            }
        };

        // The generic AppInvoke endpoint is told to select from payorders; the order is identified
        // by ordercode together with payaction "2", the WeChat code.
        param_wx_selsct.put("action", "select");//查询
        param_wx_selsct.put("obname", "payorders");//支付订单

        SortedMap<String, String> paramdata = new TreeMap<>();
        paramdata.put("ordercode", ordercode);
        paramdata.put("payaction", "2");
        Gson g = new Gson();
        String json = g.toJson(paramdata);

        param_wx_selsct.put("jsondata", json);

        MyLog.i("web新接口json", json);

        // The reply from the background thread goes to the static handler as what=0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_wx_selsct, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_wx_selsct.sendMessage(msg);
            }
        }).start();
    }


    /**
     * 查询模块使用权限
     */
    private static void web_implement_c(final int productid, final String module_name) {
        // Runs after both kinds of confirmed payment: it asks the server for the product's status
        // and stores the returned count for the module through pay_state.
        MyLog.i("查询核查次数", "进入方法");
        // Static, and the dialogs below use the main activity as context, because this can still
        // run after the pay dialog has finished.
        mHandler_web_api_p_u = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        if (result != null) {
                            BaseDto bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;
                                bsedto.Msg = result;
                            }
                            if (bsedto.Code == 200) {

                                MyLog.i("查询核查次数", "成功:"+result);

                                try{
                                    // A count returned as 5.0 becomes "5.0", then "5" once ".0" is
                                    // removed, and parses to 5; any text that still fails to parse
                                    // lands in the catch and is shown in a dialog.
                                    int module_n=Integer.parseInt(bsedto.Data.toString().replace(".0",""));
                                    Activity_Main.MG.get_CSI_data().pay_state(module_name, module_n);
                                }catch (Exception e){
                                    MyLog.i("查询核查次数", "查询核查次数失败,result内容:" + result + "\n错误:" + e.getMessage());
                                    new AlertDialog.Builder(Activity_Main.main_Activity)
                                            .setTitle("查询核查次数失败")
                                            .setMessage("result内容:" + result + "\n错误:" + e.getMessage())
                                            .setPositiveButton("确定", null)
                                            .show();
                                }

                            } else {
                                MyLog.i("查询核查次数", "查询核查次数失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Main.main_Activity)
                                        .setTitle("查询核查次数失败")
                                        .setMessage(bsedto.Msg)
                                        .setPositiveButton("确定", null)
                                        .show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Main.main_Activity)
                                    .setTitle("Web注册失败")
                                    .setMessage("连接超时,稍后再试")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                }
            }
        };

        // Selects the status object through the same AppInvoke endpoint used by the WeChat order
        // query.
        param_p_u.put("action", "select");
        param_p_u.put("obname", "status");

        SortedMap<String, String> paramdata = new TreeMap<>();
        paramdata.put("UserId", Activity_Main.MG.get_user_ID());
        paramdata.put("ProductId", productid+"");
        Gson g = new Gson();
        String json = g.toJson(paramdata);

        param_p_u.put("jsondata", json);

        MyLog.i("web新接口json", json);

        // The request runs on a worker thread and posts its result, null included, to
        // mHandler_web_api_p_u as what=0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_p_u, "UTF-8", "POST");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = result;
                mHandler_web_api_p_u.sendMessage(msg);
            }
        }).start();
    }
}
