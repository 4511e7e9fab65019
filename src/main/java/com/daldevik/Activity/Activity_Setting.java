/*
 * Builds the settings screen. After layout it fills two button rows through
 * My_Button_encapsulation: the account-editing buttons are added only when
 * Activity_Main.MG.CSI_Personnel is false, and the login and logout buttons are always added. The
 * return button and the back key both close the activity. getButtonImage loads a named bitmap,
 * preferring a jpg in a local image folder and falling back to a bundled mipmap.
 */
package com.daldevik.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.My_Button_encapsulation;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.FileUtils;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.StringEncryptionUtils;

public class Activity_Setting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        //名字
        TextView text_name = (TextView) findViewById(R.id.textView_name_id2);
        text_name.setText("");
        // The rows are built in a runnable posted to the name view, so they are filled later on
        // the UI thread, after onCreate has returned, and the target layouts are looked up by id
        // inside it.
        text_name.post(new Runnable() {
            @Override
            public void run() {
                if (!Activity_Main.MG.CSI_Personnel) {
                    My_Button_encapsulation myb;
                    // Each row is given a 50dp size converted to pixels through
                    // Method_General.dip2px with the main activity as context.
                    myb = new My_Button_encapsulation((LinearLayout) findViewById(R.id.linearLayout_all_Check), 1, Method_General.dip2px(Activity_Main.main_Activity, 50.0F));
                    myb.add("myb_user", "修改登录名", 23, 4, 4, 0, 16);
                    myb.add("myb_lock", "修改密码", 22, 4, 4, 0, 16);
                    myb.add("myb_phone", "修改手机号码", 24, 4, 4, 0, 16);
                    myb.show();
                }
                My_Button_encapsulation myb;
                myb = new My_Button_encapsulation((LinearLayout) findViewById(R.id.linearLayout_all_query), 1, Method_General.dip2px(Activity_Main.main_Activity, 50.0F));
                myb.add("tab_personal_normal", "登录", 3, 4, 4, 0, 16);
                myb.add("myb_log_off", "注销", 4, 4, 4, 0, 16);
                myb.show();
            }
        });

        //返回
        ImageButton ib_return = (ImageButton) findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Setting.this.finish();
            }
        });
    }

    public Bitmap getButtonImage(String imagename) {
        // The folder is the XML path, then the result of StringEncryptionUtils.JM on the type-two
        // service port, then "image/", so the name "myb_lock" resolves to that folder plus
        // "myb_lock.jpg".
        String imagepath = FileUtils.getXmlPath(Activity_Main.main_Activity) + StringEncryptionUtils.JM(Activity_Main.MG.get_type_two_Service_port()) + "image/";
        Bitmap bitmap = ImageUtils.getImageBitmap(imagepath + imagename + ".jpg");
        if (null == bitmap) {
            //本地没有图片时使用mipmap资源
            int resId = Activity_Main.main_Activity.getResources().getIdentifier(imagename, "mipmap", "com.daldevik.rcsfrz");
            bitmap = BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(), resId);
        }
        return bitmap;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        // false is returned for every key, the back key included, after finish() has been
        // requested.
        return false;
    }
}
