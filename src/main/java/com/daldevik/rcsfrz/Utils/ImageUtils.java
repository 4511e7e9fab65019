/*
 * Bitmap helpers, plus a splitter that cuts a byte buffer into length-prefixed packets.
 */
package com.daldevik.rcsfrz.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ImageUtils {

    /** 读取本地图片, 没有时返回null */
    public static Bitmap getImageBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** 按2的倍数缩小到不小于要求的宽高 */
    public static Bitmap decodeSampledBitmapFromBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Halves the size while both sides stay at or above the request. Example: 1600x1200 asked
        // for 300x300 goes to 800x600 (2), then 400x300 (4); 200x150 fails, so the result is
        // 400x300.
        while (bitmap.getWidth() / (inSampleSize * 2) >= reqWidth && bitmap.getHeight() / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / inSampleSize, bitmap.getHeight() / inSampleSize, true);
    }

    /** 分包: 每包为 4字节长度(低位在前) + 内容, 与intToBytes/byteMerger组包相反 */
    public static ArrayList<byte[]> SplitDataPackage(byte[] data) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Each packet is a 4-byte little-endian length followed by that many bytes; trailing bytes
        // fewer than 4 are ignored.
        while (buffer.remaining() >= 4) {
            byte[] content = new byte[buffer.getInt()];
            buffer.get(content);
            list.add(content);
        }
        return list;
    }
}
