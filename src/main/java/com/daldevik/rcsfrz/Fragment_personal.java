/*
 * Builds the personal tab: name, phone and login id, the current insurance type with a chooser,
 * and two button lists that differ by Activity_Main.MG.CSI_Personnel. The view and F_open are
 * static so that other code can call the static type_update, personal_update and type_More without
 * an instance. type_update and personal_update write to the view only while F_open is true, which
 * onResume sets and onStop clears. update_UI is posted after inflation and rebuilt on resume only
 * when the mode no longer matches gzry_UI. type_More lets the user pick a csi_data entry and
 * pushes that choice into MG, the login helpers and the saved settings.
 */
package com.daldevik.rcsfrz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevik.Activity.Login_Activity;
import com.daldevik.rcsfrz.Utils.FileUtils;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.StringEncryptionUtils;

public class Fragment_personal extends Fragment {
    public static View view;
    /**
     * True only between onResume and onStop; during the first onCreateView it is still false, so
     * the updates there have no effect and onResume repeats them.
     */
    public static boolean F_open = false;
    public My_Button mb_Logout;  // 注销
    /**
     * Holds the CSI_Personnel value that the buttons were last built for, and is compared in
     * onResume.
     */
    boolean gzry_UI = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_personal,container,false);
        personal_update();
        ImageButton ib_my_news = view.findViewById(R.id.imageButton_my_news);
        ib_my_news.setOnTouchListener(Method_General.TouchDark);
        ib_my_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                My_Button.Button_Click(35, "个人消息查看");
            }
        });
        // Posted for the same reason as on the home tab: it runs after the new view has been laid
        // out.
        view.post(new Runnable() {
            @Override
            public void run() {
                update_UI();
            }
        });
        type_update(); // 社保类型更新
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        F_open=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        F_open=true;
        personal_update();
        type_update();
        // Rebuilds only when CSI_Personnel differs from gzry_UI, that is, when the mode changed
        // since the last build.
        if (Activity_Main.MG.CSI_Personnel && !gzry_UI) {
            update_UI();
        } else if (!Activity_Main.MG.CSI_Personnel && gzry_UI) {
            update_UI();
        }
    }

    public void update_UI(){
        //功能
        ((LinearLayout) view.findViewById(R.id.LinearLayout_personal_function)).removeAllViews();
        int layout_id = R.id.LinearLayout_personal_function;
        My_Button_encapsulation my_button_encapsulation = new My_Button_encapsulation(view.findViewById(layout_id), 1, Method_General.dip2px(Activity_Main.main_Activity, 50));
        // Non-personnel users get five account buttons before help; personnel get only the help
        // button.
        if (!Activity_Main.MG.CSI_Personnel) {
            my_button_encapsulation.add("myb_check_record", "核查记录", 30, 4, 4, 0, 16);
            my_button_encapsulation.add("myb_account", "个人账户查询", 36, 4, 4, 0, 16);
            my_button_encapsulation.add("myb_wages", "养老金查询", 33, 4, 4, 0, 16);
            my_button_encapsulation.add("myb_apply", "个人申请", 31, 4, 4, 0, 16);
            my_button_encapsulation.add("myb_apply_record", "申请记录查询", 32, 4, 4, 0, 16);
        }
        my_button_encapsulation.add("myb_help", "帮助与注意事项", 6, 4, 4, 0, 16);
        my_button_encapsulation.show();

        // 用户菜单
        ((LinearLayout) view.findViewById(R.id.LinearLayout_personal_user)).removeAllViews();
        layout_id = R.id.LinearLayout_personal_user;
        my_button_encapsulation = new My_Button_encapsulation(view.findViewById(layout_id), 1, Method_General.dip2px(Activity_Main.main_Activity, 50));
        // Both branches add the same four user-menu buttons; only non-personnel users also get
        // settings, with code 21.
        if (Activity_Main.MG.CSI_Personnel) {//工作人员页面
            my_button_encapsulation.add("myb_report", "上报日志", 34,4,4,0,16);
            my_button_encapsulation.add("myb_rckj", "关于我们", 7,4,4,0,16);
            my_button_encapsulation.add("tab_personal_normal","登录",3,4,4,0,16);
            my_button_encapsulation.add("myb_log_off","注销",4,4,4,0,16);
        } else {//正常登陆页面
            my_button_encapsulation.add("myb_report", "上报日志", 34,4,4,0,16);
            my_button_encapsulation.add("myb_rckj", "关于我们", 7,4,4,0,16);
            my_button_encapsulation.add("tab_personal_normal","登录",3,4,4,0,16);
            my_button_encapsulation.add("myb_log_off","注销",4,4,4,0,16);
            my_button_encapsulation.add("myb_setting","设置",21,4,4,0,16);
        }
        my_button_encapsulation.show();
        if (Activity_Main.MG.CSI_Personnel) {
            gzry_UI = true;
        } else {
            gzry_UI = false;
        }
    }


    public static void type_update(){
        if (F_open){
            // An empty type name shows the placeholder.
            if ("".equals(Activity_Main.MG.get_type_name())){
                ((TextView)view.findViewById(R.id.textView_personal_type)).setText("保险类型");
            }else{
                ((TextView)view.findViewById(R.id.textView_personal_type)).setText(Activity_Main.MG.get_type_name());
            }
            // The listener is attached again on every call, replacing the previous one, so
            // repeated updates don't add extra handlers.
            ImageButton ib_more = view.findViewById(R.id.imageButton_personal_more);
            ib_more.setOnTouchListener(Method_General.TouchDark);
            ib_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    type_More();
                }
            });
            // The chooser is offered only when csi_data holds two or more types; when it is null
            // or has one entry, the button is hidden.
            if (Activity_Main.MG.csi_data != null && Activity_Main.MG.csi_data.size() >1){
                ib_more.setVisibility(View.VISIBLE);
            }else {
                ib_more.setVisibility(View.GONE);
            }
        }
    }

    public static void personal_update(){
        if (F_open){
            // An empty user name shows the placeholder "姓名"; the phone and login id are printed as
            // they are, after their labels.
            if ("".equals(Activity_Main.MG.get_user_name())){
                ((TextView)view.findViewById(R.id.textView_name)).setText("姓名");
            }else{
                ((TextView)view.findViewById(R.id.textView_name)).setText(Activity_Main.MG.get_user_name());
            }
            ((TextView)view.findViewById(R.id.textView_phone)).setText("手机号: "+Activity_Main.MG.get_user_phone());
            ((TextView)view.findViewById(R.id.textView_name_id)).setText("登录名: "+Activity_Main.MG.Login_name_id);
        }
    }
    /*******************跟换保险类型*****************/
    public static void type_More(){
        // Expects csi_data to be non-null; labels are built in list order, so the dialog index
        // equals the csi_data index.
        String[] type_name = new String[Activity_Main.MG.csi_data.size()];
        for (int i = 0;i<type_name.length;i++){
            type_name[i] = Activity_Main.MG.csi_data.get(i).type_name;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(Activity_Main.main_Activity)
                .setTitle("请选择社保类型")
                .setSingleChoiceItems(type_name, Activity_Main.MG.Select_n, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Select_n is set first because the toast, Select_city and Select_city_id
                        // below all read the entry through it; after that, user state, the boot
                        // page and the user modules are refreshed, and the settings are written
                        // before the label is updated.
                        Activity_Main.MG.Select_n = which;
                        Toast.makeText(Activity_Main.main_Activity, Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).type_name, Toast.LENGTH_SHORT).show();
                        Activity_Main.MG.Select_city = Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).city;
                        Activity_Main.MG.Select_city_id = Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).city_id;
                        Login_Activity.get_user_state();
                        Login_Activity.web_implement_Boot_page();
                        Activity_Main.MG.get_user_Modular(Activity_Main.main_Activity, null);
                        YY_duxie Read_write = new YY_duxie();
                        Read_write.xieru_shezhi();
                        ((TextView)view.findViewById(R.id.textView_personal_type)).setText(Activity_Main.MG.get_type_name());
                        // Picking a single-choice item doesn't close an AlertDialog, so it is
                        // closed here after the switch.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // AlertDialog closes itself after a button click, so the empty body is enough
                    // for cancel.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back and menu keys leaves a choice or cancel as the only ways to
                // close the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        alertDialog.show();
    }
    /**
     * Loads a named JPEG from the service image folder, and falls back to the mipmap resource with
     * the same name when the file gives no bitmap.
     */
    public Bitmap getButtonImage(String imagename){
        String imagepath =  FileUtils.getXmlPath(Activity_Main.main_Activity)+ StringEncryptionUtils.JM(Activity_Main.MG.get_type_two_Service_port())+"image/";
        Bitmap bitmap = ImageUtils.getImageBitmap(imagepath+imagename+".jpg");
        if (bitmap == null){
            int resid = Activity_Main.main_Activity.getResources().getIdentifier(imagename, "mipmap", "com.daldevik.rcsfrz");
            bitmap = BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(), resid);
        }
        return bitmap;
    }
}
