/*
 * Holds the app's shared mutable state in instance fields: server addresses, login and device
 * identifiers, the social-security records with a selected index, city maps, hidden and
 * in-development module lists and the Bluetooth reader address. The getters for the selected
 * record all go through get_CSI_data and give "" when nothing is selected. web_Open_city_implement
 * and get_user_Modular fill fields from asynchronous server replies, and PPD_Cancel clears the
 * login state. Static helpers cover ID-number checks, sorting, button touch feedback, network
 * queries and unit conversion.
 */
package com.daldevik.rcsfrz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.esaysidebar.EasySideBarBuilder;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.Utils_WebAPI;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局参数与通用方法
 */
public class Method_General {
    /** 一层云地址(以/结尾) */
    public String IP_first_cloud = "http://127.0.0.1:8080/";
    /** 可选一层云: rco-o, .7, .9 (新接口/旧接口) */
    public String[] IP_first_cloud_cs_new = {"http://127.0.0.1:8080/", "http://127.0.0.7:8080/", "http://127.0.0.9:8080/"};
    /**
     * Parallel to IP_first_cloud_cs_new by index; get_cs compares against both and skips index 0
     * of each.
     */
    public String[] IP_first_cloud_cs_old = {"http://127.0.0.1:8080/", "http://127.0.0.7:8080/", "http://127.0.0.9:8080/"};
    /** true 新接口(api/AppLogin/AppInvoke), false 旧接口(webregist.asmx) */
    public boolean web_api_k = true;
    /** 版本检测: -1 未检测, 0 不通过, 1 通过 */
    public int versionCode_inspect_b = -1;

    /** 人员社保数据 */
    public ArrayList<CSI_data> csi_data = new ArrayList<>();
    /**
     * Index into csi_data; when it is out of range, including any value while the list is empty,
     * get_CSI_data returns null.
     */
    public int Select_n = 0;
    public String Select_city = "";
    public String Select_city_id = "";
    /**
     * GPS_city and GPS_city_id start as 空, meaning no city located yet.
     */
    public String GPS_city = "空";
    public String GPS_city_id = "空";
    /** 注册页选择的城市 */
    public String city = "";
    /** 城市名称 - 城市编号 */
    public Map<String, String> cityMap = new HashMap<>();
    /** 开通的城市: 城市名称 - 城市编号(空为未开通) */
    public Map<String, String> Open_cityMap = new LinkedHashMap<>();
    /** 不用短信验证码的城市编号 */
    public String[] not_Verification_Code_City = new String[0];
    /** 是否需要短信验证码 */
    public boolean yzm_state = true;
    /** 查询过的城市编号, #分隔 */
    public String AreaCode_l = "";

    /**
     * Kept private behind get/set methods; PPD_Cancel blanks both.
     */
    private String Login_name = "";
    private String Login_Password = "";
    public String Login_name_id = "";
    public String user_ID = "";
    public String user_ID_2 = "";
    /** 工作人员 */
    public boolean CSI_Personnel = false;
    public String CSI_Personnel_name = "";
    /** 显示全部模块 */
    public boolean All_modules_b = false;
    /** 隐藏的模块编号 */
    public String[] Modular_hide = new String[0];
    /** 开发中的模块编号 */
    public String[] Modular_development = new String[0];

    /** 身份证认证, 公安认证, 登记状态, 核查信息, 远程锁定 */
    public int idcardverify = 0;
    public int policeverify = 0;
    public int register = 0;
    public String Check_msg = "";
    public int remotelock = 0;

    /** 蓝牙读卡器 */
    public String BR_Address = "";
    public String BR_str = "";

    /** PPD 登录 */
    public long T_login = 0;
    public int Port_PPD = 8000;
    public String Local_IP = "";
    public int nSignType = 0;

    /**
     * Only GetPhone writes these, and it turns null into "", so get_IMEI and get_IMSI never return
     * null.
     */
    private String IMEI = "";
    private String IMSI = "";

    /** 读取手机串码 */
    public void GetPhone() {
        try {
            // Without phone permission this throws SecurityException; it is logged and the fields
            // keep their previous values.
            TelephonyManager tm = (TelephonyManager) Activity_Main.main_Activity.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = tm.getDeviceId();
            IMSI = tm.getSubscriberId();
        } catch (SecurityException e) {
            MyLog.i("获取手机串码", "没有权限:" + e.getMessage());
        }
        if (IMEI == null) IMEI = "";
        if (IMSI == null) IMSI = "";
        MyLog.i("获取手机串码", "IMEI:" + IMEI + " IMSI:" + IMSI);
    }

    public String get_IMEI() {
        return IMEI;
    }

    public String get_IMSI() {
        return IMSI;
    }

