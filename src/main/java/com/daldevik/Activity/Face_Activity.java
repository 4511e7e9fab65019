package com.daldevik.Activity;

import android.os.Bundle;

import com.daldevik.rcsfrz.Activity_Main;

/**
 * The face-check screen. It runs the same session as Activity_cs; its callers set the statics
 * below before starting it, as no extras are passed.
 */
public class Face_Activity extends Activity_cs {
    /** 0 审核认证, 31 登记, 32 公安验证身份 */
    public static int Land_ID = 0;
    /** 1 from 公安验证身份, 2 inside 自助登记 */
    public static int switch_zzdj = 0;
    /** The ID number staff typed or read for this check; "" for the logged-in person. */
    public static String Login_name_temporary = "";
    /** When the last check succeeded (ms). */
    public static long operations_l = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The server gives the prompts here, not the test screen's random ones.
        cs_t_k = false;
        // A number typed or read by staff takes precedence. An empty one falls back to the
        // logged-in person.
        Login_ID = Login_name_temporary.length() > 0 ? Login_name_temporary : Activity_Main.MG.get_Login_name();
        // Land_ID is 0, 31 or 32, so it fits in a byte. These fields are set before super.onCreate
        // so they are in place when the parent's setup runs.
        Login_extra[0] = (byte) Land_ID;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void Analysis_Msg(String str_Msg) {
        // Either success text stamps the time. The parent still handles every message.
        if (str_Msg.indexOf("核查成功") >= 0 || str_Msg.indexOf("登记成功") >= 0) {
            operations_l = System.currentTimeMillis();
        }
        super.Analysis_Msg(str_Msg);
    }
}
