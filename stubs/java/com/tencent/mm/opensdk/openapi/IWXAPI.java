// Stand-in for IWXAPI of the WeChat open SDK: the app's handle on WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /**
     * WeChat's sendReq takes any BaseReq; this one takes only a PayReq.
     */
    boolean sendReq(PayReq req);

    /** Hands WeChat's answer that opened the app's callback screen to the handler; false when the intent holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