    public String get_Login_name() {
        return Login_name;
    }

    public void set_Login_name(String name) {
        Login_name = name;
    }

    public String get_Login_Password() {
        return Login_Password;
    }

    public void set_Login_Password(String password) {
        Login_Password = password;
    }

    /** 工作人员手机注册码 */
    public String get_registration_code() {
        // The registration code is the IMEI, so it is "" until GetPhone has read one.
        return IMEI;
    }

    public String get_gps_city_id() {
        return GPS_city_id;
    }

    /** 当前选择的社保, 没有时返回null */
    public CSI_data get_CSI_data() {
        // Example: Select_n 0 with an empty list gives null, and each get_ helper below then
        // returns "".
        if (Select_n < 0 || Select_n >= csi_data.size()) {
            return null;
        }
        return csi_data.get(Select_n);
    }

    public String get_type_IP() {
        CSI_data csi = get_CSI_data();
        return csi == null ? "" : csi.IP_PPD;
    }

    /** 二层云地址(不以/结尾) */
    public String get_type_two_Service_port() {
        CSI_data csi = get_CSI_data();
        return csi == null ? "" : "http://" + csi.IP_PPD + ":" + csi.two_Service_port;
    }

    public String get_ACCOUNT_name() {
        CSI_data csi = get_CSI_data();
        return csi == null ? "" : csi.ACCOUNT_name;
    }

    public String get_type_name() {
        CSI_data csi = get_CSI_data();
        return csi == null ? "" : csi.type_name;
    }

    public String get_user_name() {
        CSI_data csi = get_CSI_data();
        return csi == null ? "" : csi.user_name;
    }

    public String get_user_phone() {
        CSI_data csi = get_CSI_data();
        return csi == null ? "" : csi.user_phone;
    }

    public String get_user_ID() {
        return user_ID;
    }

    /** 测试模式: 选择了测试用的一层云(.7 .9) */
    public boolean get_cs() {
        // Starts at 1: matching entry 0 of either list is not test mode.
        for (int i = 1; i < IP_first_cloud_cs_new.length; i++) {
            if (IP_first_cloud.equals(IP_first_cloud_cs_new[i]) || IP_first_cloud.equals(IP_first_cloud_cs_old[i])) {
                return true;
            }
        }
        return false;
    }

    /** HS550 手持机 */
    public boolean get_scj() {
        // Upper-casing first lets a model reported as hs550 match as well.
        return Build.MODEL.toUpperCase().contains("HS550");
    }

    /** 已选择蓝牙读卡器 */
    public boolean get_BR() {
        // Any non-empty BR_Address counts; an empty string means no Bluetooth reader is chosen.
        return BR_Address.length() > 0;
    }

    /** 注销登录 */
    public void PPD_Cancel() {
        MyLog.i("注销登录", "身份证号: " + Login_name);
        // Clears login, records and status flags; Select_n, the city choices, BR_Address,
        // CSI_Personnel and IMEI/IMSI are left as they are.
        Login_name = "";
        Login_Password = "";
        Login_name_id = "";
        user_ID = "";
        user_ID_2 = "";
        AreaCode_l = "";
        csi_data.clear();
        idcardverify = 0;
        policeverify = 0;
        register = 0;
        Check_msg = "";
        remotelock = 0;
        Modular_hide = new String[0];
        Modular_development = new String[0];
        YY_duxie Read_write = new YY_duxie();
        Read_write.xieru_shezhi();
    }

    /** 城市选择, 结果在 Activity_Main.onActivityResult(17) */
    public void open_city() {
        // Both the hot list and the full list come from Open_cityMap's keys, in the order the
        // server sent them, since the map is a LinkedHashMap.
        ArrayList<String> hotCityList = new ArrayList<>(Open_cityMap.keySet());
        String[] mIndexItems = {"定位", "开通"};
        EasySideBarBuilder builder = new EasySideBarBuilder(Activity_Main.main_Activity);
        builder.setTitle("城市选择")
                .setIndexColor(0xFF0095EE)
                .setHotCityList(hotCityList) // 热门城市
                .setIndexItems(mIndexItems) // 索引选项
                .setLocationCity(GPS_city) // 已定位城市
                .setMaxOffset(80)
                .setCityList(hotCityList.toArray(new String[hotCityList.size()]))//开通城市数据
                .start();
    }

