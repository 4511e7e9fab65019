// Stand-in for IWXAPIEventHandler of the WeChat open SDK: the app's callback screen that takes WeChat's answer.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Unlike the WeChat SDK interface, this stub has no onReq.
 */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
