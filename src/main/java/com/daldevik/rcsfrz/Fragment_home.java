/*
 * Builds the home tab: a looping five-image banner, a header whose text toggles between login and
 * logout, a city label, and three button areas whose contents depend on
 * Activity_Main.MG.CSI_Personnel. onCreateView stores the fragment on the main activity, sets the
 * banner, wires the header and city clicks, and defers update_UI with view.post. onResume
 * refreshes the city and header text, and rebuilds the buttons only when CSI_Personnel no longer
 * matches gzry_UI. All state it reads lives in the shared Activity_Main.MG object. getScrolImage
 * and getButtonImage load JPEGs from a per-service folder and fall back to mipmap resources with
 * the same names.
 */
package com.daldevik.rcsfrz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.daldevik.rcsfrz.Utils.FileUtils;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.StringEncryptionUtils;

public class Fragment_home extends Fragment {
    View view;
    Spinner mySpinner_type;
    /**
     * Holds the CSI_Personnel value that the buttons were last built for, so onResume can tell
     * whether a rebuild is needed.
     */
    boolean gzry_UI = false;
    ImageView ib_home_head;
    /**********Banner循环滚动**********/
    private RollPagerView mRollViewPager;       // 轮播控件

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view creation overwrites FH, so code that reaches this fragment through the
        // main activity always gets the latest instance.
        Activity_Main.main_Activity.FH = this;
        view = inflater.inflate(R.layout.fragment_home, container, false);
        /**********轮播图片**********/
        Bitmap bmp[] = {Method_General.getBitmap(R.mipmap.home_display_1),
                Method_General.getBitmap(R.mipmap.home_display_2), Method_General.getBitmap(R.mipmap.home_display_3),
                Method_General.getBitmap(R.mipmap.home_display_4), Method_General.getBitmap(R.mipmap.home_display_5)};
        // setbanner looks up roll_view_pager inside view, so it must run after the inflate above.
        setbanner(bmp);

