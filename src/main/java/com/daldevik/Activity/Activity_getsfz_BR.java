/*
 * Reads an ID card through a Bluetooth card reader and passes the card number to
 * My_Button.switch_Check. init_BR installs a MyHandler as the static Activity_sfz_BR.uiHandler,
 * wraps the reader in BlueReaderHelper and configures its server. Each tap on the read button goes
 * through get_data, which debounces the tap, registers the reader at Activity_Main.MG.BR_Address
 * and starts a BlueReadTask. The task's result goes to readCardFailed or readCardSuccess on the UI
 * thread, and success shows the text and photo, submits the number and closes the window. T_over
 * keeps one read pending at a time, and Destroy stops late results from touching views after
 * closing.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.mediator.BluetoothReader;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_getsfz_BR extends Activity {
    public static byte switch_garz = -1;

    //单击防冲参照数据
    public long myButton_T_l = 0;

    String str_ic = "";
    /**
     * T_over is true when no read is pending; get_data clears it before a read, and MyHandler,
     * readCardFailed and readCardSuccess set it back.
     */
    boolean T_over = true, over = false, ppd_T_over = true;
    Button img_b_rz, img_b_sc;
    /**
     * Card number from the last successful read; the use button and the automatic submit both pass
     * it to My_Button.switch_Check.
     */
    String str_id = "";
    Bitmap bmp_ic;
    Handler mHandler_update_UI;
    TextView text_main;

    //蓝牙读取身份证验证
    boolean Destroy = false;    //true表示当前activity已关闭
    private AsyncTask<Void, Void, String> nfcTask = null;
    private String server_address = "";
    private int server_port = 0;

    /**
     * Runs the card read in doInBackground off the UI thread and sorts the result on the UI
     * thread: an empty string means no data, two characters or fewer is an error code, and
     * anything longer is parsed as card JSON.
     */
    private class BlueReadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            //Senter特有方法 不阻止UI线程读取
            return mBlueReaderHelper.read();
        }

        @Override
        protected void onPostExecute(String strCardInfo) {
            // The empty case is reported as READ_CARD_FAILED through the shared uiHandler, which
            // is the MyHandler from init_BR, so it is logged and T_over is set again.
            if (TextUtils.isEmpty(strCardInfo)) {
                Activity_sfz_BR.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                nfcTask = null;
            } else if (strCardInfo.length() <= 2) {
                readCardFailed(strCardInfo);
                nfcTask = null;
            } else {
                readCardSuccess(strCardInfo);
                nfcTask = null;

                super.onPostExecute(strCardInfo);
            }
        }
    }

    //Senter蓝牙读卡器封装
    public class BlueReaderHelper {
        private Context context;
        private BluetoothReader bluecardreader;

        /**
         * The handler is given to BluetoothReader so the reader can post its status messages to
         * it; every method of this wrapper forwards one-to-one to the reader.
         */
        public BlueReaderHelper(Context context, Handler handler) {
            this.context = context;
            this.bluecardreader = new BluetoothReader(handler, context);
        }

        public String read() {
            return bluecardreader.readCard_Sync();
        }

        public boolean registerBlueCard(String address) {
            return bluecardreader.registerBlueCard(address);
        }

        public int readSimICCID(byte[] iccid) {
            return bluecardreader.readSimICCID(iccid);
        }

        public boolean writeSimCard(String imsi, String smsNo) {
            return bluecardreader.writeSimCard(imsi, smsNo);
        }

        public void setServerAddress(String server_address) {
            bluecardreader.setServerAddress(server_address);
        }

        public void setServerPort(int server_port) {
            bluecardreader.setServerPort(server_port);
        }

        public String TransmitCard(String mAPDU) {
            return bluecardreader.TransmitCard(mAPDU);
        }

        public boolean unRegisterBlueCard() {
            return bluecardreader.unRegisterBlueCard();
        }

        public boolean SimInit() {
            return bluecardreader.SimInit();
        }
    }

    private BlueReaderHelper mBlueReaderHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getsfz_br);

        //修改窗体大小
        WindowManager wm = this.getWindowManager();
        ConstraintLayout cl = findViewById(R.id.activity_getsfz_cl);
        ViewGroup.LayoutParams lp = cl.getLayoutParams();
        // The window is the display size minus dip2px of 20dp in width and of 70dp in height; if
        // those give 60 and 210 pixels, a 1080x1920 display yields 1020x1710.
        lp.width = wm.getDefaultDisplay().getWidth() - Method_General.dip2px(Activity_Main.main_Activity, 20.0F);
        lp.height = wm.getDefaultDisplay().getHeight() - Method_General.dip2px(Activity_Main.main_Activity, 70.0F);
        cl.setLayoutParams(lp);

        //显示当前连接蓝牙
        ((TextView) findViewById(R.id.textView_br_str)).setText(Activity_Main.MG.BR_str);

        //关闭窗口
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Destroy is set with finish so that a read still running neither updates views
                // nor submits once the window is closed.
                Activity_getsfz_BR.this.finish();
                Destroy = true;
            }
        });

        //读取
        img_b_rz = findViewById(R.id.button2_scj_dq);
        img_b_rz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i("点击获取身份证数据", "");
                get_data();
            }
        });
        // init_BR must run before any tap on the read button, because get_data uses the
        // mBlueReaderHelper it creates.
        init_BR();

        //使用已读取的身份证号
        img_b_sc = findViewById(R.id.button3_scj_sc);
        img_b_sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the number kept from the last read; this button stays invisible until
                // readCardSuccess shows it.
                My_Button.switch_Check(str_id);
                finish();
                Destroy = true;
            }
        });
        img_b_sc.setVisibility(View.INVISIBLE);

        //显示信息对象
        update_UI();
        // text_main is found after the handler is built; the handler only uses it when a message
        // is processed, which happens after onCreate.
        text_main = findViewById(R.id.textView38);
        ((TextView) findViewById(R.id.textView39)).setText("");

        Destroy = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Receives status messages from the reader and from BlueReadTask and only logs them, apart
     * from treating any message as the end of a communication.
     */
    class MyHandler extends Handler {
        private Activity_getsfz_BR activity;

        MyHandler(Activity_getsfz_BR activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Because every message, start and progress notices included, sets T_over, a new read
            // is allowed as soon as any callback arrives.
            T_over = true;          // 收到回调代表通讯完成,可以再连接一次
            String str;
            switch (msg.what) {
                case 112:
                    str = (String) msg.obj;
                    MyLog.i("获取身份证消息回调", str + "连接成功");
                    break;
                case 113:
                    str = (String) msg.obj;
                    MyLog.i("获取身份证消息回调", str + "连接失败!");
                    break;
                case 128:
                    str = (String) msg.obj;
                    MyLog.i("获取身份证消息回调", str + "断开连接成功");
                    break;
                case 129:
                    str = (String) msg.obj;
                    MyLog.i("获取身份证消息回调", str + "断开连接失败");
                    break;
                case 144:
                    str = (String) msg.obj;
                    MyLog.i("获取身份证消息回调", str + "连接成功!");
                    break;
                case ConsantHelper.READ_CARD_START:
                    MyLog.i("获取身份证消息回调", "正在读卡......");
                    break;
                case ConsantHelper.READ_CARD_PROGRESS:
                    ((Integer) msg.obj).intValue();
                    break;
                case ConsantHelper.READ_CARD_SUCCESS:
                    MyLog.i("获取身份证消息回调", "读卡成功");
                    break;
                case ConsantHelper.SERVER_CANNOT_CONNECT:
                    MyLog.i("获取身份证消息回调", "服务器无法连接");
                    break;
                case ConsantHelper.READ_CARD_WARNING:
                    str = (String) msg.obj;
                    // A warning without "card" is split on ':' and its second part is parsed as a
                    // decimal code and logged in hex, so "x:255" logs "ff"; text containing "card"
                    // is logged as a lost or misread card.
                    if (null != str && str.indexOf("card") <= -1) {
                        String[] datas = str.split(":");
                        MyLog.i("获取身份证消息回调", "网络超时 错误码: " + Integer.toHexString(new Integer(datas[1])));
                    } else {
                        MyLog.i("获取身份证消息回调", "读卡失败: 卡片丢失,或读取错误!");
                    }
                    break;
                case ConsantHelper.READ_CARD_FAILED:
                    MyLog.i("获取身份证消息回调", "读卡失败");
                    break;
                default:
                    // Any code not listed above is turned into text by the reader library's
                    // Error.GetErrorText.
                    String str_e = cn.com.ralvivan.sdkdefault.helper.Error.GetErrorText(msg.what);
                    MyLog.i("获取身份证消息回调", str_e);
                    break;
            }
        }
    }

    //更新界面对象
    public void update_UI() {
        // Created in onCreate on the UI thread, so update_UI_text_main can be called from any
        // thread while text_main changes on the UI thread; only what 0 with a non-null obj changes
        // the text.
        mHandler_update_UI = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (null != msg.obj)
                    switch (msg.what) {
                        case 0:
                            text_main.setText((String) msg.obj);
                            break;
                        default:
                            break;
                    }
            }
        };
    }

    public void update_UI_text_main(String str) {
        MyLog.i("更新UI主文字", "1~ " + str);
        try {
            // This empty message has a null obj, which the handler skips, so only the next
            // message, which carries the text, changes the view.
            mHandler_update_UI.sendEmptyMessage(0);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = str;
            mHandler_update_UI.sendMessage(msg);
        } catch (RuntimeException e) {
            MyLog.i("更变界面内容函数出错", e.toString());
        }
        MyLog.i("更新UI主文字", "2~ " + str);
    }

    private void readCardFailed(String strcardinfo) {
        String str = "";
        // The code is a short string from BlueReadTask, or "2" after a JSON error in
        // readCardSuccess; -1 means server connection failure, 1 asks to place the card, 3 is a
        // network timeout, 5 is a photo decode failure, -2, 2 and 4 are a generic read failure,
        // and any other code leaves the reason empty.
        int errorCode = Integer.parseInt(strcardinfo);

        switch (errorCode) {
            case -1:
                str = "服务器连接失败!";
                break;
            case -2:
                str = "读卡失败!";
                break;
            case 1:
                str = "读卡失败,请放卡!";
                break;
            case 2:
                str = "读卡失败!";
                break;
            case 3:
                str = "网络超时!";
                break;
            case 4:
                str = "读卡失败!";
                break;
            case 5:
                str = "照片解码失败!";
                break;
        }
        MyLog.i("获取身份证信息失败", str);
        // After the window is closed a failure is only logged; the toast, button label and T_over
        // are left alone.
        if (!Destroy) {
            Toast.makeText(Activity_getsfz_BR.this, "获取身份证信息失败," + str, Toast.LENGTH_LONG).show();
            img_b_rz.setText("读取身份证");
            T_over = true;
        }
    }

    private void readCardSuccess(String strCardInfo) {
        //图片解码
        byte[] avatar = new byte[10 * 2048];
        try {
            JSONObject JsonObj = new JSONObject(strCardInfo);

            str_ic = "";

            // One "label:value" line is written per field in a fixed order; a missing key throws
            // JSONException, and the read is then reported as code 2.
            str_ic += ("姓名:" + JsonObj.getString("name") + "\n");
            str_ic += ("性别:" + JsonObj.getString("sex") + "\n");
            str_ic += ("民族:" + JsonObj.getString("ethnicity") + "\n");
            str_ic += ("出生:" + JsonObj.getString("birth") + "\n");
            str_ic += ("住址:" + JsonObj.getString("address") + "\n");
            str_ic += ("身份证号码:" + JsonObj.getString("cardNo") + "\n");
            str_ic += ("签发机关:" + JsonObj.getString("authority") + "\n");
            str_ic += ("有效期:" + JsonObj.getString("period") + "\n");

            //头像数据
            JSONArray javatar = JsonObj.getJSONArray("avatar");
            int len = javatar.length();//Byte长度
            if (len > avatar.length) avatar = new byte[len];
            for (int j = 0; j < len; j++)
                avatar[j] = (byte) javatar.getInt(j);

            JsonObj.getString("cardNo");
            str_id = JsonObj.getString("cardNo");
        } catch (JSONException e1) {
            e1.printStackTrace();
            readCardFailed("2");
            return;
        }

        try {
            // decodeByteArray returns null for bytes it cannot decode, so the catch only sees
            // exceptions; undecodable data leaves bmp_ic null and the image view empty.
            bmp_ic = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            MyLog.i("图片成功", "");
        } catch (Exception e) {
            MyLog.i("图片失败", e.getMessage());
            Toast.makeText(Activity_getsfz_BR.this, "图片读取失败", Toast.LENGTH_LONG).show();
        }
        MyLog.i("读取完成", str_ic);
        // Returns before touching views if the window was closed or began finishing while the read
        // ran.
        if (Destroy || isFinishing()) return;

        ((ImageView) findViewById(R.id.imageView12)).setImageBitmap(bmp_ic);
        ((TextView) findViewById(R.id.textView39)).setText(str_ic);

        //恢复按钮状态
        img_b_sc.setVisibility(View.VISIBLE);
        img_b_rz.setText("读取身份证");
        update_UI_text_main("读取完成");
        img_b_rz.setEnabled(false);
        T_over = true;

        //自动提交比对
        My_Button.switch_Check(str_id);
        finish();
        Destroy = true;
    }

    //蓝牙读取身份证
    //初始化通信
    private void init_BR() {
        MyLog.i("初始化senter蓝牙身份证阅读", "");
        // Stored in the static Activity_sfz_BR.uiHandler so that BlueReadTask reports through it;
        // a newer instance of this activity replaces it.
        Activity_sfz_BR.uiHandler = new MyHandler(this);
        this.mBlueReaderHelper = new BlueReaderHelper(this, Activity_sfz_BR.uiHandler);
        //配置服务器地址
        initShareReference();
    }

    //段取数据
    private void get_data() {
        //单击防冲
        if ((System.currentTimeMillis() - myButton_T_l) < 3000) {
            MyLog.i("获取身份证信息", "连续点击到按钮");
            Toast.makeText(Activity_Main.main_Activity, "读取中请稍后..请勿连续点击", Toast.LENGTH_SHORT).show();
            // A refused tap also restarts the three-second window: a tap at 0 ms reads, one at
            // 2000 ms is refused, one at 4000 ms is still refused, and one at 7000 ms reads.
            myButton_T_l = System.currentTimeMillis();

        } else {
            myButton_T_l = System.currentTimeMillis();
            // Even past the debounce, a tap does nothing while T_over is false, that is, while a
            // read is pending.
            if (T_over)    //未传送完成止不给操作
            {
                T_over = false;
                {
                    update_UI_text_main("读取中,请稍后");
                    img_b_rz.setText("读取中,请稍后");
                    MyLog.i("获取身份证信息", "1");
                    //每次读取都要重新注册
                    if (this.mBlueReaderHelper.registerBlueCard(Activity_Main.MG.BR_Address)) {
                        // Each read runs the task on its own new cached thread pool, so it does
                        // not queue behind other AsyncTasks on the default serial executor.
                        new BlueReadTask().executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                    } else {
                        // When registration fails the button label is reset, but T_over stays
                        // false until a handler message or a read result arrives.
                        MyLog.i("请确认蓝牙设备已经连接，再读卡!", "");
                        Toast.makeText(Activity_getsfz_BR.this, "请确认蓝牙设备已经连接，再读卡!", Toast.LENGTH_LONG).show();
                        update_UI_text_main("请确认蓝牙设备已经连接，再读卡!");
                        img_b_rz.setText("读取身份证");
                    }
                }
            }
        }
    }

    //配置服务器
    private void initShareReference() {
        // A fixed server host and port are set on the reader; this needs mBlueReaderHelper to
        // exist, which init_BR ensures by calling this last.
        this.server_address = "senter-online.cn";
        this.server_port = 10002;
        mBlueReaderHelper.setServerAddress(this.server_address);
        mBlueReaderHelper.setServerPort(this.server_port);
    }
}
