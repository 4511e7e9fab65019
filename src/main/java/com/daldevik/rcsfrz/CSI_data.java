/*
 * Holds one CSI record for the logged-in user: account fields, a resolved city, and a list of pay
 * items that decide which feature modules may run. Lookups match a pay item by name among entries
 * whose csitype equals this record's csitype. pay_module_b decides whether a module may run, and
 * pay_module_sure turns an unpaid item into a free one. Both report status changes to the server
 * through web_implement_c, which posts on a new thread and hands the reply back through a Handler
 * that shows a dialog on failure. set_city reads the city maps held in Activity_Main.MG.
 */
package com.daldevik.rcsfrz;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * CSI 数据
 */
public class CSI_data {
    //CSI类型定义，没有分配
    public int csitype;

    //IsCarrieroperator 运营商是否自己
    public boolean IsCarrieroperator;

    //IsCarrierMsg 运营商信息
    public String IsCarrierMsg;

    public String user_name;
    public String user_phone;

    public String IP_PPD;
    public String ACCOUNT_name;
    public String type_name;                    //业务类型
    public String ACCOUNT_PASSWORD;             //登录后台账号
    public String two_Service_port;             //单位的路径

    public String IMEI_message;                 //IMEI  or IMSI
    public boolean IsNeedPay;                   //是否需要支付

    public String city;                         //城市
    public String city_id;                      //城市id

    /**
     * Filled through add_pay and never pruned here, so the same name and csitype can appear more
     * than once; pay_module_b, pay_module and pay_state act on the first such entry.
     */
    public ArrayList<pay_data_c> data_pay;     //支付项目

    public CSI_data(){
        data_pay=new ArrayList<>();

        user_name="";
        user_phone="";

        IP_PPD="";
        ACCOUNT_name="";
        type_name="";
        ACCOUNT_PASSWORD="aaaa";
        two_Service_port="";
        IMEI_message="";
        IsNeedPay=false;
        city="";
        city_id="";
        csitype=-1;
    }
    /**
     * Resolves a city id to its name by reverse lookup: each map is keyed by name with the id as
     * value, so it scans the entries and takes the first key whose value equals the id.
     * Open_cityMap is tried first and cityMap only if that finds nothing. If neither map matches,
     * both city and city_id end up empty, so an unknown id is never kept. Example: an id present
     * only in cityMap under key X leaves city X and keeps the id.
     */
    public void set_city(String city_id_s){
        city="";
        city_id=city_id_s;
        //线上
        {
            Set<Map.Entry<String, String>> set = Activity_Main.MG.Open_cityMap.entrySet();
            for (Map.Entry<String, String> me : set) {
                // equals is called on the stored id, so a null argument throws here instead of
                // clearing the fields.
                if (city_id.equals(me.getValue()) ) {
                    city=me.getKey();
                    break;
                }
            }
        }
        //线上没查到
        if(city.length()<1) {
            Set<Map.Entry<String, String>> set = Activity_Main.MG.cityMap.entrySet();
            for (Map.Entry<String, String> me : set) {
                if (city_id.equals(me.getValue())) {
                    city = me.getKey();
                    break;
                }
            }
        }
       if(city.length()<1) {
           city="";
           city_id="";
       }
    }
    public void add_pay(int productid_i,String pname_s,double price_d,int cat_id_i,String areacode_s,String remarks_s,int csitype_i,int scitype_i,int status_i,String startdate,String enddate){
        data_pay.add(new pay_data_c(productid_i,pname_s,price_d,cat_id_i,areacode_s,remarks_s,csitype_i, scitype_i,status_i, startdate,enddate));
    }

    /**
     * Returns true only when the first matching item has status 0. Status -1 or -2 returns false
     * and changes nothing. Any other status is decremented, reported to the server, and still
     * returns false. Example: status 3 becomes 2, its productid is posted, and the result is
     * false. No match also gives false.
     */
    public boolean pay_module_b(String module_name){
        //判断是否收费模块
        if(module_name.indexOf("个人缴费")<0&&IsCarrieroperator){     //如果是个人缴费，那就都走收费
            return false;
        }

        //查看是否收费
        for(int i=0;i<data_pay.size();i++) {
            if(data_pay.get(i).pname.equals(module_name)&&data_pay.get(i).csitype==csitype) {
                if (data_pay.get(i).status == 0) {
                    return true;
                } else if (data_pay.get(i).status == -1) {
                    //不收费，但是不能运行
                    return false;
                } else if (data_pay.get(i).status == -2) {
                    //等待付费
                    return false;
                } else {
                    // The count drops locally before the server call and stays lowered whatever
                    // that call returns.
                    data_pay.get(i).status--;
                    web_implement_c(data_pay.get(i).productid);
                    return false;
                }
            }
        }
        return false; //没有搜索到
    }

