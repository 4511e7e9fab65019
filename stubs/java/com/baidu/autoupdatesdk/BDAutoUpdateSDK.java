// Stand-in for BDAutoUpdateSDK of the Baidu auto-update SDK: a plain update service that has no
// newer build to offer. A check answers on the main thread with neither update information nor a
// downloaded package, so nothing is ever downloaded or installed.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {

    public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(null, null);
            }
        });
    }

    /** There is no newer build, so a download fails at once. */
    public static void cpUpdateDownload(Context context, AppUpdateInfo info, CPUpdateDownloadCallback callback) {
        callback.onFail(new IllegalStateException("no newer build"), "没有可下载的新版本");
    }

    /** Downloads through the store app; there is no store app here, so nothing starts. */
    public static void cpUpdateDownloadByAs(Context context) {
    }

    /** Only packages this service downloaded are installed, and it downloads none. */
    public static void cpUpdateInstall(Context context, String installPath) {
    }
}