    /** 本地城市编号 */
    private static final String[][] CITY_DATA = {
            {"山西省", "140000"}, {"太原市", "140100"}, {"大同市", "140200"}, {"阳泉市", "140300"},
            {"长治市", "140400"}, {"晋城市", "140500"}, {"朔州市", "140600"}, {"晋中市", "140700"},
            {"运城市", "140800"}, {"忻州市", "140900"}, {"临汾市", "141000"}, {"吕梁市", "141100"},
            {"盐湖区", "140802"}, {"临猗县", "140821"}, {"万荣县", "140822"}, {"闻喜县", "140823"},
            {"稷山县", "140824"}, {"新绛县", "140825"}, {"绛县", "140826"}, {"垣曲县", "140827"},
            {"夏县", "140828"}, {"平陆县", "140829"}, {"芮城县", "140830"}, {"永济市", "140881"},
            {"河津市", "140882"}, {"尧都区", "141002"}, {"曲沃县", "141021"}, {"翼城县", "141022"},
            {"襄汾县", "141023"}, {"洪洞县", "141024"}, {"古县", "141025"}, {"安泽县", "141026"},
            {"浮山县", "141027"}, {"吉县", "141028"}, {"乡宁县", "141029"}, {"大宁县", "141030"},
            {"隰县", "141031"}, {"永和县", "141032"}, {"蒲县", "141033"}, {"汾西县", "141034"},
            {"侯马市", "141081"}, {"霍州市", "141082"}};

    /** 定义参数 */
    public void initDatas() {
        // Rebuilds cityMap from CITY_DATA with names as keys and numbers as values; the clear
        // makes a repeat call leave the same contents.
        cityMap.clear();
        for (String[] c : CITY_DATA) {
            cityMap.put(c[0], c[1]);
        }
    }

    /** 获取开通城市 */
    public void web_Open_city_implement() {
        MyLog.i("获取开通城市", "进入");
        // A TreeMap keeps the request parameters sorted by key.
        SortedMap<String, String> param_c = new TreeMap<String, String>();
        param_c.put("action", "select");
        param_c.put("obname", "opencity");
        param_c.put("jsondata", "无");
        String web_path = IP_first_cloud + "api/AppLogin/AppInvoke";
        Utils_WebAPI webapi = new Utils_WebAPI();
        webapi.progressHUD_Off();//关闭进度条
        webapi.WebAPI_Request(Activity_Main.main_Activity, web_path, param_c, new Utils_WebAPI.Return_result() {
            @Override
            public void result(String result) {
                // A null result is treated as a timeout, and nothing changes.
                if (result == null) {
                    MyLog.i("连接超时", "连接超时.");
                    return;
                }
                BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                // An unparseable reply is wrapped as Code 700 with the raw text as Msg, so the one
                // failure branch below logs both cases.
                if (bsedto == null) {
                    bsedto = new BaseDto();
                    bsedto.Code = 700;
                    bsedto.Msg = result;
                }
                if (bsedto.Code != 200) {
                    MyLog.i("获取开通城市失败", "Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(JsonUtils.ToJSon(bsedto.Data));
                    // The old map is cleared only once the Data array has parsed, so a reply that
                    // is not an array keeps the previous cities.
                    Open_cityMap.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // optString gives "" for a missing areacode, which marks the city as not
                        // opened; a missing areaname throws instead.
                        Open_cityMap.put(jsonObject.getString("areaname"), jsonObject.optString("areacode"));
                    }
                } catch (JSONException e) {
                    MyLog.i("获取开通城市失败", "解析JSON失败,错误:" + e.getMessage());
                }
            }
        });
    }

    /** 获取用户模块(隐藏的, 开发中的), 完成后回调 cb */
    public void get_user_Modular(Activity activity, final Utils_WebAPI.Return_result cb) {
        // With no selected record, or one without IP_PPD, it returns at once and cb is never
        // called.
        if (get_type_IP().length() < 1) {
            return;
        }
        xml_utils xml_u = new xml_utils("select_modular", get_ACCOUNT_name());
        xml_u.no_add("ACCOUNT", get_ACCOUNT_name());
        xml_u.no_add("ICCARD", get_Login_name());
        SortedMap<String, String> param_c = new TreeMap<String, String>();
        param_c.put("action", "interface");
        param_c.put("obname", "invoke");
        param_c.put("jsondata", xml_u.get_String());
        Utils_WebAPI webapi = new Utils_WebAPI();
        webapi.progressHUD_Off();
        webapi.WebAPI_Request(activity, get_type_two_Service_port() + "/api/Interfaces/Interface", param_c, new Utils_WebAPI.Return_result() {
            @Override
            public void result(String result) {
                // Null, unparseable and non-200 replies all leave the module lists as they were.
                BaseDto bsedto = result == null ? null : JsonUtils.GetObject(result, BaseDto.class);
                if (bsedto != null && bsedto.Code == 200) {
                    try {
                        // Only the first element of the Data array is read; hide and development
                        // are comma-separated number lists.
                        JSONObject jsonObject = new JSONArray(JsonUtils.ToJSon(bsedto.Data)).getJSONObject(0);
                        Modular_hide = split_ids(jsonObject.optString("hide"));
                        Modular_development = split_ids(jsonObject.optString("development"));
                    } catch (JSONException e) {
                        MyLog.i("获取用户模块失败", "解析JSON失败,错误:" + e.getMessage());
                    }
                } else {
                    MyLog.i("获取用户模块失败", "返回:" + result);
                }
                // cb gets the raw reply on success and failure alike, null included.
                if (cb != null) {
                    cb.result(result);
                }
            }
        });
    }

