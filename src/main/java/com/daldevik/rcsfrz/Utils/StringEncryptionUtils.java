package com.daldevik.rcsfrz.Utils;

import java.security.MessageDigest;

public class StringEncryptionUtils {

    /** MD5加密, 32位小写; 用作按服务地址区分的目录名 */
    public static String JM(String str) {
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
                // & 0xff stops negative bytes from sign-extending, and %02x pads each byte to two
                // digits, so the result is always 32 characters; e.g. -1 gives "ff" and 10 gives
                // "0a".
                md5.append(String.format("%02x", b & 0xff));
            }
            return md5.toString();
        } catch (Exception e) {
            // Any failure returns "" instead of throwing.
            return "";
        }
    }
}
