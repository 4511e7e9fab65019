/*
 * Runs a blocking POST through WebServiceUtils.HttpRequest on a new thread, then hands the body,
 * or null on failure, to the callback on the main thread. A progress HUD is shown before the
 * request and dismissed just before the callback, unless progressHUD_Off was called earlier on
 * this instance.
 */
package com.daldevik.rcsfrz.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.SortedMap;

/**
 * 标准请求: 子线程中执行HttpRequest, 在主线程中返回结果(失败为null); 默认显示进度条
 */
public class Utils_WebAPI {
    private boolean progressHUD_b = true;

    /** 关闭进度条 */
    public void progressHUD_Off() {
        progressHUD_b = false;
    }

    public void WebAPI_Request(Activity activity, final String url, final SortedMap<String, String> params,
                               final Return_result return_result) {
        // The flag is read once per request, so turning it off later does not affect a request
        // already in flight.
        final lw_ZProgressHUD progressHUD = progressHUD_b ? lw_ZProgressHUD.getInstance(activity) : null;
        if (progressHUD != null) {
            progressHUD.show();
        }
        // Bound to the main looper so the callback can touch views although the request ran on a
        // background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Charset and method are fixed to UTF-8 and POST.
                final String result = WebServiceUtils.HttpRequest(url, params, "UTF-8", "POST");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressHUD != null) {
                            progressHUD.dismiss();
                        }
                        return_result.result(result);
                    }
                });
            }
        }).start();
    }

    public interface Return_result {
        void result(String result_s);
    }
}
