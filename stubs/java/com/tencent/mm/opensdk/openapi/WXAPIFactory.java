// Stand-in for WXAPIFactory of the WeChat open SDK: billing with no WeChat behind it. A payment request
// answers cancelled (errCode -2) to the app's callback screen <package>.wxapi.WXPayEntryActivity; only a
// test that sets WXAPIFactory.paid gets paid (0), and then the payment is first reported to the merchant's
// server, which issued the prepay session: its prepay_id is the address where the session is reported.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WXAPIFactory {
    /** Set by a test only: payments answer paid while it is true. */
    public static boolean paid = false;

    private static final String ERR_CODE = "errCode";

    /**
     * checkSignature is ignored here, unlike the WeChat SDK, which checks the WeChat app's
     * signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && id.length() > 0 && id.equals(appId);
            }

            @Override
            public boolean sendReq(final PayReq req) {
                final boolean pay = paid;
                // Nothing reaches WeChat: this stub opens the callback screen itself, which the
                // SDK leaves to WeChat.
                final Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(ERR_CODE, pay ? 0 : -2);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (pay) {
                            report(req.prepayId);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(answer);
                            }
                        });
                    }
                }).start();
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }

    private static void report(String prepayId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(prepayId).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write("result_code=SUCCESS".getBytes("UTF-8"));
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // the server missed the report: the order stays unpaid there
        }
    }
}
