/*
 * Powers the HS550's USB module and opens the IDCardReader in onCreate, then reads on a button
 * press in an AsyncTask. A good read returns a JSON string whose text fields are listed on screen
 * and whose avatar array becomes the photo; the card number then goes to My_Button.switch_Check
 * with Land_ID set, and the screen closes. onDestroy closes the reader and cuts power, the reverse
 * of the start order.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelnofen.idcard.IDCardReader;
import cn.com.pelnofen.util.Result;

import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.My_Button;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.scj.HS550;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份证认证 on the HS550 handheld (scj): the USB power of its built-in ID-card module is switched on,
 * the module reads the card, the card shows, and the face check for its number follows.
 * switch_garz is 1 for 身份证认证, checked as 公安验证 (Land_ID 32), and 2 for 登记 (Land_ID 31).
 */
public class Activity_sfzrz_scj extends Activity {
    /**
     * Set by callers before start; -1 until then, which like 1 gives Land_ID 32.
     */
    public static byte switch_garz = -1;

    HS550 hs550 = new HS550();
    IDCardReader reader;
    Button img_b_rz;
    TextView text_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the Bluetooth reader screen's layout and hides its button3_scj_sc, which this
        // screen does not wire up.
        setContentView(R.layout.activity_getsfz_br);
        text_main = findViewById(R.id.textView38);
        findViewById(R.id.button3_scj_sc).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //模块上电
        MyLog.i("身份证模块上电", "" + hs550.PowerOnUSB());
        reader = IDCardReader.getInstance();
        MyLog.i("打开身份证模块", "" + reader.open());

        //读取
        img_b_rz = findViewById(R.id.button2_scj_dq);
        img_b_rz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onPostExecute, so a second read cannot start while one
                // runs.
                img_b_rz.setEnabled(false);
                text_main.setText("读取中,请稍后");
                new ReadTask().execute();
            }
        });
    }

    private class ReadTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected Result doInBackground(Void... params) {
            // Only this call runs off the UI thread; every view is touched in onPostExecute.
            return reader.read();
        }

        @Override
        protected void onPostExecute(Result res) {
            img_b_rz.setEnabled(true);
            // NO_CARD gets a put-the-card prompt and any other non-OK code a plain failure;
            // nothing is shown or passed on.
            if (res.error != IDCardReader.RESULT_OK) {
                String str = res.error == IDCardReader.NO_CARD ? "读卡失败,请放卡!" : "读卡失败!";
                MyLog.i("获取身份证信息失败", str + res.error);
                Toast.makeText(Activity_sfzrz_scj.this, "获取身份证信息失败," + str, Toast.LENGTH_LONG).show();
                text_main.setText(str);
                return;
            }
            String str_ic = "", str_id;
            try {
                JSONObject card = new JSONObject((String) res.data);
                String[] names = {"姓名", "性别", "民族", "出生", "住址", "身份证号码", "签发机关", "有效期"};
                String[] keys = {"name", "sex", "ethnicity", "birth", "address", "cardNo", "authority", "period"};
                // names and keys are parallel arrays; a missing key throws JSONException and the
                // whole read counts as failed.
                for (int i = 0; i < keys.length; i++)
                    str_ic += names[i] + ":" + card.getString(keys[i]) + "\n";
                JSONArray javatar = card.getJSONArray("avatar");
                byte[] avatar = new byte[javatar.length()];
                for (int j = 0; j < avatar.length; j++)
                    avatar[j] = (byte) javatar.getInt(j);
                ((ImageView) findViewById(R.id.imageView12)).setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
                str_id = card.getString("cardNo");
            } catch (JSONException e) {
                MyLog.i("身份证数据解析失败", e.getMessage());
                text_main.setText("读卡失败!");
                return;
            }
            MyLog.i("读取完成", str_ic);
            ((TextView) findViewById(R.id.textView39)).setText(str_ic);
            text_main.setText("读取完成");

            //自动提交比对
            Face_Activity.Land_ID = switch_garz == 2 ? 31 : 32;
            // Land_ID is set on the line above because Face_Activity copies it in its onCreate.
            My_Button.switch_Check(str_id);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Close before power-off, the reverse of the start order.
        reader.close();
        hs550.PowerOffUSB();
        super.onDestroy();
    }
}