        // Posted rather than called directly because update_UI sizes the check button from
        // my_ll.getWidth() and getHeight(), which are still zero until the layout has been
        // measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                update_UI();
            }
        });
        ib_home_head = view.findViewById(R.id.imageButton_home_head);
        ib_home_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice reads the header text set by update_UI_text_home_head: "注销" is shown
                // only when a login name exists, so that tap sends code 4 and refreshes the
                // header, while any other text sends code 3.
                if ("注销".equals(((TextView) view.findViewById(R.id.home_head_txt)).getText().toString())) {
                    My_Button.Button_Click(4, "首页注销");
                    update_UI_text_home_head();
                } else {
                    My_Button.Button_Click(3, "首页登陆");
                }
            }
        });
        // 编辑城市信息
        TextView home_city = view.findViewById(R.id.textView_t_City);
        home_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city picker opens only outside CSI_Personnel mode; in that mode a tap does
                // nothing.
                if (!Activity_Main.MG.CSI_Personnel) {
                    Activity_Main.MG.open_city();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        update_UI_city();
        update_UI_text_home_head();
        // Rebuilds only when the mode changed since the last build: for example, gzry_UI false
        // with CSI_Personnel now true triggers update_UI, which then sets gzry_UI to true, so the
        // next resume skips the rebuild.
        if (Activity_Main.MG.CSI_Personnel && !gzry_UI) {
            update_UI();
        } else if (!Activity_Main.MG.CSI_Personnel && gzry_UI) {
            update_UI();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void update_UI() {
        ((LinearLayout) view.findViewById(R.id.linearLayout_home_main)).removeAllViews();
        int layout_id = R.id.linearLayout_home_main;
        My_Button_encapsulation my_button_encapsulation = new My_Button_encapsulation(view.findViewById(layout_id), 4, Method_General.dip2px(Activity_Main.main_Activity, 100));
        // Personnel get four buttons with text size 14, and other users get four different ones
        // with text size 16; the numbers 6, 11, 12, 16, 2, 33, 35 and 30 are the click codes
        // passed to the buttons.
        if (Activity_Main.MG.CSI_Personnel) {
            my_button_encapsulation.add("myb_help", "帮助与注意", 6, 3, 3, 0, 14);
            my_button_encapsulation.add("myb_gzry_register", "工作人员登记", 11, 3, 3, 0, 14);
            my_button_encapsulation.add("myb_gzry_check", "工作人员审核", 12, 3, 3, 0, 14);
            my_button_encapsulation.add("myb_sfz_br", "蓝牙阅读设备", 16,3,3,0,14);//蓝牙阅读设备
        } else {
            my_button_encapsulation.add("myb_check", "审核认证", 2, 3, 3, 0, 16);
            my_button_encapsulation.add("myb_wages", "养老金查询", 33, 3, 3, 0, 16);
            my_button_encapsulation.add("myb_news", "消息查看", 35, 3, 3, 0, 16);
            my_button_encapsulation.add("myb_check_record", "核查记录", 30, 3, 3, 0, 16);

        }
        my_button_encapsulation.show();
        layout_id = R.id.li_home_check;
        LinearLayout my_ll = view.findViewById(layout_id);
        my_ll.removeAllViews();
        my_button_encapsulation = new My_Button_encapsulation(my_ll, 1, Method_General.dip2px(Activity_Main.main_Activity, 100));
        if (Activity_Main.MG.CSI_Personnel) {//工作人员页面
            // The button takes the full measured size of my_ll, with its title centred at half the
            // width, 25dp down, and the smaller grey caption at 55dp.
            My_Button my_rxhc = new My_Button("myb_rx_check", "工作人员审核", 12, my_ll.getWidth(), my_ll.getHeight(), 1, 1, 0x3c3c3c, 18);
            my_rxhc.set_bottom_RGB(0xDCDDE2);
            my_rxhc.set_bmp_location(0, 0);
            my_rxhc.set_str_bold();
            my_rxhc.set_str_location(my_ll.getWidth() / 2, Method_General.dip2px(Activity_Main.main_Activity, 25));
            my_rxhc.set_aux_str("工作人员辅助审核认证", my_ll.getWidth() / 2, Method_General.dip2px(Activity_Main.main_Activity, 55), 0x5a5a5a, 12);
            my_button_encapsulation.add(my_rxhc);
        } else {//正常登陆页面
            My_Button my_rxhc = new My_Button("myb_rx_check", "审核认证", 2, my_ll.getWidth(), my_ll.getHeight(), 1, 1, 0x3c3c3c, 18);
            my_rxhc.set_bottom_RGB(0xDCDDE2);
            my_rxhc.set_bmp_location(0, 0);
            my_rxhc.set_str_bold();
            my_rxhc.set_str_location(my_ll.getWidth() / 2, Method_General.dip2px(Activity_Main.main_Activity, 25));
            my_rxhc.set_aux_str("高效快捷、安全可靠、简单便利", my_ll.getWidth() / 2, Method_General.dip2px(Activity_Main.main_Activity, 55), 0x5a5a5a, 12);
            my_button_encapsulation.add(my_rxhc);
        }

        my_button_encapsulation.show();

        LinearLayout my_ll1 = view.findViewById(R.id.il_home_convenience1);
        my_ll1.removeAllViews();
        my_button_encapsulation = new My_Button_encapsulation(my_ll1, 2, Method_General.dip2px(Activity_Main.main_Activity, 100));
        // Only non-personnel users get the four convenience entries; for personnel, show() runs
        // with nothing added, so the cleared area stays empty.
        if (!Activity_Main.MG.CSI_Personnel) {
            my_button_encapsulation.add_bmmk("myb_bm_help", "帮助与注意事项", 6, 1, 1, 0x3c3c3c, 14, "审核认证前请仔细阅读");
            my_button_encapsulation.add_bmmk("myb_bm_apply", "个人申请", 31, 1, 1, 0x3c3c3c, 14, "人工认证个人信息更改");
            my_button_encapsulation.add_bmmk("myb_bm_apply_record", "申请记录查询", 32, 1, 1, 0x3c3c3c, 14, "个人申请记录查询");
            my_button_encapsulation.add_bmmk("myb_bm_health", "养生推荐", 0, 1, 1, 0x3c3c3c, 14, "注重养生，健康一生");
        }
        my_button_encapsulation.show();
        // Recorded last so that the flag matches what has actually been drawn.
        if (Activity_Main.MG.CSI_Personnel) {
            gzry_UI = true;
        } else {
            gzry_UI = false;
        }
    }


    public void update_UI_text_home_head() {
        String str = Activity_Main.MG.get_type_name();
        // An empty type name shows the home title.
        if ("".equals(str)) {
            str = "首页";
        }
        ((TextView) view.findViewById(R.id.textView_home_head)).setText(str);
        // Login state is taken from the login name's length: an empty name shows "登录", which the
        // header click handler turns into a login request.
        if (Activity_Main.MG.get_Login_name().length() > 0) {
            ((TextView) view.findViewById(R.id.home_head_txt)).setText("注销");
        } else {
            ((TextView) view.findViewById(R.id.home_head_txt)).setText("登录");
        }
    }

    public void update_UI_city() {
        // Fallback chain: the selected csi_data entry's city when the list is non-empty and
        // Select_n >= 0, otherwise Select_city; an empty or "空" value falls back to GPS_city, then
        // to "城市". Example: csi_data empty, Select_city "空", GPS_city null gives the label "城市".
        String str = Activity_Main.MG.Select_city;
        if (Activity_Main.MG.csi_data != null && Activity_Main.MG.csi_data.size() > 0 && Activity_Main.MG.Select_n >= 0) {
            str = Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).city;
        }
        if (str == null || str.length() < 1 || str.equals("空")) {
            str = Activity_Main.MG.GPS_city;
        }
        if (str == null || str.length() < 1 || str.equals("空")) {
            str = "城市";
        }
        ((TextView) view.findViewById(R.id.textView_t_City)).setText(str);
    }
    /*************************************Banner*********************************/
    /**
     * 方法名:setbanner
     * 参数:Bitmap[]bmp轮播的图片
     * 方法解释:设置轮播
     */
    public void setbanner(Bitmap[] bmp) {
        if (mRollViewPager != null) {
            mRollViewPager = null;
        }
        // Each call binds the pager found in the current view, so a recreated view gets a fresh
        // adapter.
        mRollViewPager = view.findViewById(R.id.roll_view_pager);
        //设置切换动画时长
        mRollViewPager.setAnimationDurtion(500);
        //设置适配器
        TestLoopAdapter tla = new TestLoopAdapter(mRollViewPager);
        tla.bmp = bmp;
        // count is what getRealCount returns, so the loop cycles through exactly bmp.length pages.
        tla.count = bmp.length;
        mRollViewPager.setAdapter(tla);
        //设置圆点指示器颜色
        mRollViewPager.setHintView(new ColorPointHintView(Activity_Main.main_Activity, Color.WHITE, Color.GRAY));
    }

    /**
     * 方法名:getScrolImage
     * 参数:无
     * 返回:Bitmap[] 轮播的5张图片
     * 方法解释:获取轮播的图片
     */
    public Bitmap[] getScrolImage() {
        // Has a fixed five slots for the files home_display_1 through home_display_5.
        Bitmap[] bitmaps = new Bitmap[5];
        // The folder is the XML path, plus the service port string passed through JM, plus
        // "image/".
        String imagepath = FileUtils.getXmlPath(Activity_Main.main_Activity) + StringEncryptionUtils.JM(Activity_Main.MG.get_type_two_Service_port()) + "image/";
        for (int i = 1; i < 6; i++) {
            Bitmap bitmap = ImageUtils.getImageBitmap(imagepath + "home_display_" + i + ".jpg");
            if (bitmap != null) {
                bitmaps[i - 1] = bitmap;
            } else {
                // When the file can't be decoded, the mipmap resource of the same name in this
                // package is used instead.
                int resid = Activity_Main.main_Activity.getResources().getIdentifier("home_display_" + i, "mipmap", "com.daldevik.rcsfrz");
                bitmaps[i - 1] = BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(), resid);
            }
        }
        return bitmaps;
    }

    /**
     * 方法名:getButtonImage
     * 参数:String imagename图片名称
     * 返回:Bitmap 图片
     * 方法解释:获取图片
     */
    public Bitmap getButtonImage(String imagename) {
        // Uses the same folder and fallback rule as getScrolImage, but for a single named image.
        String imagepath = FileUtils.getXmlPath(Activity_Main.main_Activity) + StringEncryptionUtils.JM(Activity_Main.MG.get_type_two_Service_port()) + "image/";
        Bitmap bitmap = ImageUtils.getImageBitmap(imagepath + imagename + ".jpg");
        if (bitmap == null) {
            int resid = Activity_Main.main_Activity.getResources().getIdentifier(imagename, "mipmap", "com.daldevik.rcsfrz");
            bitmap = BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(), resid);
        }
        return bitmap;
    }

    /**
     * Supplies the banner pages to the looping pager; getView indexes bmp directly by position, so
     * bmp must hold at least count entries.
     */
    private class TestLoopAdapter extends LoopPagerAdapter {
        public Bitmap bmp[];

        public TestLoopAdapter(RollPagerView viewPager) {
            super(viewPager);
        }

        public int count = 0;

        @Override
        public View getView(ViewGroup container, final int position) {
            ImageView view = new ImageView(container.getContext());
            view.setImageBitmap(bmp[position]);
            // CENTER_CROP fills the whole page and crops any overflow, so images of different
            // aspect ratios show no empty bands.
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return view;
        }

        @Override
        public int getRealCount() {
            return count;
        }
    }
}
