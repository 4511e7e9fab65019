// Stand-in for WXAPIFactory of the WeChat open SDK: billing with no WeChat behind it. The app id
// registers, but no WeChat takes a payment request, so sendReq answers false and nothing is paid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && id.length() > 0 && id.equals(appId);
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
