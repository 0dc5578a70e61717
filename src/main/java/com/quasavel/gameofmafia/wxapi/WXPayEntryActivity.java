/*
 * Turns WeChat Pay's answer into either a server check or a failure toast, and finishes right
 * after handleIntent so it never shows a screen. Only errCode ERR_OK leads to checkoutWXPayOrder,
 * and nothing from the response is passed to that call.
 */
package com.quasavel.gameofmafia.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.weixin.WeixinFunction;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat Pay answers a payment by starting this activity (it must be <package>.wxapi.
 * WXPayEntryActivity). A paid answer has the platform server confirm the order
 * (XinydUtils.checkoutWXPayOrder, which toasts the outcome); any other answer is a failed top-up.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeixinFunction.APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            XinydUtils.checkoutWXPayOrder();
        } else {
            // The toast goes to Constant.activity, not to this activity, and its text is looked up
            // through getWords.
            XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("Stored value failure"));
        }
    }
}
