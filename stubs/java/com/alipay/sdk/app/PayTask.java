// Stand-in for PayTask of the Alipay SDK: billing with no Alipay behind it. Every payment answers
// cancelled (resultStatus 6001); only a test that sets PayTask.paid gets the paid answer (9000), and
// then the trade is reported, as Alipay does, to the notify_url that the order string carries.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Set by a test only: payments answer paid while it is true. */
    public static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /**
     * Alipay's own notice carries the order's fields and a signature; this one posts only
     * trade_status.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        if (paid) {
            notify(orderInfo);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", paid ? orderInfo : "");
        result.put("memo", paid ? "" : "用户中途取消");
        return result;
    }

    /** Tells the merchant's server, at the order's notify_url, that the trade succeeded. */
    private static void notify(String orderInfo) {
        for (String kv : orderInfo.split("&")) {
            if (kv.startsWith("notify_url=")) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(URLDecoder.decode(kv.substring(11), "UTF-8")).openConnection();
                    c.setDoOutput(true);
                    c.getOutputStream().write("trade_status=TRADE_SUCCESS".getBytes("UTF-8"));
                    c.getResponseCode();
                    c.disconnect();
                } catch (IOException e) {
                    // the server missed the report: the order stays unpaid there
                }
            }
        }
    }
}
