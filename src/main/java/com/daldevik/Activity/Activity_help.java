/*
 * An Android screen that shows one of three help panels (notes, review instructions and general
 * help) inside a single container, with three tab buttons to switch between them and a highlight
 * on the active tab. On creation it sizes its root layout from the display, starts a background
 * request for the review-instruction text, and opens the panel chosen by the static a_ID. The
 * request thread hands its raw response to a main-thread Handler. That Handler parses the response
 * into shsm_s, redraws the review panel if it is showing, or hides that tab when the server asks.
 * Mode 4 also starts a ten-second countdown during which closing is blocked.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.GifView;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;

import java.util.SortedMap;
import java.util.TreeMap;

public class Activity_help extends Activity {
    /**
     * Set by the caller before the screen starts to choose the first panel: 1 notes, 2 review, 3
     * help, 4 review plus countdown. Any other value shows no panel and leaves ID at -1. Nothing
     * in this class resets it, so the value carries over to the next launch.
     */
    public static int a_ID = 0;
    /**
     * Panel currently shown (1, 2 or 3; -1 for none). Each switch_ method returns at once when
     * asked for the panel already shown. The response handler sets it back to -1 to force a
     * redraw.
     */
    int ID = -1;
    LinearLayout LL_v;
    Button button_off;
    Button button_1;
    Button button_2;
    Button button_3;
    public Handler mHandler_web_api_c;
    /**
     * Stays empty until a successful response fills it. While empty, switch_acheck shows the
     * animated fallback panel from shsm_bd instead of text.
     */
    public String shsm_s = "";//审核说明

    /**
     * Seconds left before the screen may be closed. It starts at 0, so a_close works at once
     * unless attention_v has run.
     */
    int attention_time = 0;
    Handler mHandler_ACCOUNT;

    /**
     * Used as the log tag and as the prefix of the failure dialog title.
     */
    String name = "查询审核说明";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);


        // The root layout becomes the display size minus two margins converted by
        // Method_General.dip2px. For example, if dip2px returns 60 for 20, a display 1080 px wide
        // gives a width of 1020.
        WindowManager wm = this.getWindowManager();

        ConstraintLayout cl = findViewById(R.id.activity_help_cl);
        ViewGroup.LayoutParams lp = cl.getLayoutParams();//获得当前控件的布局
        lp.width = wm.getDefaultDisplay().getWidth() - Method_General.dip2px(Activity_Main.main_Activity, 20.0F);//设置当前控件布局的宽度
        lp.height = wm.getDefaultDisplay().getHeight() - Method_General.dip2px(Activity_Main.main_Activity, 70.0F);
        cl.setLayoutParams(lp);//将设置好的布局参数应用到控件中


        // The response is delivered through a Handler on this main thread, so it cannot be handled
        // before onCreate returns. The buttons assigned below are therefore set by the time the
        // handler touches button_2.
        web_implement_c();

        button_off = findViewById(R.id.help_button_off);
        button_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_close();
            }
        });


        LL_v = findViewById(R.id.activity_help_v);


        button_1 = findViewById(R.id.help_button);
        button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch_attention();
            }
        });

        button_2 = findViewById(R.id.help_button_check);
        button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch_acheck();
            }
        });

        button_3 = findViewById(R.id.help_button_Return);
        button_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch_help();
            }
        });


        // Opens the first panel; case 4 shows the review panel and then starts the close
        // countdown.
        switch (a_ID) {
            case 1:
                switch_attention();
                break;
            case 2:
                switch_acheck();
                break;
            case 3:
                switch_help();
                break;
            case 4:
                switch_acheck();
                attention_v();
                break;
            default:
                break;
        }


    }

    /**
     * Starts a 10-second lock on closing: greys the close button, counts down once a second on its
     * label, and turns it red with "×" when the count reaches zero.
     */
    public void attention_v() {
        attention_time = 10;
        button_off.setBackgroundColor(0xFF626262);

        // Created on the main thread, so the ticks run where the button may be changed. When the
        // count hits 0, the "0s" label is replaced by "×" in the same call.
        mHandler_ACCOUNT = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:

                        attention_time--;

                        button_off.setText(attention_time + "s");
                        if (attention_time <= 0) {
                            button_off.setBackgroundColor(0xFFFC3C17);
                            button_off.setText("×");
                        }
                        break;
                    default:
                        break;
                }
            }
        };


        // Ticker thread: sleeps one second, posts a tick, then stops once the count is at or below
        // zero. It checks the count right after posting, before that tick may have been handled.
        // An extra tick can then push the count to -1, but the label still ends as "×". An
        // interrupt is only logged and the loop goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        mHandler_ACCOUNT.sendEmptyMessage(0);
                        if (attention_time <= 0) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }


    /**
     * Shared by the close button and the back key; while the countdown runs it returns without
     * closing.
     */
    public void a_close() {
        if (attention_time <= 0) {
            MyLog.i("关闭帮助窗口", "");
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass method is not called, so the back key only closes the screen through
        // a_close, which honours the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
            a_close();
        }
        return false;
    }


    public void switch_attention() {
        // The guard skips rebuilding when this panel is already shown; the response handler clears
        // ID to get past it.
        if (ID != 1) {
            ID = 1;

            TextView v = findViewById(R.id.help_textView_Title);
            v.setText("注意事项");
            LL_v.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            // Inflated with no parent. The view with id help_a is then taken from the inflated
            // tree and placed as the container's only child.
            ConstraintLayout ls = (ConstraintLayout) inflater.inflate(R.layout.activity_help_a, null);//找到文件布局，装换为View对象。
            ls = ls.findViewById(R.id.help_a);
            LL_v.addView(ls);


            // Tab style rule used by all three switch methods: the active tab is light grey with
            // black text, and the other two are blue with white text.
            button_1.setBackgroundColor(0xFFF0F0F0);
            button_1.setTextColor(0xFF000000);
            button_2.setBackgroundColor(0xFF1A82E7);
            button_2.setTextColor(0xFFFFFFFF);
            button_3.setBackgroundColor(0xFF1A82E7);
            button_3.setTextColor(0xFFFFFFFF);
        }
    }

    public void switch_acheck() {
        // Shows the fetched text when present, and otherwise the animated fallback. The title is
        // set either way.
        if (ID != 2) {
            ID = 2;

            TextView v = findViewById(R.id.help_textView_Title);
            v.setText("审核说明");

            if (shsm_s.length() > 0) {
                LL_v.removeAllViews();
                LayoutInflater inflater = getLayoutInflater();
                ConstraintLayout ls = (ConstraintLayout) inflater.inflate(R.layout.activity_help_hq_shsm, null);//找到文件布局，装换为View对象。
                ls = ls.findViewById(R.id.help_hq_shsm);
                LL_v.addView(ls);

                // Looked up after addView, because the text view only becomes findable from the
                // activity once its panel is attached.
                v = findViewById(R.id.textView_hq_shsm);
                String str = shsm_s;
                v.setText(str);

            } else {
                shsm_bd();
            }


            button_1.setBackgroundColor(0xFF1A82E7);
            button_1.setTextColor(0xFFFFFFFF);
            button_2.setBackgroundColor(0xFFF0F0F0);
            button_2.setTextColor(0xFF000000);
            button_3.setBackgroundColor(0xFF1A82E7);
            button_3.setTextColor(0xFFFFFFFF);
        }
    }


    /**
     * Fallback review panel: replaces the container content, then fills six GifView and ImageView
     * pairs from mipmap resources. The lookups must follow addView so the ids resolve inside the
     * attached panel.
     */
    public void shsm_bd() {
        LL_v.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        ConstraintLayout ls = (ConstraintLayout) inflater.inflate(R.layout.activity_help_c, null);
        ls = ls.findViewById(R.id.help_c);
        LL_v.addView(ls);

        GifView gif1 = findViewById(R.id.gif_zm);
        gif1.setMovieResource(R.mipmap.gif_zhengmian);
        ImageView iv1 = findViewById(R.id.imageView101);
        iv1.setImageBitmap(Method_General.getBitmap(R.mipmap.gifys_zm));

        GifView gif2 = findViewById(R.id.gif_by);
        gif2.setMovieResource(R.mipmap.gif_biyan);
        ImageView iv2 = findViewById(R.id.imageView102);
        iv2.setImageBitmap(Method_General.getBitmap(R.mipmap.gifys_by));

        GifView gif3 = findViewById(R.id.gif_zz);
        gif3.setMovieResource(R.mipmap.gif_zhangzui);
        ImageView iv3 = findViewById(R.id.imageView103);
        iv3.setImageBitmap(Method_General.getBitmap(R.mipmap.gifys_zz));

        GifView gif4 = findViewById(R.id.gif_xz);
        gif4.setMovieResource(R.mipmap.gif_xiangzuo);
        ImageView iv4 = findViewById(R.id.imageView104);
        iv4.setImageBitmap(Method_General.getBitmap(R.mipmap.gifys_xz));

        GifView gif5 = findViewById(R.id.gif_xy);
        gif5.setMovieResource(R.mipmap.gif_xiangyou);
        ImageView iv5 = findViewById(R.id.imageView105);
        iv5.setImageBitmap(Method_General.getBitmap(R.mipmap.gifys_xy));


        GifView gif6 = findViewById(R.id.gif_zyyt);
        gif6.setMovieResource(R.mipmap.gif_yaotou);
        ImageView iv6 = findViewById(R.id.imageView10);
        iv6.setImageBitmap(Method_General.getBitmap(R.mipmap.gifys_zm));

    }


    public void switch_help() {
        // Builds the fixed help text by concatenating numbered sections separated by blank lines,
        // and shows it in textView_h_n inside the inflated help panel.
        if (ID != 3) {
            ID = 3;

            TextView v = findViewById(R.id.help_textView_Title);
            v.setText("帮助");
            LL_v.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            ConstraintLayout ls = (ConstraintLayout) inflater.inflate(R.layout.activity_help_h, null);//找到文件布局，装换为View对象。
            ls = ls.findViewById(R.id.help_h);
            LL_v.addView(ls);


            String str = "一、云鉴身份认证软件操作步骤：\n\n";

            str = str + "1.更新：打开云鉴身份认证软件，进入软件首页，若提示‘版本更新’，点击‘升级’，升级完成后，重新进入软件；\n\n";
            str = str + "2.注册：进入软件首页，点击右下角的‘个人’，点击‘登录’，点击‘注册’，选择需要注册人员的社保单位所在的区域，选择社保类型，输入身份证号码及密码，点击‘注册’，提示：注册成功；\n\n";
            str = str + "3.登录：注册成功后，进入登录页面，输入身份证号码和密码，点击登录，登录成功后直接进入个人页面，上面显示的是人员在社保登记的姓名及注册的手机号码；\n\n";
            str = str + "4.审核认证：点击左下角的‘主页’，点击主页上面的‘审核认证’，提示：正在排队中，请耐心等待；要保持手机一直显示在此页面，并把手机铃音开至最大；\n\n";
            str = str + "5.手机端提示：连接成功，请等待审核 或者 请正面摄像头连续眨眼时，把人脸对准手机上显示的人像框，根据提示音做出相应的动作；\n\n";
            str = str + "6.手机端提示：登记成功或者核查成功，则本次认证成功。\n\n";
            str = str + "二、注册时提示：注册失败：该区域尚未开通人像身份认证，请联系当地社保部门开通！\n\n";
            str = str + "1.请核对所选择的区县及社保类型是否正确\n\n";
            str = str + "2.请和所要注册的社保单位咨询是否开通了云鉴身份认证手机端\n\n";
            str = str + "三、注册时提示：当前所选城市没有找到所选人员，是否继续注册\n\n";
            str = str + "1. 请核对所选择的区县是否正确，如正确，请和所注册区县的社保局确认是否登记了个人基础信息；如不正确，请您点击切换城市；如您不确定您的社保城市，也可点击继续，进入软件后，可在主页右上角切换城市\n\n";
            str = str + "四、注册时提示：该人员已注册！\n\n";
            str = str + "这个身份证号码已经注册过了，可以直接登录了。\n\n";
            str = str + "五、注册时提示：获取短信验证码失败：抱歉，请确认您当前已选择正确的社保服务城市或联系所属社保单位办理社保用户。\n\n";
            str = str + "1.请核对您选择的城市是否输入正确\n\n";
            str = str + "2.请确认您的手机号是否为社保留存的社保用户手机号\n\n";
            str = str + "六、登录时提示：登录失败：https请求异常，请确认网络连接是否畅通 \n\n";
            str = str + "1.请检查手机网络是否可用\n\n";
            str = str + "2.请联系软件供应商\n\n";
            str = str + "七、审核认证时提示：云鉴身份认证：登录失败\n\n";
            str = str + "1.请检查手机网络是否可用\n\n";
            str = str + "八、审核认证时提示：云鉴身份认证：人员工资已暂停发放\n\n";
            str = str + "1.点击‘继续’，下面显示‘登录成功’，开始审核认证\n\n";
            str = str + "九、审核认证时提示：云鉴身份认证：最近一次认证成功时间为****！请等待下次通知\n\n";
            str = str + "1.本次已经认证过了，等社保再通知认证的时候再点击‘审核认证’；认证记录可以在主页的‘核查记录’查看。\n\n";
            str = str + "十、 审核认证时提示：云鉴身份认证：登录失败，请到本地社保大厅人工柜台办理业务！\n\n";
            str = str + "1.该人员不能再手机端进行认证，请到本地社保大厅人工柜台办理业务\n\n";
            str = str + "2.如有问题请联系社保局\n\n";


            v = findViewById(R.id.textView_h_n);
            v.setText(str);


            button_1.setBackgroundColor(0xFF1A82E7);
            button_1.setTextColor(0xFFFFFFFF);
            button_2.setBackgroundColor(0xFF1A82E7);
            button_2.setTextColor(0xFFFFFFFF);
            button_3.setBackgroundColor(0xFFF0F0F0);
            button_3.setTextColor(0xFF000000);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    //-------------web_api_webpath------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------


    private void web_implement_c() {
        //获取服务器数据，网络操作，必须要异步（新线程操作），否者会线程阻塞。
        if (Activity_Main.MG.get_Login_name().length() > 0) {
            // Runs only when a login name is set. Otherwise no request is made, shsm_s stays
            // empty, and the review tab keeps its animated fallback.
            MyLog.i(name, "进入方法");

            //返回接收
            mHandler_web_api_c = new Handler() {
                // Receives the raw response string on the main thread. A null result is treated as
                // a timeout and shown in a dialog. Text that JsonUtils cannot turn into a BaseDto
                // is wrapped as Code 700 with the raw text as Msg, so it falls into the failure
                // branch.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A reply that comes after the screen was closed is dropped: its window is gone.
                    if (isFinishing()) {
                        return;
                    }
                    switch (msg.what) {
                        case 0:


                            String r_data = (String) msg.obj;
                            if (r_data != null) {
                                BaseDto bsedto = JsonUtils.GetObject(r_data, BaseDto.class);
                                if (bsedto == null) {
                                    bsedto = new BaseDto();
                                    bsedto.Code = 700;
                                    bsedto.Msg = r_data;
                                }

                                // Only Code 200 updates shsm_s from Data. Any other code clears it
                                // and logs the code and message.
                                if (bsedto.Code == 200) {
                                    try {
                                        if (bsedto.Data == null) {
                                            shsm_s = "";
                                        } else {
                                            // This exact Data value switches to the notes panel
                                            // and removes the review tab from the layout instead
                                            // of storing any text.
                                            if (bsedto.Data.toString().equals("隐藏")) {
                                                switch_attention();
                                                button_2.setVisibility(View.GONE);
                                            } else {
                                                String d_tj = bsedto.Data.toString();
                                                // Turns each "+" and each CRLF into a blank line.
                                                // For example, "a+b\r\nc" becomes "a\n\nb\n\nc". The
                                                // "+" replacement runs first, so it does not touch
                                                // the CRLF pairs.
                                                d_tj = d_tj.replace("+", "\n\n");
                                                d_tj = d_tj.replace("\r\n", "\n\n");
                                                shsm_s = d_tj;
                                                // If the review panel is open it is still showing
                                                // the fallback, so ID is cleared to let
                                                // switch_acheck rebuild it with the new text.
                                                if (ID == 2) {
                                                    ID = -1;
                                                    switch_acheck();
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        MyLog.i(name, "解析数据出错");
                                        shsm_s = "";
                                    }
                                } else {
                                    shsm_s = "";
                                    MyLog.i(name, name + "失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                }
                            } else {
                                MyLog.i("连接超时", "连接超时.");
                                // Built with this activity as context; the isFinishing check above
                                // keeps it from opening on a closing screen.
                                new AlertDialog.Builder(Activity_help.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };


            // The network call runs off the main thread. Its result, which may be null, is posted
            // back as message 0.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // TreeMap keeps keys sorted, so the form fields go out as action, jsondata,
                    // obname.
                    SortedMap<String, String> param_c = new TreeMap<>();
                    param_c.put("action", "select");
                    param_c.put("obname", "remarks");


                    // Also sorted, so Gson writes account before areacode, for example
                    // {"account":"x","areacode":"y"}.
                    SortedMap<String, String> paramdata = new TreeMap<>();
                    paramdata.put("areacode", Activity_Main.MG.Select_city_id);
                    paramdata.put("account", Activity_Main.MG.get_ACCOUNT_name());

                    Gson g = new Gson();
                    String json = g.toJson(paramdata);

                    param_c.put("jsondata", json);
                    MyLog.i("web新接口json", param_c.toString());

                    // Endpoint built from the configured server base, which must end with a slash
                    // for this path to join correctly.
                    String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                    MyLog.i("web新接口path", web_path);

                    // Synchronous POST with UTF-8 form parameters. A null result later reaches the
                    // handler's timeout branch.
                    String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = result;
                    mHandler_web_api_c.sendMessage(msg);

                }
            }).start();
        }
    }


}
