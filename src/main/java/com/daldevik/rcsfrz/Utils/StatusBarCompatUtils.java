package com.daldevik.rcsfrz.Utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarCompatUtils {

    /** 设置状态栏颜色(5.0及以上) */
    public static void compat(Activity activity, int statusColor) {
        // Below API 21 nothing changes; the system-bar-background flag must be set for
        // setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(statusColor);
        }
    }
}
