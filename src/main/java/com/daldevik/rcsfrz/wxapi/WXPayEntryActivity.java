/*
 * Receives the WeChat Pay result intent and lets the SDK call onResp with the response. onResp
 * forwards the mapped outcome to Activity_pay, and the activity closes at once.
 */
package com.daldevik.rcsfrz.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.daldevik.Activity.Activity_pay;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页面(微信打开 <包名>.wxapi.WXPayEntryActivity), 结果交给 Activity_pay
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null, false).handleIntent(getIntent(), this);
        // No content view is set, so the activity finishes straight after handing off the intent.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        //微信 0:成功 -1:失败 -2:取消, Activity_pay 以1为成功
        Activity_pay.WX_pay_Result(resp.errCode == 0 ? 1 : resp.errCode);
    }
}
