/*
 * The main screen hosts four tab fragments under a bottom navigation bar. It also runs the startup
 * checks (phone identifiers, guide screen, network, app update), takes the result of the city
 * picker, and loads the logged-in user's records for the chosen city into the shared static state
 * in MG. Startup runs in onCreate: initViews, then the guide activity, then a network check, then
 * the update check and sound loading. On a picker result, onActivityResult calls web_implement_c.
 * That method sends a request on a worker thread, and a main-thread Handler merges the returned
 * rows into MG.csi_data. update_Select_n then re-picks the selected entry, refreshes the visible
 * fragments, and settings are saved. Handlers and callbacks reach this screen through the static
 * main_Activity, which is null once onDestroy has run.
 */
package com.daldevik.rcsfrz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.google.gson.Gson;
import com.daldevik.Activity.Face_Activity_SoundPool;
import com.daldevik.Activity.Guide_Activity;
import com.daldevik.Activity.Login_Activity;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab positions 0 to 3 map to home, all, find and personal. The bar reports selections through the
 * OnTabSelectedListener methods below.
 */
public class Activity_Main extends AppCompatActivity  implements BottomNavigationBar.OnTabSelectedListener {

    /**
     * Set in onCreate before anything else runs, so toasts, handlers and the other classes that
     * use it find the live instance. Code that runs after destruction checks it for null.
     */
    public static Activity_Main main_Activity=null;
    /**
     * Shared, static holder for phone identifiers, the city selection, the per-city service list
     * csi_data and server addresses, read and written all through this class.
     */
    public static Method_General MG =new Method_General();
    /**
     * When non-null, its update_UI, update_UI_city and update_UI_text_home_head are called on
     * resume and after the city query succeeds.
     */
    public Fragment_home FH=null;
    public Fragment_find fg_find=null;
    private BottomNavigationBar bottomNavigationBar;
    /**
     * The four tab fields below show which tab is live: onTabSelected sets all four to null and
     * then creates only the chosen one, so a null check tells whether that fragment is on screen.
     */
    public Fragment_home f_home;
    public Fragment_all f_all;
    public Fragment_find f_find;
    public Fragment_personal f_personal;
    /**
     * Static, so the sound pool is built and loaded only once for the whole process, on the first
     * onCreate that passes the network check.
     */
    public static Face_Activity_SoundPool af_SoundPool=null;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BDUpdate_b is true while the update dialog is open. Fragment setup and the blocking
        // check below are held back until that dialog is dismissed.
        if(BDUpdate_b==false)
        {
            // All four fields are null only before any tab fragment exists, so home is placed in
            // the container on the first resume. Later resumes keep whatever tab is showing.
            if(f_home==null && f_all==null && f_find==null && f_personal==null)
            {
                f_home = new Fragment_home();
                getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout_carrier, f_home).commitAllowingStateLoss();
            }
            if(f_home!=null)
            {
                if(main_Activity.FH!=null)
                {
                    main_Activity.FH.update_UI();
                }
            }
            // A value of 0 blocks use of the app: the dialog cannot be cancelled, its key listener
            // swallows Back and Menu, and its only button ends the process.
            if(MG.versionCode_inspect_b==0)
            {
                final AlertDialog alertDialog = (new AlertDialog.Builder(this)).setTitle(R.string.app_name).setCancelable(false).setMessage("服务器升级中,请稍后再试...").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        System.exit(0);
                    }
                }).create();
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                            return true;
                        } else {
                            return false; //默认返回 false
                        }
                    }
                });
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // These are statics, so they outlive the activity. Clearing main_Activity drops the
        // reference to this instance. MG stays: it is only created when the class loads.
        main_Activity=null;
        super.onDestroy();
    }

    private TextView mTextMessage;
    /**
     * Kept in a field so the download callback can change its text and enabled state after the
     * dialog method has returned.
     */
    Button button_gx;
            //防双击退出
            long L_Quit=0;
            //键盘按下活动处理函数
            public boolean onKeyDown(int keyCode, KeyEvent event){
                //获得对应类型事件的键盘码值(具体某个键)
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:{       //按下BACK键
                        long curtime =System.currentTimeMillis();
                        if(curtime-L_Quit>1000){
                            L_Quit=curtime;
                            Toast.makeText(this, "再次点击退出程序", Toast.LENGTH_SHORT).show();
                        }else{
                            System.exit(0);
                        }
                        break;
                    }
                }
                // Returns false for every key, Back included, so no key event is marked as
                // consumed here.
                return false;
            }

            private TextView txtLog;
            public Handler mHandler_web_api_c;
            SortedMap<String,String> param_c= new TreeMap<>();
            /**
             * Set true when the update dialog is shown and false in its dismiss listener. onResume
             * reads it.
             */
            boolean BDUpdate_b=false;
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Must come first: later statements and the helpers they call use main_Activity
                // rather than this.
                main_Activity=this;
                MyLog.i("APP启动", "Activity_Main.onCreate------------------------");
                setContentView(R.layout.activity_main);

                // Builds the navigation bar before any tab fragment is placed into
                // R.id.constraintLayout_carrier.
                initViews();

                // MG.GetPhone runs before the IMEI and IMSI are read. If either comes back empty,
                // only a toast is shown and startup carries on.
                MG.GetPhone();
                if(MG.get_IMEI().length()<1 ||MG.get_IMSI().length()<1 )
                {
                    Toast.makeText(main_Activity,"手机串码获取失败", Toast.LENGTH_SHORT).show();
                }
                // The guide activity is started before the network check, so it is launched
                // whether or not the network is up.
                main_Activity.A_switch(Guide_Activity.class);
                if(Method_General.Network_state(this)==false)
                {
                    // Same exit-only dialog as in onResume. The return after it skips the update
                    // check and the sound pool loading.
                    final AlertDialog alertDialog = (new AlertDialog.Builder(this)).setTitle(R.string.app_name).setCancelable(false).setMessage("当前网络不通,请先开启网络").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            System.exit(0);
                        }
                    }).create();
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                                return true;
                            } else {
                                return false; //默认返回 false
                            }
                        }
                    });
                    alertDialog.show();
                    return;
                }else
                {
                    // Runs only when the network is available. If an update dialog appears,
                    // BDUpdate_b keeps onResume from setting up fragments.
                    main_Activity.BDUpdate();
                    if(af_SoundPool==null)
                    {
                        af_SoundPool=new Face_Activity_SoundPool();
                        af_SoundPool.Load_spool(this);
                    }
                }
            }
        //选择地点
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // Request code 17 is the city picker. The chosen name comes back in the "selected"
                // extra, and the "空" value leaves the selection unchanged.
                case 17:
                    if (data != null) {
                         String city=data.getStringExtra("selected");
                        if(city.equals("空")){
                        }else{
                            // Open_cityMap gives three cases. A null code means the name is
                            // unknown, so nothing changes. An empty code means the city has no
                            // service, so the selection falls back to the GPS city. Any other code
                            // selects the city and starts the per-city query.
                            String areacode=MG.Open_cityMap.get(city);
                            if(areacode!=null)
                            {
                                if(areacode.length()<1)
                                {
                                    Toast.makeText(main_Activity,"当前选择的城市未开通服务", Toast.LENGTH_SHORT).show();
                                    MG.Select_city=MG.GPS_city;
                                    MG.Select_city_id=MG.GPS_city_id;
                                }else
                                {
                                    MG.Select_city=city;
                                    MG.Select_city_id=areacode;
                                    web_implement_c();
                                }
                                // Runs for both non-null cases, so the fallback to the GPS city
                                // also re-picks Select_n and refreshes the fragments.
                                update_Select_n();
                                // Called after the Select_city fields are set, so xieru_shezhi
                                // sees the new selection.
                                YY_duxie Read_write=new YY_duxie();
                                Read_write.xieru_shezhi();
                                boolean yzm_b=true;
                                // yzm_b becomes false if the selected id appears anywhere in
                                // not_Verification_Code_City. For example, with the list {"A","B"}
                                // and id "B", yzm_state ends false. With id "C" it ends true.
                                for(int i=0;i<MG.not_Verification_Code_City.length;i++)
                                {
                                    if(MG.Select_city_id.equals(MG.not_Verification_Code_City[i])){
                                        yzm_b=false;
                                    }
                                }
                                if(yzm_b==false){
                                    MG.yzm_state=false;
                                }else {
                                    MG.yzm_state=true;
                                }
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Resets Select_n to -1, then stores the index of the first csi_data entry whose city_id
         * equals Select_city_id. Only on a match does it refresh the login state, boot page and
         * modules, and call update_UI on each live tab fragment. With no match it leaves -1 and
         * refreshes nothing.
         */
        private void update_Select_n() {
            MG.Select_n=-1;
            for(int i=0;i<MG.csi_data.size();i++)
            {
                if((MG.csi_data.get(i).city_id).equals(MG.Select_city_id))
                {
                    MG.Select_n=i;
                    Login_Activity.get_user_state();
                    Login_Activity.web_implement_Boot_page();
                    MG.get_user_Modular(main_Activity,null);
                    if(f_home!=null)
                        f_home.update_UI();
                    if(f_all!=null)
                        f_all.update_UI();
                    if(f_personal!=null)
                        f_personal.update_UI();
                    break;
                }
            }
        }

        private void web_implement_c() {
            // Runs only when a login name is set, because that name is sent as IdCard.
            if(MG.get_Login_name().length()>0) {
                // AreaCode_l holds the ids already queried, each after a '#'. For example,
                // "#110000#310000" with Select_city_id "310000" counts as queried. A new id is
                // appended here, before the request is sent, so a later call for that city is
                // skipped even if this request fails.
                if (MG.AreaCode_l.indexOf(MG.Select_city_id) >= 0) {
                    MyLog.i("已查询过当前城市", "编号列表:" + MG.AreaCode_l + " 查询编号:" + MG.Select_city_id);
                } else {
                    MG.AreaCode_l += "#" + MG.Select_city_id;
                    MyLog.i("查询人员在当前城市的数据", "进入方法");
                    // The Handler is created on the thread that calls this method, which is the UI
                    // thread when called from onActivityResult, so handleMessage can touch views
                    // and show dialogs.
                    mHandler_web_api_c = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // A reply that comes after the screen is destroyed has no screen to show.
                            if (main_Activity == null) {
                                return;
                            }
                            switch (msg.what) {
                                case 0:
                                    String result = (String) msg.obj;
                                    if (result != null) {
                                        //查询人员在当前城市的数据
                                        BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                                        // A reply that does not parse into a BaseDto is wrapped as
                                        // Code 700 with the raw text as Msg. It then goes to the
                                        // logging branch below instead of the success path.
                                        if (bsedto == null) {
                                            bsedto = new BaseDto();
                                            bsedto.Code = 700;
                                            bsedto.Msg = result;
                                        }
                                        if (bsedto.Code == 200) {
                                            try {
                                                // Pay items come from Data2 and the service rows
                                                // from Data. Data is serialised back to JSON text so
                                                // it can be read as a JSONArray.
                                                ArrayList<CSI_data.pay_data_c> pay_data = Login_Activity.pay_data(bsedto.Data2);
                                                JSONArray jsonArray = new JSONArray(JsonUtils.ToJSon(bsedto.Data));
                                                int max_ja = jsonArray.length();
                                                if (max_ja > 0) {
                                                    int i;
                                                    //删除尚未完成的数据
                                                    for (i = MG.csi_data.size() - 1; i >= 0; i--) {
                                                        if (MG.csi_data.get(i).IP_PPD.length() < 1) {
                                                            MG.csi_data.remove(i);
                                                        }
                                                    }
                                                    // data_max is the list size before rows are
                                                    // appended, so comparing it with the size afterwards
                                                    // shows whether any row matched.
                                                    int data_max = MG.csi_data.size();
                                                    for (i = 0; i < max_ja; i++) {
                                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                        // Only rows whose ServerArea equals the selected
                                                        // city id are appended. Each new entry is filled
                                                        // field by field through the index size() - 1.
                                                        if (MG.Select_city_id.equals(jsonObject.optString("ServerArea"))) {
                                                            MG.csi_data.add(new CSI_data());
                                                            MG.csi_data.get(MG.csi_data.size() - 1).user_name = jsonObject.optString("UserName");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).user_phone = jsonObject.optString("TelePhone");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).IP_PPD = jsonObject.optString("ServerIp");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).ACCOUNT_name = jsonObject.optString("InsuranceAccount");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).type_name = jsonObject.optString("InsuranceName").replace("+", "\n");//处理web端的"+"号问题
                                                            MG.csi_data.get(MG.csi_data.size() - 1).two_Service_port = jsonObject.optString("ServerPort");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).IMEI_message = jsonObject.optString("IsCarrierMsg");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).IsNeedPay = jsonObject.optBoolean("IsNeedPay");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).set_city(MG.Select_city_id);
                                                            MG.csi_data.get(MG.csi_data.size() - 1).csitype = jsonObject.optInt("InsuranceType");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).IsCarrieroperator = jsonObject.optBoolean("IsCarrieroperator");
                                                            MG.csi_data.get(MG.csi_data.size() - 1).IsCarrierMsg = jsonObject.optString("IsCarrierMsg");
                                                            // Each pay item whose areacode equals the new
                                                            // entry's city_id is attached to it with add_pay.
                                                            // Items for other areas are skipped.
                                                            if (pay_data != null) {
                                                                for (int j = 0; j < pay_data.size(); j++) {
                                                                    if (pay_data.get(j).areacode.equals(MG.csi_data.get(MG.csi_data.size() - 1).city_id)) {
                                                                        MG.csi_data.get(MG.csi_data.size() - 1).add_pay(
                                                                                pay_data.get(j).productid,
                                                                                pay_data.get(j).pname,
                                                                                pay_data.get(j).price,
                                                                                pay_data.get(j).cat_id,
                                                                                pay_data.get(j).areacode,
                                                                                pay_data.get(j).remarks,
                                                                                pay_data.get(j).csitype,
                                                                                pay_data.get(j).scitype,
                                                                                pay_data.get(j).status,
                                                                                pay_data.get(j).startdate,
                                                                                pay_data.get(j).enddate);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // If no row matched, this break leaves the switch.
                                                    // Selection, fragment refresh and settings saving
                                                    // are skipped, though the entries with an empty
                                                    // IP_PPD have already been removed.
                                                    if (data_max == MG.csi_data.size()) {
                                                        break;
                                                    }
                                                }
                                                // Reached when rows were added or the reply array
                                                // was empty. If the city has no entry, Select_n is
                                                // set to 0 so it stays a usable index whenever
                                                // csi_data has entries.
                                                update_Select_n();
                                                if (MG.Select_n < 0) {
                                                    MG.Select_n = 0;
                                                }
                                                if (main_Activity.FH != null) {
                                                    main_Activity.FH.update_UI_city();
                                                    main_Activity.FH.update_UI_text_home_head();
                                                }
                                                YY_duxie Read_write = new YY_duxie();
                                                Read_write.xieru_shezhi();
                                                MyLog.i("查询人员在当前城市的数据", "成功");
                                            } catch (JSONException e) {
                                                MyLog.i("查询人员在当前城市的数据", "查询人员在当前城市的数据失败,解析JSON失败,错误:" + e.getMessage());
                                                new AlertDialog.Builder(main_Activity).setTitle("查询人员在当前城市的数据失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
                                                break;
                                            }
                                        } else {
                                            MyLog.i("Web查询人员在当前城市的数据", "查询人员在当前城市的数据失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                                        }
                                    } else {
                                        // A null result means WebServiceUtils.HttpRequest returned
                                        // no text. That case is shown as a connection timeout.
                                        MyLog.i("连接超时", "连接超时.");
                                        new AlertDialog.Builder(main_Activity).setTitle("Web注册失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
                                    }
                                    break;
                            }
                        }
                    };
                    // Each call has its own map, so a query still being sent keeps its own values.
                    final SortedMap<String,String> param_c= new TreeMap<>();
                    // The outer map carries action and obname plus jsondata. jsondata is the Gson
                    // text of a TreeMap, so its keys come out in sorted order: AreaCode, then
                    // IdCard.
                    param_c.put("action", "verify"); // 报文类型
                    param_c.put("obname", "idcardinfor"); // 对象名
                    SortedMap<String, String> paramdata = new TreeMap<>();
                    paramdata.put("AreaCode", MG.Select_city_id);
                    paramdata.put("IdCard", MG.get_Login_name());
                    String json = new Gson().toJson(paramdata);
                    param_c.put("jsondata", json); // json参数
                    MyLog.i("web新接口json", json);
                    // The POST blocks, so it runs on a new thread. Its result, which may be null,
                    // reaches the Handler as message what 0.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String web_path = MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                            MyLog.i("web新接口path", web_path);
                            String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = result;
                            mHandler_web_api_c.sendMessage(msg);//发送消息
                        }
                    }).start();
                }
            }
        }
        /**
         * Position of the tab selected when the bar is initialised. 0 is the home tab.
         */
        int lastSelectedPosition = 0;
        /**
         * Items are added in the order home, all, find, personal. That order fixes the positions
         * that onTabSelected switches on.
         */
        private void initViews() {
            bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.navigation);
            //设置底部导航样式
            bottomNavigationBar.setTabSelectedListener(this)
                    .setMode(BottomNavigationBar.MODE_FIXED)//设置标签的切换方式
                    .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)//设置背景色的切换方式
                    .setActiveColor("#2d8c87")//选中颜色 图标和文字
                    .setInActiveColor("#666666")//默认未选择颜色
                    .setBarBackgroundColor("#fcfcfc");//默认背景色
            //addItem添加一个按钮
            //首页 全部 发现 个人
            bottomNavigationBar.addItem(new BottomNavigationItem(R.mipmap.tab_home_selected, "主页").setInactiveIcon(ContextCompat.getDrawable(this, R.mipmap.tab_home_normal)))
                    .addItem(new BottomNavigationItem(R.mipmap.tab_all_selected, "全部").setInactiveIcon(ContextCompat.getDrawable(this, R.mipmap.tab_all_normal)))
                    .addItem(new BottomNavigationItem(R.mipmap.tab_find_selected, "发现").setInactiveIcon(ContextCompat.getDrawable(this, R.mipmap.tab_find_normal)))
                    .addItem(new BottomNavigationItem(R.mipmap.tab_personal_selected, "个人").setInactiveIcon(ContextCompat.getDrawable(this, R.mipmap.tab_personal_normal)))
                    .setFirstSelectedPosition(lastSelectedPosition)//设置默认选择的按钮
                    .initialise();//所有的设置需在调用该方法前完成
        }

        @Override
        public void onTabSelected(int position) {
            android.app.FragmentManager fm = getFragmentManager();
            android.app.FragmentTransaction transaction = fm.beginTransaction();
            f_home = null;
            f_all = null;
            f_find = null;
            f_personal=null;
            switch (position) {

                case 0:
                    //首页
                    f_home = new Fragment_home();
                    getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout_carrier, f_home).commitAllowingStateLoss();
                    break;
                case 1:
                    //全部
                    f_all = new Fragment_all();
                    getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout_carrier, f_all).commitAllowingStateLoss();
                    break;
                case 2:
                    //发现
                    f_find = new Fragment_find();
                    getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout_carrier, f_find).commitAllowingStateLoss();
                    break;
                case 3:
                    //个人
                    f_personal = new Fragment_personal();
                    getSupportFragmentManager().beginTransaction().replace(R.id.constraintLayout_carrier, f_personal).commitAllowingStateLoss();
                    break;
            }
            transaction.commit();
        }

        @Override
        public void onTabUnselected(int position) {

        }

        @Override
        public void onTabReselected(int position) {

        }


        /**
         * Starts an asynchronous check with the update SDK. The result arrives in
         * MyCPCheckUpdateCallback.
         */
        public void BDUpdate() {
            BDAutoUpdateSDK.cpUpdateCheck(this, new MyCPCheckUpdateCallback());
        }

        private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback {

            @Override
            public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
                // An install path means a package is already downloaded, so it is installed at
                // once and no dialog is shown. The dialog appears only when there is update info
                // and no such path.
                if (infoForInstall != null && !TextUtils.isEmpty(infoForInstall.getInstallPath())) {
                    BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), infoForInstall.getInstallPath());
                    return;
                } else if (info != null) {
                    BDUpdate_b=true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.this);
                    long l_size = 0;
                    // The size shown is getAppPathSize when that is positive, otherwise
                    // getAppSize.
                    if (info.getAppPathSize() > 0) {
                        l_size = info.getAppPathSize();
                    } else {
                        l_size = info.getAppSize();
                    }
                    String str_Explain = "版本更新, " + info.getAppVersionCode() + ", " + byteToMb(l_size);
                    // When getForceUpdate() is 1, the negative button text is null, so no cancel
                    // button appears, and the dialog cannot be cancelled. The second setCancelable
                    // call overrides the first.
                    builder.setTitle(str_Explain).setMessage(Html.fromHtml(info.getAppChangeLog())).setNeutralButton("升级", null).setNegativeButton(info.getForceUpdate() == 1 ? null : "取消", null).setCancelable(false).setCancelable(info.getForceUpdate() == 1 ? false : true).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BDUpdate_b=false;
                        }}).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back is consumed only for a forced update; an optional one can be skipped.
                            if (keyCode == KeyEvent.KEYCODE_BACK && info.getForceUpdate() == 1) {
                                return true;
                            } else {
                                return false; //默认返回 false
                            }
                        }});
                    // Button listeners are set after show() because getButton returns the buttons
                    // only once the dialog is built. Setting a View.OnClickListener directly also
                    // stops the default dismiss, so the dialog stays open after Upgrade is
                    // pressed.
                    final AlertDialog dialog = builder.show();
                    dialog.setCancelable(info.getForceUpdate() == 1 ? false : true);
                    button_gx=dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BDAutoUpdateSDK.cpUpdateDownloadByAs(Activity_Main.this);
                        }
                    });
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is disabled while the download runs, so repeated taps do
                            // not start more downloads.
                            button_gx.setText("更新中请稍后");
                            button_gx.setEnabled(false);
                            BDAutoUpdateSDK.cpUpdateDownload(Activity_Main.this, info, new UpdateDownloadCallback());
                        }
                    });
                }

            }

            /**
             * Divides by 1048576 (1024 × 1024). For example, 5242880 bytes gives "5.00MB".
             */
            private String byteToMb(long fileSize) {
                return String.format("%.2fMB", (float)fileSize/1048576);
            }

            private class UpdateDownloadCallback implements CPUpdateDownloadCallback {

                @Override
                public void onStart() { }

                @Override
                public void onPercent(int percent, long rcvLen, long fileSize) {
                }

                @Override
                public void onDownloadComplete(String apkPath) {
                    // The finished package is installed from the path the SDK reports. onStart,
                    // onPercent and onStop take no action.
                    BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), apkPath);
                }

                @Override
                public void onFail(Throwable error, String content) {
                    // The button is given back, so the download can be tried again.
                    button_gx.setText("升级");
                    button_gx.setEnabled(true);
                }

                @Override
                public void onStop() {
                }
            }
        }

        /**
         * Starts the given activity class with this activity as the context.
         */
        public void A_switch(Class cs){
            startActivity(new Intent(this, cs));
        }
}
