/*
 * Starts camera capture, gallery picking and image cropping with request codes 1, 2 and 3, which
 * the calling activity matches in onActivityResult. Camera and crop files go to the external
 * storage root when it is mounted, and to the app's files directory otherwise. photograph keeps
 * the generated name in static imageName, so the result handler must read it before another
 * photograph call replaces it.
 */
package com.daldevik.rcsfrz.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * 拍照(请求码1)、相册选取(2)、剪切(3)
 */
public class PhotoUtil {
    /** 拍照生成的图片文件名, 接在存储卡(不可用时为内存)目录后 */
    public static String imageName;

    public static void photograph(Activity activity) {
        // The leading slash lets the name be appended straight onto the directory path string.
        imageName = "/" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On Android 7.0+ this is a FileProvider content URI; the write grant lets the camera app
        // save into it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, UriPathUtils.getUri(activity, dir(activity) + imageName));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 1);
    }

    public static void selectPictureFromAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 2);
    }

    /** 随机生成存放剪辑后图片的地址, 失败返回"" */
    public static String getPath(Context context) {
        // createNewFile returns false for an existing file, but the path is still returned; only
        // an IOException yields "".
        File file = new File(dir(context), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            return "";
        }
        return file.getPath();
    }

    /** 剪切图片, 结果写入outUri */
    public static void startPhotoZoom(Activity activity, Uri uri, Uri outUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Read access is for the source uri, write access for outUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // With return-data false, the cropped image is expected in outUri rather than in the
        // result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 3);
    }

    public static Bitmap convertToBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    private static File dir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        // Fallback when external storage is not mounted.
        return context.getFilesDir();
    }
}
