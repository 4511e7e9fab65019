/*
 * Home tab fragment that lays out the feature buttons in three groups and shows the current city
 * in its header. update_UI empties the check, query and other containers, then refills them from
 * flags in Activity_Main.MG. Special personnel get a reduced set; others get modules according to
 * test mode and the all-modules flag. The rebuild runs after layout on creation and again whenever
 * the tab becomes visible. update_UI_city runs on resume, and tapping the city label opens city
 * selection except for special personnel.
 */
package com.daldevik.rcsfrz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldevik.rcsfrz.Utils.FileUtils;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.StringEncryptionUtils;

public class Fragment_all extends Fragment {
    boolean isVisibleToUser = false;
    boolean CSI_Personnel_b=false;

    /**
     * Each time the tab becomes visible the buttons are rebuilt, posted to the view so it runs
     * after layout. view is set only in onCreateView, so a visible hint arriving before the view
     * exists posts nothing; onCreateView then refreshes it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            this.isVisibleToUser=true;
            if (view != null) view.post(new Runnable() {
                @Override
                public void run() {
                    // 等界面绘制后再刷新
                    update_UI();
                }
            });
        }else {
            this.isVisibleToUser=false;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Root of the inflated layout, and every view lookup in this class goes through it, so
     * update_UI and update_UI_city must not run before onCreateView.
     */
    View view; //这个变量是所有内容的总和
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_all, container, false);

        //城市点击开始启动城市查询
        TextView tv_City = view.findViewById(R.id.textView_t_City2);
        tv_City.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Special personnel get no city picker, so for them the click does nothing.
                if(!Activity_Main.MG.CSI_Personnel)//非特殊人员点击
                    Activity_Main.MG.open_city();
            }
        });
        //画出这个界面再刷新
        view.post(new Runnable() {
            @Override
            public void run() {
                update_UI();
            }
        });
        return view;
    }

    /*************************
     * 数据收集界面
     */
    public void update_UI(){
        //页面是否会自己刷新的
        CSI_Personnel_b=Activity_Main.MG.CSI_Personnel;

        /*********************************
         * 业务界面排布
         *********************************/
        ((LinearLayout)view.findViewById(R.id.linearLayout_all_Check)).removeAllViews();
        ((LinearLayout)view.findViewById(R.id.linearLayout_all_query)).removeAllViews();
        ((LinearLayout)view.findViewById(R.id.linearLayout_all_Other)).removeAllViews();
        // The containers are emptied first, so repeated calls replace the buttons rather than
        // stacking them. Special personnel get help, staff registration and review, and the reader
        // button in the first group, plus three utility buttons in the last; their query group
        // stays empty.
        if(Activity_Main.MG.CSI_Personnel){//特殊人员布局
            My_Button_encapsulation homeButton =new My_Button_encapsulation(view.findViewById(R.id.linearLayout_all_Check),4,Method_General.dip2px(Activity_Main.main_Activity,100));
            homeButton.add("myb_help","帮助与注意",6,3,3,0,14);
            homeButton.add("myb_gzry_register", "工作人员登记", 11,3,3,0,14);
            homeButton.add("myb_gzry_check", "工作人员审核", 12,3,3,0,14);
            homeButton.add("myb_sfz_br", "蓝牙阅读设备", 16,3,3,0,14);
            homeButton.show();

            My_Button_encapsulation homeButton_Other =new My_Button_encapsulation(view.findViewById(R.id.linearLayout_all_Other),4,Method_General.dip2px(Activity_Main.main_Activity,100));
            homeButton_Other.add("myb_smile","养生推荐",0,3,3,0,14);
            homeButton_Other.add("myb_rcoo", "锐创O_O", -88,3,3,0x3DB39E,14);
            homeButton_Other.add("myb_cleanup_log", "清理日志", 5,3,3,0,14);
            homeButton_Other.show();//数据的添加
        }else{
            My_Button_encapsulation homeButton =new My_Button_encapsulation(view.findViewById(R.id.linearLayout_all_Check),4,Method_General.dip2px(Activity_Main.main_Activity,100));
            homeButton.add("myb_help","帮助与注意",6,3,3,0,14);
            homeButton.add("myb_check", "审核认证", 2,3,3,0,14);
            homeButton.add("myb_register", "自助登记", 14,3,3,0,14);
            // Both authentication buttons appear only in test mode or with all modules enabled.
            // get_scj only picks which of two labels the same myb_public_authentication button
            // shows.
            if(Activity_Main.MG.get_cs()||Activity_Main.MG.All_modules_b){
                homeButton.add("myb_sfz_authentication", "身份证认证", 15,3,3,0,14);
                if(Activity_Main.MG.get_scj())
                    homeButton.add("myb_public_authentication", "证件照片验证", 13,3,3,0,14);
                else
                    homeButton.add("myb_public_authentication", "公安验证身份", 13,3,3,0,14);
            }
           //高级模块
            if(Activity_Main.MG.All_modules_b) {
                // Special personnel always get these three buttons, but others get them only with
                // the all-modules flag.
                homeButton.add("myb_gzry_register", "工作人员登记", 11,3,3,0,14);
                homeButton.add("myb_gzry_check", "工作人员审核", 12,3,3,0,14);
                homeButton.add("myb_sfz_br", "蓝牙阅读设备", 16,3,3,0,14);
            }
            homeButton.show();//数据的添加

            //查询模块
            My_Button_encapsulation queryButton =new My_Button_encapsulation(view.findViewById(R.id.linearLayout_all_query),4,Method_General.dip2px(Activity_Main.main_Activity,100));
            queryButton.add("myb_wages", "养老金查询", 33,3,3,0,14);
            queryButton.add("myb_news", "消息查看", 35,3,3,0,14);
            queryButton.add("myb_check_record", "核查记录", 30,3,3,0,14);
            queryButton.add("myb_account", "个人账户查询", 36,3,3,0,14);
            queryButton.add("myb_apply", "个人申请", 31,3,3,0,14);
            queryButton.add("myb_apply_record", "申请记录查询", 32,3,3,0,14);
            queryButton.show();

            //最后一组布置
            My_Button_encapsulation homeButton_Other =new My_Button_encapsulation(view.findViewById(R.id.linearLayout_all_Other),4,Method_General.dip2px(Activity_Main.main_Activity,100));
            homeButton_Other.add("myb_pay", "个人缴费", 40,3,3,0,14);
            homeButton_Other.add("myb_pay_cx", "个人缴费查询", 41,3,3,0,14); //个人缴费查询

            homeButton_Other.add("myb_smile","养生推荐",0,3,3,0,14);
            homeButton_Other.add("myb_rcoo", "锐创O_O", -88,3,3,0x3DB39E,14);
            homeButton_Other.add("myb_cleanup_log", "清理日志", 5,3,3,0,14);

            //支付订单查询
            homeButton_Other.add("myb_bill", "支付订单查询", 10,3,3,0,14);
            // A test button is appended only in test mode.
            if(Activity_Main.MG.get_cs())
                homeButton_Other.add("icon", "测试", -1,3,3,0,14);
            homeButton_Other.show();//数据的添加
        }
    }

    @Override
    public void onResume() {
        // Refreshing on every resume makes a city chosen elsewhere show when the user returns.
        update_UI_city();
        super.onResume();
    }

    /**
     * Picks the header text by fallback. It starts with the selected CSI record's city when
     * csi_data is non-empty and Select_n is non-negative, and otherwise with Select_city. An empty
     * value or the placeholder 空 falls back to GPS_city, and if that is also empty or 空, the label
     * 城市 is shown. Only Select_n's sign is checked, so it must also be below the list size.
     * Example: the record's city is empty and GPS_city is set, so the GPS city shows.
     */
    public void update_UI_city() {
        String CITYSET=Activity_Main.MG.Select_city;
        //有CSI数据时显示所选CSI类型中的城市
        if(Activity_Main.MG.csi_data!=null&&Activity_Main.MG.csi_data.size()>0&&Activity_Main.MG.Select_n>=0){
            CITYSET=Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).city;
        }

        if(CITYSET==null||CITYSET.length()<1||CITYSET.equals("空"))
            CITYSET=Activity_Main.MG.GPS_city;
        if(CITYSET==null||CITYSET.length()<1||CITYSET.equals("空"))
            CITYSET="城市";
        TextView tv_City = view.findViewById(R.id.textView_t_City2);
        tv_City.setText(CITYSET);
    }

    /******************************************
     * 先读取指定地址的图片，没有再从软件本身的资源读取
     ****************************************/
    public Bitmap getButtonImage(String imgName){
        // Looks for imgName plus .jpg in an image folder under the app's XML path, inside a
        // subfolder named by the service-port string after StringEncryptionUtils.JM. If no bitmap
        // loads, it falls back to the bundled mipmap of the same name.
        String Path= FileUtils.getXmlPath(Activity_Main.main_Activity)+StringEncryptionUtils.JM(Activity_Main.MG.get_type_two_Service_port())+"image/";
        Bitmap bitmap =ImageUtils.getImageBitmap(Path+imgName+".jpg");
        if(bitmap==null){
            int resIdentifier_p =Activity_Main.main_Activity.getResources().getIdentifier(imgName, "mipmap", "com.daldevik.rcsfrz");//程序自己的图片
            bitmap=BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(),resIdentifier_p);
        }
        return bitmap;
    }
}
