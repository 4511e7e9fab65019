// Stand-in for PayReq of the WeChat open SDK: the signed order a payment request carries.
package com.tencent.mm.opensdk.modelpay;

/**
 * Unlike WeChat's PayReq, this has no extData and does not extend BaseReq.
 */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
