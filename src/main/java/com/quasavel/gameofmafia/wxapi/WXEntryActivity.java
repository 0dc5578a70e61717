/*
 * Passes WeChat's login answer on and closes at once. handleIntent parses the launching intent and
 * hands the response to onResp, and finish() right after means the activity never shows a screen
 * of its own.
 */
package com.quasavel.gameofmafia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravalio.platform.android.weixin.WeixinFunction;
import com.quasavel.gameofmafia.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers a sign-in by starting this activity (it must be <package>.wxapi.WXEntryActivity).
 * An authorization code goes back to the game as an intent (type "weixinCode", code), which
 * Xinyd.xinydOnNewIntent exchanges for a token; any other answer is a cancel for the WeixinFunction
 * login listener.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new IWXAPI is created on each launch with the shared APP_ID.
        WXAPIFactory.createWXAPI(this, WeixinFunction.APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Every OK answer is cast to SendAuth.Resp.
            startActivity(new Intent(this, MainActivity.class).putExtra("type", "weixinCode")
                    .putExtra("code", ((SendAuth.Resp) resp).code));
        } else if (WeixinFunction.mWXLoginListener != null) {
            WeixinFunction.mWXLoginListener.onCancel();
        }
    }
}
