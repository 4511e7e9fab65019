/*
 * Builds its form in code: an 18-character field and a button. On click the number goes through
 * Method_General.IDCardValidate; any error text is toasted and the screen stays open, otherwise
 * the static Land_ID is set from switch_garz and the number is passed to My_Button.switch_Check
 * before the screen closes.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.My_Button;

import java.text.ParseException;

/**
 * 身份证认证 on the phone without a reader: the card's number is entered and checked, then the face
 * check for that number follows. switch_garz is 1 for 身份证认证, checked as 公安验证 (Land_ID 32),
 * and 2 for 登记 (Land_ID 31).
 */
public class Activity_sfzrz extends Activity {
    /**
     * Set by callers before start; it is -1 until then, which like 1 gives Land_ID 32.
     */
    public static byte switch_garz = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(40, 40, 40, 40);
        TextView tv = new TextView(this);
        tv.setText("请输入身份证号码");
        ll.addView(tv);
        final EditText editText = new EditText(this);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18)});
        // Digits and a lowercase x only; setRawInputType afterwards asks for a text keyboard so x
        // can be typed while the listener still filters.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789x"));
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        ll.addView(editText);
        Button button = new Button(this);
        button.setText("身份证认证");
        ll.addView(button);
        setContentView(ll);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str_id = editText.getText().toString();
                String result;
                try {
                    result = Method_General.IDCardValidate(str_id);
                } catch (ParseException e) {
                    result = "身份证验证出错";
                }
                if (result.length() > 0) {
                    Toast.makeText(Activity_sfzrz.this, result, Toast.LENGTH_SHORT).show();
                    return;
                }
                MyLog.i("身份证认证", "switch_garz:" + switch_garz);
                // Face_Activity copies Land_ID in its onCreate, so it is set before switch_Check
                // is called.
                Face_Activity.Land_ID = switch_garz == 2 ? 31 : 32;
                My_Button.switch_Check(str_id);
                finish();
            }
        });
    }
}
