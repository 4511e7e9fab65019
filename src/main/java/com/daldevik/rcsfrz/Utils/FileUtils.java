package com.daldevik.rcsfrz.Utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** 本地配置(XML及图片)存放目录, 以"/"结尾 */
    public static String getXmlPath(Context context) {
        // Builds the path only and does not create the folder; it always ends with a separator.
        return context.getFilesDir().getPath() + File.separator + "xml" + File.separator;
    }
}
