package com.daldevik.Activity;

import android.os.Bundle;

/**
 * 身份证认证 with the Bluetooth reader: reads the card as Activity_getsfz_BR does and goes on to
 * the face check for its number. switch_garz (held in Activity_getsfz_BR) is 1 for 身份证认证,
 * checked as 公安验证 (Land_ID 32), and 2 for 登记 (Land_ID 31).
 */
public class Activity_sfzrz_BR extends Activity_getsfz_BR {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate. Any value other than 2, including the initial -1, selects
        // 32.
        Face_Activity.Land_ID = switch_garz == 2 ? 31 : 32;
        super.onCreate(savedInstanceState);
    }
}
