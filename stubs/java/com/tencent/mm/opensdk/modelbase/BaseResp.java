// Stand-in for BaseResp of the WeChat open SDK: the answer WeChat gives the app (errCode 0 paid, -1 failed, -2 cancelled).
package com.tencent.mm.opensdk.modelbase;

/**
 * Unlike WeChat's BaseResp, this carries only errCode, without errStr or transaction.
 */
public class BaseResp {
    public int errCode;
}