    /**
     * Only an item waiting for payment (-2) changes: it becomes 0, so later pay_module_b calls
     * return true, and the change is posted. The loop does not stop at the first match, so every
     * duplicate entry with that name and csitype is updated and posted.
     */
    public void pay_module_sure(String module_name){
        //判断是否收费模块
        if(module_name.indexOf("个人缴费")<0&&IsCarrieroperator){
            return;
        }

        //付费成功
        for(int i=0;i<data_pay.size();i++) {
            if(data_pay.get(i).pname.equals(module_name)&&data_pay.get(i).csitype==csitype) {
                if(data_pay.get(i).status==0){
                    //免费，不变
                }else if(data_pay.get(i).status==-1) {
                    //不收费，但是不能运行,就什么都不变了
                }else if(data_pay.get(i).status==-2) {
                    //等待付费才会修改
                    data_pay.get(i).status=0;
                    web_implement_c(data_pay.get(i).productid);
                }
            }
        }
    }

    /********************
     * 查找当前CSI类型下指定名称的支付项目，没有则返回null
     */
    public pay_data_c pay_module(String module_name){
        for(int i=0;i<data_pay.size();i++) {
            if(data_pay.get(i).pname.equals(module_name)&&data_pay.get(i).csitype==csitype) {
                return data_pay.get(i);
            }
        }
        return null;
    }

    /**
     * Overwrites the status of the first matching item only. No server call is made here.
     */
    public void pay_state(String module_name, int state){
        for(int i=0;i<data_pay.size();i++) {
            if(data_pay.get(i).pname.equals(module_name)&&data_pay.get(i).csitype==csitype) {
                data_pay.get(i).status=state;
                break;
            }
        }
    }

    /********************************************
     * 数据信息
     *********************************************/
    public static class pay_data_c{
        /******************
         * productid	产品id
         * pname	产品
         * price	价格
         * cat_id	分类
         * areacode	类型
         * remarks	描述
         */
        public pay_data_c(int productid_i,String pname_s,double price_d,int cat_id_i,String areacode_s,String remarks_s,int csitype_i,int scitype_i,int status_i,String startdate_s,String enddate_s){
            productid=productid_i;
            pname=pname_s;
            price=price_d;
            cat_id=cat_id_i;
            areacode=areacode_s;
            remarks=remarks_s;
            csitype=csitype_i;
            scitype=scitype_i;
            status=status_i; // -2 未付款，-1 不操作
            // 正数：次数
            //等于0 不收费
            startdate=startdate_s;
            enddate=enddate_s;
        }
        public int productid;
        public String pname;
        public double price;
        public int cat_id;
        public String areacode;
        public String remarks;
        public int csitype;
        public int scitype;
        public int status;
        public String startdate;
        public String enddate;
    }

    //数据变量
    public Handler mHandler_web_api_p_u;
    /**
     * Shared by every web_implement_c call. Each call overwrites the same three keys, so the map
     * holds the latest request.
     */
    SortedMap<String, String> param_p_u = new TreeMap<String, String>();
    /******************************************
     * 新接口
     */
    private void web_implement_c(final int productid){
        MyLog.i("减少核查次数","进入方法");
        //接口方法
        mHandler_web_api_p_u = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: // 访问WebService，得到结果
                        String result = (String) msg.obj;
                        // A null reply is treated as a timeout. A reply that does not parse into
                        // BaseDto becomes code 700 with the raw text as its message, so it still
                        // reaches the failure dialog. Code 200 shows nothing.
                        if (result != null) {
                            BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
                            if (bsedto == null) {
                                bsedto = new BaseDto();
                                bsedto.Code = 700;         // 错误代码
                                bsedto.Msg = result;    // 错误信息
                            }
                            if (bsedto.Code != 200)         // 服务端或用户自己错误
                            {
                                MyLog.i("减少核查次数", "减少核查次数失败" + ",Code:" + bsedto.Code
                                        + "错误内容:" + bsedto.Msg);
                                new AlertDialog.Builder(Activity_Main.main_Activity)
                                        .setTitle("减少核查次数失败")
                                        .setMessage(bsedto.Msg)// 内容
                                        .setPositiveButton("确定", null)
                                        .show();
                            }
                        } else {
                            MyLog.i("连接超时", "连接超时.");
                            new AlertDialog.Builder(Activity_Main.main_Activity)
                                    .setTitle("Web注册失败")
                                    .setMessage("连接超时,稍后再试")// 内容
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        //参数set
        param_p_u.put("action", "update");
        param_p_u.put("obname", "status");

        SortedMap<String, String> paramdata = new TreeMap<String, String>();
        paramdata.put("UserId",Activity_Main.MG.get_user_ID());
        paramdata.put("ProductId",""+productid);

        // TreeMap keeps its keys sorted, so the JSON lists ProductId before UserId.
        String json=new Gson().toJson(paramdata);

        param_p_u.put("jsondata", json);
        MyLog.i("web新接口json", json);

        //新建独立线程
        new Thread(new Runnable() {
            public void run() {
                String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
                MyLog.i("web新接口path", web_path);
                String result = WebServiceUtils.HttpRequest(web_path, param_p_u, "UTF-8", "POST");
                Message msg=new Message();
                msg.what=0;
                msg.obj=result;
                // The field is read only when the reply arrives. If another call has replaced the
                // handler in the meantime, the newer handler receives this reply.
                mHandler_web_api_p_u.sendMessage(msg);
            }
        }).start();
    }

}
