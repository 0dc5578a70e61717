package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.UUID;

/**
 * Stand-in for the WeChat open SDK's WXAPIFactory and the IWXAPI it makes (sign-in and billing
 * service, not rebuilt). The WeChat app counts as installed when the package com.tencent.mm is.
 * As WeChat does, sendReq answers by starting the app's own entry activity, <package>.wxapi.
 * WXEntryActivity for a sign-in and <package>.wxapi.WXPayEntryActivity for a payment, with the
 * answer in the intent; handleIntent turns it back into a SendAuth.Resp or PayResp. A sign-in gives
 * an authorization code for the account set with standInAccount, or ERR_USER_CANCEL when none is
 * set. A payment is ERR_USER_CANCEL unless a test called standInPay(true); then ERR_OK for the
 * request's prepay id.
 */
public class WXAPIFactory {
    private static final String EXTRA_COMMAND = "wx_command";
    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_CODE = "wx_code";
    private static final String EXTRA_STATE = "wx_state";
    private static final String EXTRA_PREPAY_ID = "wx_prepay_id";

    private static String accountOpenId;
    private static boolean pay = false;

    /** Test or start hook: the WeChat account (open id) to sign in; null clears it. */
    public static void standInAccount(String openId) {
        accountOpenId = openId;
    }

    /** Test hook: true makes WeChat Pay payments succeed, false (the default) cancels them. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        // The appId is ignored here, while the WeChat SDK ties the API it makes to that app id.
        return new StandInWXAPI(context.getApplicationContext());
    }

    private static class StandInWXAPI implements IWXAPI {
        private final Context context;

        StandInWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // Only checks that WeChat is installed; the WeChat SDK also checks that the installed
            // version supports the open API.
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            final Intent answer = new Intent();
            String entry;
            if (req instanceof SendAuth.Req) {
                entry = ".wxapi.WXEntryActivity";
                answer.putExtra(EXTRA_COMMAND, "auth");
                answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                String openId = accountOpenId;
                if (openId != null) {
                    answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                    // An authorization code naming the account it signs in.
                    answer.putExtra(EXTRA_CODE, openId + ":" + UUID.randomUUID());
                } else {
                    answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                }
            } else if (req instanceof PayReq) {
                entry = ".wxapi.WXPayEntryActivity";
                answer.putExtra(EXTRA_COMMAND, "pay");
                answer.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                answer.putExtra(EXTRA_ERR_CODE, pay ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
            } else {
                return false;
            }
            answer.setClassName(context.getPackageName(), context.getPackageName() + entry);
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(answer);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
            BaseResp resp;
            if ("auth".equals(command)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
            } else if ("pay".equals(command)) {
                PayResp payResp = new PayResp();
                payResp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                resp = payResp;
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            handler.onResp(resp);
            return true;
        }
    }
}
