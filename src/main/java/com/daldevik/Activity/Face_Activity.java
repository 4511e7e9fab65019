package com.daldevik.Activity;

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
}