    private static String[] split_ids(String ids) {
        // Needed because "".split(",") yields one empty element; "3,7" gives {"3","7"} and ""
        // gives an empty array.
        return ids.length() > 0 ? ids.split(",") : new String[0];
    }

    /** 获取网络类型和本机IP */
    public String GetCurrentNetType(Context context) {
        String type = "";
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // type stays "" when there is no connected active network.
        if (info != null && info.isConnected()) {
            type = info.getTypeName();
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Local_IP becomes the first non-loopback IPv4 address found and the search
                    // stops; with none found it keeps its old value.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        Local_IP = address.getHostAddress();
                        return type;
                    }
                }
            }
        } catch (SocketException e) {
            MyLog.i("获取本机IP", "出错:" + e.getMessage());
        }
        return type;
    }

    /** 网络是否连通 */
    public static boolean Network_state(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return info != null && info.isConnected();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5,
        // so 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static Bitmap getBitmap(int resId) {
        return BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(), resId);
    }

    /**
     * 4x5 color matrix rows for red, green, blue and alpha; the fifth column adds -50 to each
     * color channel, so a red of 200 draws as 150, while alpha is untouched.
     */
    private static final float[] BT_DARK = new float[] { 1, 0, 0, 0, -50,
            0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 };
    /**
     * Same with +50: a red of 200 draws as 250, and results above 255 are clamped.
     */
    private static final float[] BT_LIGHT = new float[] { 1, 0, 0, 0, 50,
            0, 1, 0, 0, 50, 0, 0, 1, 0, 50, 0, 0, 0, 1, 0 };
    /**
     * The identity matrix, restoring the normal look on release.
     */
    private static final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0,
            0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

    /** 按下变暗 */
    public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return touch(v, event, BT_DARK);
        }
    };

    /** 按下变亮 */
    public static final View.OnTouchListener TouchLight = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return touch(v, event, BT_LIGHT);
        }
    };

    private static boolean touch(View v, MotionEvent event, float[] selected) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The view must have a background drawable; its filter is changed in place and the
            // drawable is set again to refresh it.
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(selected));
            v.setBackgroundDrawable(v.getBackground());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
            v.setBackgroundDrawable(v.getBackground());
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        return false;
    }

    /** 冒泡排序: 按[0](时间)从新到旧, [1]为原序号 */
    public static ArrayList<long[]> bubble_sort(ArrayList<long[]> list) {
        // Sorts in place and returns the same list, largest [0] first; the strict < keeps equal
        // times in their original order. Example: times 5, 9, 7 become 9, 7, 5.
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = 0; j < list.size() - 1 - i; j++) {
                if (list.get(j)[0] < list.get(j + 1)[0]) {
                    long[] t = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, t);
                }
            }
        }
        return list;
    }

    /** 身份证验证, 通过返回"", 否则返回错误信息 */
    public static String IDCardValidate(String IDStr) throws ParseException {
        // Checked first so the substring calls below cannot throw on short input.
        if (IDStr.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        String Ai = IDStr.substring(0, 17);
        if (!Ai.matches("[0-9]+")) {
            return "身份证号码前17位都应为数字";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing requires digits 7 to 14 to form a real yyyyMMdd date; a month 13 or
        // a February 30 throws ParseException to the caller instead of rolling over.
        sdf.setLenient(false);
        Date birthday = sdf.parse(Ai.substring(6, 14));
        if (birthday.after(new Date())) {
            return "身份证出生日期无效";
        }
        int[] Wi = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String ValCode = "10x98765432";
        int sum = 0;
        // Each of the first 17 digits is multiplied by its weight in Wi, and sum % 11 indexes
        // ValCode for the expected last character. Example: a sum of 167 gives 167 % 11 = 2, so
        // the 18th character must be x, or X, since equalsIgnoreCase accepts either.
        for (int i = 0; i < 17; i++) {
            sum += (Ai.charAt(i) - '0') * Wi[i];
        }
        if (!IDStr.substring(17).equalsIgnoreCase("" + ValCode.charAt(sum % 11))) {
            return "身份证无效,不是合法的身份证号码";
        }
        return "";
    }
}
