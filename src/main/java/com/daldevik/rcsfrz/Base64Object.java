/*
 * Turns Base64 text into a Bitmap: bad Base64 is logged and yields null, and decoded bytes that
 * are not an image also yield null from BitmapFactory.
 */
package com.daldevik.rcsfrz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Object {

    /** base64字符串转图片, 出错返回null */
    public static Bitmap base64ToBitmap(String base64Data) {
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            MyLog.i("base64转图片", "出错:" + e.getMessage());
            return null;
        }
    }
}
