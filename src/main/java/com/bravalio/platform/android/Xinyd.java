/*
 * Static facade through which a game drives this Android SDK: initialization, startup, login,
 * third-party account binding, purchases, sharing, image picking, file helpers, and forwarding of
 * Activity lifecycle and result callbacks. Shared state lives in static fields of Constant. These
 * methods write the channel, server, mode, activity and listeners there, and other SDK classes
 * read them later; this class keeps only four private statics of its own. doPurchase,
 * doGooglePurchase and login act at once when Constant.isStartUpFinished is set, and otherwise
 * start a thread that polls that flag every 500 ms behind a loading dialog. Results of started
 * activities come back through xinydOnActivityResult, which routes each request code to a listener
 * that an earlier call stored in Constant, so the opening call must come first. The mode chosen by
 * setMode decides whether login and purchase use the SDK's own windows, silent anonymous login or
 * the CN channel object.
 */
package com.bravalio.platform.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.bravalio.platform.android.amazon.AmazonFunction;
import com.bravalio.platform.android.amazon.AmazonPurchasing;
import com.bravalio.platform.android.amazon.notification.AmazonServerHandler;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.extra.ExtraParamsProvider;
import com.bravalio.platform.android.fb.FacebookUtils;
import com.bravalio.platform.android.fb.FacebookWindow;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.google.IabHelper;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.helper.GameHelperDocumentActivity;
import com.bravalio.platform.android.line.LineFunction;
import com.bravalio.platform.android.mafia.MafiaForumActivity;
import com.bravalio.platform.android.model.PingResult;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.twitter.TwitterFunction;
import com.bravalio.platform.android.utility.PermissionManager;
import com.bravalio.platform.android.utility.PhotoClipWindow;
import com.bravalio.platform.android.utility.Ping;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.vk.VKFriend;
import com.bravalio.platform.android.vk.VKFunction;
import com.bravalio.platform.android.weibo.WeiboFunction;
import com.bravalio.platform.android.weixin.WeixinFunction;
import com.bravalio.platform.android.zombie.ZombieNavigate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only constructor is private, so callers never need an instance;
 * the nested constant holders are non-static inner classes, but their fields are compile-time
 * constants and can be read as Xinyd.Platform.X without any enclosing object.
 */
public final class Xinyd {

    private static final String TAG = "Xinyd";


    /**
     * Platform identifier constants. The values are sparse, from 1 up to the seven-digit ones, so
     * treat them as opaque keys to compare with == rather than as indexes or a range.
     */
    public class Platform {

        public static final int GAME168 = 1;
        public static final int VNWEBGAME = 2;
        public static final int THWEBGAME = 3;
        public static final int TEST = 40;


        public static final int KRWEBGAME = 58;
        public static final int YYSG123 = 59;
        public static final int COCO2GAMES = 60;
        public static final int YOTTAGAMES = 61;
        public static final int LOVAGAMES = 63;
        public static final int DELOVAGAME = 64;
        public static final int YOTTA168 = 66;

        public static final int MANGALOANDAU = 53;

        public static final int QIQIWU = 56;

        public static final int CAROLGAMES = 29;

        public static final int IDGAMELAND = 38;

        public static final int JIMU = 1045045;
        public static final int JIMU_WAI = 1045046;
        public static final int BAISHU = 1044792;

        public static final int YUNBOOU_233 = 1045043;
        public static final int YISA_234 = 1045044;
        public static final int TAIWAN168_TEST = 1045047;
        public static final int SHENGXIAO_245 = 1045061;

        public static final int POCKETSUMMONERS = 55;

        //Test
        public static final int VNWEB_TEST = 112;
        /**
         * These test identifiers sit in the same numeric space as the others, so a value picked
         * here must not clash with any entry above.
         */
        public static final int GAME168_TEST = 111;
        public static final int CARO_TEST = 129;
        public static final int YOTTA_TEST = 161;
        public static final int KRWEB_TEST = 158;
        public static final int COCO2_TEST = 160;
    }

    /**
     * Mode strings that Constant.mode is compared against with equals throughout this class;
     * setMode accepts three of them, and MODE_CN falls through its default branch to MODE_NORMAL.
     */
    public class Mode {

        public static final String MODE_NORMAL = "normal";
        public static final String MODE_ANONYMOUS_ONLY = "anonymous_only";
        public static final String MODE_CN = "cn";
        public static final String MODE_CN_CHANNEL = "cn_channel";

    }

    /**
     * Keys that tpBind switches on to choose a binding path; MOBILE matches no case there, so
     * passing it to tpBind returns without a callback.
     */
    public class TpTypes {

        public static final String GOOGLE = "google";
        public static final String FACEBOOK = "fb";
        public static final String TWITTER = "twitter";
        public static final String VK = "vk";
        public static final String MOBILE = "mobile";
        public static final String DEVICE = "anonymous";
        public static final String GOOGLE_PLAY_GAMES = "gpg";
        public static final String LINE = "line";
        public static final String AMAZON = "amazon";

    }

    /**
     * Locale codes; setLanguage only accepts a code that already has an entry in Constant.words,
     * and LANG_DEFAULT holds the same text as LANG_EN.
     */
    public class Language {

        public static final String LANG_DEFAULT = "en_EN";
        public final static String LANG_EN = "en_EN";
        public final static String LANG_US = "en_US";
        public final static String LANG_TH = "th_TH";
        public final static String LANG_VN = "vn_VN";
        public final static String LANG_ZH_CN = "zh_CN";
        public final static String LANG_ZH_TW = "zh_TW";
        public final static String LANG_JP = "ja_JP";
        public final static String LANG_KR = "ko_KR";
        public final static String LANG_INDO = "id_ID";
        public final static String LANG_DE = "de_DE";
        public final static String LANG_ES = "es_ES";
        public final static String LANG_IT = "it_IT";
        public final static String LANG_RU = "ru_RU";
        public final static String LANG_TR = "tr_TR";
        public final static String LANG_AR = "ar_SA";
        public final static String LANG_FR = "fr_FR";
    }

    /**
     * Set true when a Play Games connection fails with SIGN_IN_REQUIRED, and back to false on a
     * successful connection or on any other failure code.
     */
    private static boolean duringLoginFlag = false;

    /**
     * Counts Play Games connection failures across every client built by
     * initGooglePlayGamesClient; it is shared and static, and only the third failure resets it to
     * zero.
     */
    private static int gacConnectFailedTimes = 0;

    /**
     * Login window from normal mode; the lifecycle and result forwarding prefer it over zNavigate
     * whenever both are set.
     */
    private static Navigate mNavigate;

    /**
     * Login window shown when showLoginView is called with isactived true; it receives lifecycle
     * and result calls only while mNavigate is null.
     */
    private static ZombieNavigate zNavigate;

    private Xinyd(String i) {

    }

    public interface OnClosePayViewListener {
        void onClosed();
    }



    public interface OnTwitterShareListener {
        void onSuccess();
        void onFailure();

        void onCancel();
    }

    public interface OnVKShareListener {
        void onSuccess();
        void onFailure();

        void onCancel();
    }

    /**
     * tpBind reports -401 through onException when startup has not finished and -3001 when no user
     * is logged in; a Play Games init failure arrives through onFailed with code -1, the failure
     * text in the second argument and an empty third.
     */
    public interface TpBindListener {

        void onComplete(String tpType);

        void onFailed(int code, String tpType, String message);

        void onException(int code, Exception e);
    }

    public interface TpUnbindListener {

        void onComplete();

        void onFailed(int code, String tpType);
    }

    public interface OnFbShareWithHashTagListener {
        void onSuccess();

        void onCancel();

        void onFailed();
    }


    @Deprecated
    public interface PurchaseListener {
        void onComplete(int statusCode, String message);
    }

    @Deprecated
    public interface LoginListener {
        void onComplete(int status, String msg, XinydUser user);
    }

    /**
     * showLoginView and guestLogin store this listener in Constant.mXydLoginListener, so a later
     * login call replaces the one an earlier call registered.
     */
    public interface XydLoginListener {
        void onComplete(XinydResponse response, XinydUser user);

        void onException(XinydLoginException e);

        void onFail(int errorCode, String errorMessage);
    }

    public interface GetPlayerServerListener {
        void onComplete(ArrayList<Integer> serverList);

        void onFailed(int errorCode, String permission);
    }

    public interface InitGooglePlayGamesClientListener {
        void onComplete();

        void onFailed(String msg);
    }

    /**
     * unlockGooglePlayGamesAchievement calls onClientConnecting when the client is not yet
     * connected, and onFinished just before it sends the unlock or increment.
     */
    public interface UnlockGooglePlayGamesAchievementListener {

        void onClientConnecting();

        void onFailed();

        void onFinished();
    }

    public interface XinydGooglePlayPurchaseListener {

        void onGooglePlayPurchaseComplete(int status, String msg);
    }

    public interface GetTpUserGameInfoListener {

        void onSuccess(String resultData);

        void onFailed(String userTp, int errcode, String errMsg);

        void onException(Exception e);
    }

    public interface GetBindedTpTypesListener {
        void onComplete(String tpType);

        void onFailed(int errcode, String message);
    }

    public interface GetFacebookLikeAmountByFQLQueryCompleteListener {

        void onComplete(int likeAmount);

        void onFailed(Exception e);
    }

    public interface GetFacebookLikeAmountCompleteListener {

        void onComplete(int likeAmount);

        void onFailed(Exception e);
    }

    public interface OnUploadGameLogFileListener {

        void onSuccess();

        void onFailed(String message);
    }

    public interface FacebookDeferredAppLinkDataFetchedListener {

        public void onDeferredAppLinkDataFetched(String linkData);
    }

    public interface OnGetInvitablefriendsListener {
        void onComplete(JSONArray friendsArray);

        void onFailed(int code, String msg);

        void onException(Exception e);
    }

    public interface OnGetVKFriendsListListener {
        void onComplete(ArrayList<VKFriend> friends);

        void onFailure(String message);
    }

    /**
     * takePhoto also reports onNoSDCard when the storage or camera permission is missing, not only
     * when external storage is unmounted.
     */
    public interface OnHeadPortraitListener {
        void onComplete(String path);

        void onFailed();

        void onNoSDCard();
    }

    /**
     * checkPermission calls exactly one of these for a given permission set, chosen in the order
     * has-permission, refused-once, not-requested, no-tips.
     */
    public interface OnCheckPermissionListener {


        void onNoTips();

        void onHasPermission();

        void onNotRequest();

        void onRefusedOnce();
    }

    /**
     * requestPermission keeps this listener in Constant and, before asking the system, records
     * refusedCode 2 when a rationale should be shown and 1 otherwise.
     */
    public interface OnRequestPermissionListener {

        void onSuccess();

        void onFailed(int refuseStatus);

    }

    public interface OnReportPingResultListener {

        void onComplete(JSONArray result);
    }

    /**
     * Shared by pickupGalleryForMessage and takePhotoForMessage; xinydOnActivityResult calls
     * onFailed when request 520 or 522 comes back cancelled with a queued save path.
     */
    public interface OnGetMessageImageListener {
        void onCompleted(String path);

        void onFailed();
    }


    public interface OnSelectChatImageListener {
        void onFailed();

        void onSuccess(int imageLength, int imageSize, String imagePath);
    }

    public interface OnFbInviteFriendsListener {
        void onSuccess();

        void onFailed(int errorCode, String message);
    }


    /**
     * Request 529 comes back with onError for result code 0 and onFinished for any other result
     * code.
     */
    public interface OnCloseHelperActivityListener {
        void onError();

        void onFinished();
    }

    /**
     * Request 521 maps result 0 to onClose and result 528 to onJumpTo with the returned "params"
     * extra.
     */
    public interface OnCloseMafiaForumActivityListener {
        void onClose();

        void onJumpTo(String url);
    }

    public interface OnUpdateFBTokenListener {
        void onSuccess();

        void onCancel();

        void onError(String message);
    }

    public interface OnGetDeviceAndOSInfosListener {
        void onComplete(JSONObject infos);
    }

    /**
     * xinydOnActivityResult calls onSuccess for the share request code whatever result code the
     * chooser returns.
     */
    public interface InstagramShareListener {
        void onSuccess();
    }

    /**
     * Same as createPlayer, kept under the older underscore name.
     */
    @Deprecated
    public static void create_player(int server_id, String player_id, String player_name) {
        createPlayer(server_id, player_id, player_name);
    }

    @Deprecated
    public static void createPlayer(int server_id, String player_id, String player_name) {

    }

    /**
     * Opens PurchaseActivity for the given channel and server. When startup has finished it starts
     * at once; otherwise a loading dialog is shown and a background thread waits for startup, then
     * starts the activity only if startup succeeded. If startup fails, nothing opens and no
     * callback runs. The token and package arrays travel as Intent extras, and the null checks in
     * the log line keep a null array from throwing there.
     */
    public static void doPurchase(Context activity, String channel_id,
                                  String server_id, boolean is_on, boolean isNeedToken,
                                  int[] token, int[] packageID) throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();
        // These are written before the startup check so PurchaseActivity, whether started now or
        // after the wait, reads the values of this call; a second call during the wait overwrites
        // them for both.
        Constant.channelID = channel_id;
        Constant.CURRENT_SERVER = server_id;
        Constant.is_on = is_on;


        // The dialog is created on every call even when startup is already finished; it is then
        // never shown or dismissed.
        final Dialog waitingDialog = XinydUtils.createLoadingDialog(
                Constant.activity, XinydUtils.getWords("loading"));

        if (Constant.isStartUpFinished == true) {
            // Extras are read by PurchaseActivity under the keys isNeedToken, token and
            // package_id; keep the names in step with that activity.
            Intent in = new Intent(activity, PurchaseActivity.class);
            in.putExtra("isNeedToken", isNeedToken);
            in.putExtra("token", token);
            in.putExtra("package_id", packageID);


            XinydUtils.logE("channel_id:" + (channel_id == null ? "null" : channel_id) + ",server_id:"
                    + (server_id == null ? "null" : server_id) + ",is_on:" + is_on + ",isNeedToken:" + isNeedToken + ","
                    + "token size:" + (token == null ? 0 : token.length) + ",packages size:"
                    + (packageID == null ? 0 : packageID.length));

            activity.startActivity(in);
        } else {
            // Dialogs must be shown from the UI thread, so showing is posted there; in
            // anonymous-only mode the spinner stays hidden so the wait is silent.
            Constant.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (waitingDialog != null && !waitingDialog.isShowing()) {
                        if (!Constant.mode.equals(
                                com.bravalio.platform.android.Xinyd.Mode.MODE_ANONYMOUS_ONLY)) {
                            waitingDialog.show();
                        }

                    }
                }
            });

            // Polls every 500 ms with no timeout; an interrupt is printed and the loop keeps
            // going, so the thread ends only after startup reports finished.
            new Thread() {
                public void run() {
                    // 等待startup完成
                    while (Constant.isStartUpFinished == false) {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    if (waitingDialog != null) {
                        XinydUtils.dismissLoadingDialog(waitingDialog);
                    }

                    // Finished is not the same as succeeded: after a failed startup the thread
                    // drops the dialog and ends without opening the purchase screen.
                    if (Constant.isStartUpSuccessed == true) {
                        Intent in = new Intent(activity, PurchaseActivity.class);
                        in.putExtra("isNeedToken", isNeedToken);
                        in.putExtra("token", token);
                        in.putExtra("package_id", packageID);

                        XinydUtils.logE("channel_id:"
                                + (channel_id == null ? "null" : channel_id) + ",server_id:"
                                + (server_id == null ? "null" : server_id)
                                + ",is_on:" + is_on + ",isNeedToken:" + isNeedToken
                                + "," + "token size:"
                                + (token == null ? 0 : token.length)
                                + ",packages size:"
                                + (packageID == null ? 0 : packageID.length));
                        activity.startActivity(in);
                    }
                }
            }.start();
        }


    }

    /**
     * Stores the extra payload in Constant.purchaseExtra before delegating; the seven-argument
     * form does not reset it, so a value from an earlier call stays there.
     */
    public static void doPurchase(Context activity, String channel_id,
                                  String server_id, boolean is_on, boolean isNeedToken,
                                  int[] token, int[] packageID, String extra) throws XinydCallMethodBeforeInitException {
        Constant.purchaseExtra = extra;
        doPurchase(activity, channel_id, server_id, is_on, isNeedToken, token, packageID);
    }

    /**
     * Stores firstChargeId in Constant, then chains through the extra overload to the base
     * doPurchase.
     */
    public static void doPurchase(Context activity, String channel_id,
                                  String server_id, boolean is_on, boolean isNeedToken,
                                  int[] token, int[] packageID, String extra, String firstChargeId)
            throws XinydCallMethodBeforeInitException {
        Constant.firstChargeId = firstChargeId;
        doPurchase(activity, channel_id, server_id, is_on, isNeedToken, token, packageID, extra);
    }

    /**
     * In CN channel mode this pays directly through the channel object, skipping PurchaseActivity
     * and the startup wait; is_on, isNeedToken and token are not used there. Only the first
     * package id is sent, so packageID {3001, 3002} becomes "3001", and null becomes "". Any
     * exception in that branch, including one from checkInit, is caught and logged. Other modes
     * fall through to the firstChargeId overload.
     */
    public static void doPurchase(Context activity, String channel_id,
                                  String server_id, boolean is_on, boolean isNeedToken,
                                  int[] token, int[] packageID, String extra, String firstChargeId,
                                  String payAmount, String payMethodData) throws XinydCallMethodBeforeInitException {
        if (Constant.mode.equals(Mode.MODE_CN_CHANNEL)) {
            try {
                XinydUtils.checkInit();
                XinydUtils.logE("checkInit finished");
                Constant.channelID = channel_id;
                Constant.CURRENT_SERVER = server_id;
                Constant.purchaseExtra = TextUtils.isEmpty(extra) ? "" : extra;
                String payMethod = TextUtils.isEmpty(payMethodData) ? "" : payMethodData;
                Constant.CURRENT_CNCHANNEL.pay(Constant.activity, server_id, payAmount,
                        packageID == null ? "" : String.valueOf(packageID[0]), payMethod);
            } catch (Exception e) {
                XinydUtils.logE("cn purchase error:" + e.getMessage());
            }
        } else {
            doPurchase(activity, channel_id, server_id, is_on, isNeedToken, token, packageID, extra, firstChargeId);
        }
    }

    /**
     * Acts only in CN channel mode; in every other mode the call returns without doing anything or
     * calling back. Null or empty channel, extra, package and pay-method strings are replaced with
     * "" before pay is called.
     */
    public static void doTpPurchase(Activity activity, String channelID, String serverID, String payAmount,
                                    String packageID, String extra, String payMethodData) {
        if (Constant.mode.equals(Mode.MODE_CN_CHANNEL)) {
            try {
                XinydUtils.checkInit();
                Constant.channelID = TextUtils.isEmpty(channelID) ? "" : channelID;
                Constant.CURRENT_SERVER = serverID;
                Constant.purchaseExtra = TextUtils.isEmpty(extra) ? "" : extra;
                String packageIdTemp = TextUtils.isEmpty(packageID) ? "" : packageID;
                String payMethod = TextUtils.isEmpty(payMethodData) ? "" : payMethodData;
                Constant.CURRENT_CNCHANNEL.pay(activity, serverID, payAmount, packageIdTemp, payMethod);
            } catch (Exception e) {
                XinydUtils.logE("cn purchase error:" + e.getMessage());
            }
        }
    }

    /**
     * Constant.shouldOpenRechargeView picks the PurchaseActivity flow; otherwise the Google flow
     * gets the first package id, or "" when packageID is null or empty. payAmount and
     * payMethodData only reach the Google flow.
     */
    public static void doPurchaseWithDefaultMethod(Activity activity, String channel_id, String server_id,
                                                   boolean is_on, boolean isNeedToken, int[] token, int[] packageID,
                                                   String extra, String firstChargeId, String payAmount,
                                                   String payMethodData) throws XinydCallMethodBeforeInitException {
        if (Constant.shouldOpenRechargeView) {
            doPurchase(activity, channel_id, server_id, is_on, isNeedToken, token, packageID, extra, firstChargeId);
        } else {
            String package_id = "";
            if (packageID != null && packageID.length > 0) {
                package_id = String.valueOf(packageID[0]);
            }
            doGooglePurchase(activity, channel_id, server_id, payAmount, package_id, extra, payMethodData);
        }
    }

    /**
     * Straight delegate; isSubscribe is passed through to XinydUtils.buyGoogleGood unchanged.
     */
    public static void buyGoogleGood(Activity activity, boolean isSubscribe, String channelID, String serverID,
                                     String payAmount, String packageID, String extra, String payMethodData) {
        XinydUtils.buyGoogleGood(activity, isSubscribe, channelID, serverID, payAmount, packageID, extra, payMethodData);
    }

    /**
     * Same wait-for-startup pattern as doPurchase, but without checkInit and without writing
     * channel or server into Constant; the purchase runs only if startup succeeded.
     */
    public static void doGooglePurchase(final Activity activity, final String channelID, final String serverID,
                                        final String payAmount, final String packageID, final String extra,
                                        final String payMethodData) {
        final Dialog waitingDialog = XinydUtils.createLoadingDialog(
                Constant.activity, XinydUtils.getWords("loading"));

        if (Constant.isStartUpFinished) {
            XinydUtils.doGooglePurchase(activity, channelID, serverID, payAmount, packageID, extra, payMethodData);
        } else {
            Constant.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (waitingDialog != null && !waitingDialog.isShowing()) {
                        if (!Constant.mode.equals(Mode.MODE_ANONYMOUS_ONLY)) {
                            waitingDialog.show();
                        }
                    }
                }
            });

            new Thread() {
                public void run() {
                    // 等待startup完成
                    while (Constant.isStartUpFinished == false) {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (waitingDialog != null) {
                        XinydUtils.dismissLoadingDialog(waitingDialog);
                    }

                    if (Constant.isStartUpSuccessed == true) {
                        XinydUtils.doGooglePurchase(activity, channelID, serverID, payAmount, packageID, extra,
                                payMethodData);
                    }
                }
            }.start();
        }
    }

    /**
     * Legacy entry: the int ids become Strings, and the listener is not forwarded, so the caller
     * never hears the result through it.
     */
    @Deprecated
    public static void doPurchase(Context activity, int channel_id,
                                  int server_id, boolean is_on, PurchaseListener purchaseListener) {
        doPurchase(activity, channel_id, server_id, is_on, purchaseListener,
                true, new int[0]);
    }

    /**
     * normalMode and purchaseListener are not passed on; the call always asks for a token with an
     * empty token array, and an init error is printed rather than thrown.
     */
    @Deprecated
    public static void doPurchase(Context activity, int channel_id,
                                  int server_id, boolean is_on, PurchaseListener purchaseListener,
                                  boolean normalMode, int[] packageID) {
        try {
            doPurchase(activity, String.valueOf(channel_id), String.valueOf(server_id),
                    is_on, true, new int[0], packageID);
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscription purchase through the Google path with an empty pay amount and pay method; it
     * uses Constant.activity and does not wait for startup.
     */
    public static void buySubscription(String serverID, String packageID, String channelID, String extra) {
        XinydUtils.buyGoogleGood(Constant.activity, true, channelID, serverID, "", packageID, extra, "");
    }


    /**
     * Hard-coded SDK version reported to the caller.
     */
    public static int getSDKVersion() {
        return 8;
    }

    public static void init(Activity activity, int gameID, String language,
                            int platformID, String clientID, String clientSecret,
                            boolean debugMode, String displayMode, String packageName,
                            String resPackageName) {
        XinydUtils.init(activity, gameID, language, platformID, clientID,
                clientSecret, debugMode, displayMode,
                packageName, resPackageName);
    }

    /**
     * Short form of init: display mode "normal", and both the package name and the resource
     * package name come from the activity.
     */
    public static void init(Activity activity, int gameID, String language,
                            int platformID, String clientID, String clientSecret, boolean debugMode) {
        init(activity, gameID, language, platformID, clientID, clientSecret,
                debugMode, "normal",
                activity.getPackageName(), activity.getPackageName());
    }

    // 自动登录处理
    public static void mafiaLogin(XydLoginListener xydLoginListener, boolean isLandscape)
            throws XinydCallMethodBeforeInitException {

        XinydUtils.loginAutoProcessing(xydLoginListener, isLandscape);

    }

    // 自动登录处理
    public static void loginAfterWaiting(XydLoginListener xydLoginListener, boolean isLandscape)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.loginAutoProcessing(xydLoginListener, isLandscape);
    }

    /**
     * 等待startup完成后显示登录界面
     */
    public static void login(final XydLoginListener xydLoginListener, final boolean isLandscape)
            throws XinydCallMethodBeforeInitException {

        Log.d(TAG, "尝试登录");

        XinydUtils.checkInit();

        if (xydLoginListener == null) {
            Log.e(TAG, "登录回调为空");
        } else {

            final Dialog waitingDialog = XinydUtils
                    .createLoadingDialog(Constant.activity, XinydUtils
                            .getWords("loading"));

            if (Constant.isStartUpFinished) {
                try {
                    Log.d(TAG, "显示登录界面");
                    showLoginView(xydLoginListener, isLandscape);
                } catch (XinydLoginException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "startup未完成，转圈");
                Constant.activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (waitingDialog != null && !waitingDialog.isShowing()) {
                            if (!Constant.mode.equals(Mode.MODE_ANONYMOUS_ONLY)) {
                                waitingDialog.show();
                            }
                        }
                    }
                });

                new Thread() {
                    public void run() {
                        // 等待startup完成
                        while (Constant.isStartUpFinished == false) {
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (waitingDialog != null) {
                            XinydUtils.dismissLoadingDialog(waitingDialog);
                        }

                        if (Constant.isStartUpSuccessed == true) {
                            try {

                                showLoginView(xydLoginListener, isLandscape);
                            } catch (XinydLoginException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 可用于登录界面更新
     *
     * @param isactived                是否已成功登录过
     */
    public static void showLoginView(boolean isactived, XydLoginListener xydLoginListener, final boolean isLandscape) throws XinydLoginException {
        Constant.mXydLoginListener = xydLoginListener;
        XinydUtils.logE("login mode:" + Constant.mode);
        SDKLog.writeLogTOFile("show login view, isActived: " + isactived, 0);
        if (isactived == true) {
            Constant.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A new window is built on each call and replaces the stored reference, so
                    // lifecycle forwarding only reaches the latest window.
                    zNavigate = new ZombieNavigate(Constant.activity);
                    zNavigate.showWindow(isLandscape);
                }
            });
        } else {
            if (Constant.mode.equals(Mode.MODE_NORMAL)) {
                Constant.activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A new Navigate replaces any earlier one; xinydOnStart, xinydOnStop and
                        // xinydOnActivityResult forward to this reference.
                        mNavigate = new Navigate(Constant.activity);
                        mNavigate.showWindow(isLandscape);
                    }
                });
            } else if (Constant.mode.equals(Mode.MODE_ANONYMOUS_ONLY)) {
                //静默游客登录逻辑
                XinydUtils.annoyLogin();
            } else if (Constant.mode.equals(Mode.MODE_CN)) {

            } else if (Constant.mode.equals(Mode.MODE_CN_CHANNEL)) {
                // The CN channel reports through the listener in its own params object, so the
                // listener must be set there before login starts.
                Constant.CURRENT_CNCHANNEL.getParams().setLoginListener(xydLoginListener);
                Constant.CURRENT_CNCHANNEL.login(Constant.activity);
            }
        }
    }

    /**
     * 未激活状态下显示登录界面
     */
    static void showLoginView(XydLoginListener xydLoginListener, final boolean isLandscape) throws XinydLoginException {
        // Entry for a user who has not logged in before: always the mode-based branch, never
        // ZombieNavigate.
        showLoginView(false, xydLoginListener, isLandscape);
    }

    /**
     * Stores the listener for the login flow, then builds a fresh LoginManager on the UI thread;
     * isGuestAutoLogin is passed to its showLoginView.
     */
    public static void guestLogin(final XydLoginListener xydLoginListener,
                                  final boolean isGuestAutoLogin) {
        Constant.mXydLoginListener = xydLoginListener;
        Constant.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new com.bravalio.platform.android.login.oversea.LoginManager(Constant.activity).showLoginView
                        (isGuestAutoLogin);
            }
        });
    }

    /**
     * Builds a fresh LoginManager on the caller's thread, not posted to the UI thread, so call it
     * from the UI thread.
     */
    public static void bindEmail(com.bravalio.platform.android.login.oversea.LoginManager.DoRequestListener doRequestListener) {
        new com.bravalio.platform.android.login.oversea.LoginManager(Constant.activity).bindEmailView
                (doRequestListener);
    }

    public static void changeBindEmail(com.bravalio.platform.android.login.oversea.LoginManager.DoRequestListener
                                               doRequestListener) {
        new com.bravalio.platform.android.login.oversea.LoginManager(Constant.activity).changeBindEmailView(
                doRequestListener);
    }

    /**
     * Also builds its LoginManager on the caller's thread; the listener goes to the manager
     * directly rather than into Constant.
     */
    public static void chooseAccount(XydLoginListener xydLoginListener) {
        new com.bravalio.platform.android.login.oversea.LoginManager(Constant.activity).
                showChooseAccountView(xydLoginListener);
    }

    @Deprecated
    public static void select_server(int server_id)
            throws XinydCallMethodBeforeInitException {
        selectServer(server_id);
    }

    @Deprecated
    public static void select_server(int server_id, String playerID)
            throws XinydCallMethodBeforeInitException {
        selectServer(server_id, playerID);
    }

    /**
     * Unlike the two-argument form this does not call checkInit itself, and it passes a null
     * player id.
     */
    public static void selectServer(int server_id)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.selectServer(server_id, null);
    }

    public static void selectServer(int server_id, String playerID)
            throws XinydCallMethodBeforeInitException {

        XinydUtils.checkInit();
        XinydUtils.selectServer(server_id, playerID);

    }

    /**
     * 设置activity. 游戏客户端使用本方法将锚窗口绑定activity
     */
    public static void setActivity(Activity activity)
            throws XinydCallMethodBeforeInitException {
        // Later dialogs, windows, startActivityForResult calls and the result dispatcher all use
        // Constant.activity, so call this whenever the game's hosting activity changes.
        XinydUtils.checkInit();
        Constant.activity = activity;
    }

    public static void setDebugMode(boolean isDebugMode)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();
        Constant.isDebugMode = isDebugMode;
        // true maps to XinydDebug level 0 and false to level 1; Constant.isDebugMode keeps the
        // boolean as given.
        if (isDebugMode) {
            XinydDebug.setDebugMode(0);
        } else {
            XinydDebug.setDebugMode(1);
        }
    }

    /**
     * 设置语言,本法前需调用init设置language列表
     */
    public static void setLanguage(String lang)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();

        // A language without an entry in Constant.words is ignored silently, with no exception; a
        // valid change also sets Constant.help_system_list to null.
        if (Constant.words.get(lang) != null) {
            Constant.language = lang;
            Constant.help_system_list = null;
        }
    }

    public static void setMode(String mode) throws XinydCallMethodBeforeInitException {

        XinydUtils.checkInit();

        // Switching on a null String throws NullPointerException in Java, so mode must not be
        // null; unknown values and MODE_CN both end up as MODE_NORMAL.
        switch (mode) {
            case Mode.MODE_NORMAL:
                Constant.mode = Mode.MODE_NORMAL;
                break;
            case Mode.MODE_ANONYMOUS_ONLY:
                Constant.mode = Mode.MODE_ANONYMOUS_ONLY;
                break;
            case Mode.MODE_CN_CHANNEL:
                Constant.mode = Mode.MODE_CN_CHANNEL;
                break;
            default:
                Constant.mode = Mode.MODE_NORMAL;
                break;
        }

    }

    /**
     * 启动SDK，Startup请求返回后才允许调用buy接口
     */
    public static void startup()
            throws XinydCallMethodBeforeInitException {

        Log.e("xydSDK", "startup " + Constant.isStartUpFinished);

        XinydUtils.checkInit();

        XinydUtils.startup();

    }

    /**
     * The request runs on a new thread so the caller is not blocked; the listener is handed to
     * XinydUtils as given.
     */
    public static void getGamePackageInfo(final XinydUtils.OnGetGamePackageInfoListener gamePackageInfoListener)
            throws XinydCallMethodBeforeInitException {

        XinydUtils.checkInit();

        new Thread() {
            public void run() {
                Log.e("xydSDK", "getGamePackageInfo " + Constant.isGetGamePackageInfoFinished);
                XinydUtils.getGamePackageInfo(gamePackageInfoListener);
            }

            ;
        }.start();
    }

    public static void afterAutoLogin() throws XinydCallMethodBeforeInitException {
        afterAutoLogin(false);
    }

    /**
     * The worker sleeps 500 ms at least once. Outside anonymous-only mode the second check breaks
     * right after that first sleep; in anonymous-only mode it keeps polling until game package
     * info has finished. Only then does XinydUtils.afterAutoLogin run, still on the worker thread.
     */
    public static void afterAutoLogin(final boolean isSimple)
            throws XinydCallMethodBeforeInitException {

        XinydUtils.checkInit();

        new Thread() {

            @Override
            public void run() {
                while (true) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (Constant.isGetGamePackageInfoFinished) {
                        break;
                    }

                    if (!Constant.mode.equals(Mode.MODE_ANONYMOUS_ONLY)) {
                        break;
                    }

                }

                XinydUtils.afterAutoLogin(isSimple);
            }


        }.start();
    }

    /**
     * Reports a notification click from the launch intent, forwards onCreate to the CN channel,
     * then starts each optional SDK whose class can be found. Class.forName throws
     * ClassNotFoundException when a library is not packaged; the catch logs it and moves on, so
     * one missing SDK does not stop the others. Facebook setup only runs on API 15 and above.
     */
    public static void xinydOnCreate(android.os.Bundle savedInstanceState) throws XinydCallMethodBeforeInitException {

        XinydUtils.logE("Activity onCreate");
        XinydUtils.checkInit();

        if (Constant.activity != null) {
            XinydUtils.reportNotificationClick(Constant.activity.getIntent());
        }

        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onCreate(savedInstanceState);
        }

        try {
            Class.forName("com.facebook.FacebookSdk");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                NewFBFunction.getInstance(Constant.activity).initFacebookSDK();
            }
        } catch (Exception e) {
            XinydUtils.logE("no facebook sdk");
        }

        try {
            Class.forName("com.amazon.identity.auth.device.api.authorization.AuthorizeRequest");
            XinydUtils.logE("has amazon sdk");
            AmazonFunction.getInstance(Constant.activity).initAmazon();
        } catch (Exception e) {
            XinydUtils.logE("no amazon sdk");
        }

        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            AmazonPurchasing.initAmazonPay();
        } catch (Exception e) {
            XinydUtils.logE("no amazon pay sdk");
        }
    }

    public static void xinydOnApplicationCreate(Application application) {

    }

    /**
     * mNavigate is preferred, so while it is set zNavigate gets no onStart; the mode check here
     * guards against an empty mode, unlike the other lifecycle methods.
     */
    public static void xinydOnStart() throws XinydCallMethodBeforeInitException {

        XinydUtils.logE("Activity onStart");
        XinydUtils.checkInit();
        if (mNavigate != null) {
            mNavigate.onActivitystart();
            XinydUtils.logE("xinydOnStart:" + mNavigate.toString());
        } else if (zNavigate != null) {
            zNavigate.onActivitystart();
            XinydUtils.logE("xinydOnStart:" + zNavigate.toString());
        }
        if ((!TextUtils.isEmpty(Constant.mode) && Constant.mode.equals(Mode.MODE_CN_CHANNEL))
                && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onStart();
        }
    }

    public static void xinydOnResume() throws XinydCallMethodBeforeInitException {

        XinydUtils.logE("Activity onResume");
        XinydUtils.checkInit();
        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onResume();
        }

        // When a Facebook login is in progress, a thread waits 15 s and then clears both Facebook
        // login flags, whichever state the listener flag reached.
        if (Constant.isIntoFbLogin) {
            XinydUtils.logE("before waiting is into fb login: " + Constant.isIntoFbLogin);
            XinydUtils.logE("before waiting is into fb login listener: " + Constant.isIntoFbListener);


            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    XinydUtils.logE("after waiting is into fb login: " + Constant.isIntoFbLogin);
                    XinydUtils.logE("after waiting is into fb login listener: " + Constant.isIntoFbListener);

                    if (Constant.isIntoFbListener) {

                    } else {
                    }

                    Constant.isIntoFbListener = false;
                    Constant.isIntoFbLogin = false;

                }
            }.start();
        }

        // The Amazon login SDK is probed by a different class name here than in xinydOnCreate;
        // each probe only decides whether its own call runs.
        try {
            Class.forName("com.amazon.identity.auth.device.api.workflow.RequestContext");
            AmazonFunction.getInstance(Constant.activity).amazonResume();
        } catch (Exception e) {
            XinydUtils.logE("no amazon sdk");
        }

        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            AmazonPurchasing.amazonPayResume();
        } catch (Exception e) {
            XinydUtils.logE("no amazon pay sdk");
        }
    }

    /**
     * Only the CN channel is told about onPause.
     */
    public static void xinydOnPause() throws XinydCallMethodBeforeInitException {

        XinydUtils.logE("Activity onPause");
        XinydUtils.checkInit();
        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onPause();
        }
    }

    /**
     * Mirrors xinydOnStart: only one navigation window, mNavigate first, is told that the activity
     * stopped.
     */
    public static void xinydOnStop()
            throws XinydCallMethodBeforeInitException {
        XinydUtils.logE("Activity onStop");
        XinydUtils.checkInit();

        if (mNavigate != null) {
            mNavigate.onActivityStop();
            XinydUtils.logE("xinydOnStop:" + mNavigate.toString());
        } else if (zNavigate != null) {
            zNavigate.onActivityStop();
            XinydUtils.logE("xinydOnStop:" + zNavigate.toString());
        }

        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onStop();
        }
    }

    public static void xinydOnDestroy()
            throws XinydCallMethodBeforeInitException {
        XinydUtils.logE("Activity onDestroy");
        XinydUtils.checkInit();
        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onDestroy();
        }

        // OneStore is probed by class, and its purchase object is released only if one was
        // created.
        try {
            Class.forName("com.onestore.iap.api.PurchaseClient");
            if (Constant.oneStorePurchase != null) {
                Constant.oneStorePurchase.onDestory();
            }
        } catch (Exception e) {
            XinydUtils.logE("no onestore sdk");
        }
    }

    public static void xinydOnRestart()
            throws XinydCallMethodBeforeInitException {
        XinydUtils.logE("Activity onRestart");
        XinydUtils.checkInit();
        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onRestart();
        }
    }

    public static void xinydOnBackPressed()
            throws XinydCallMethodBeforeInitException {
        XinydUtils.logE("Activity onBackPressed");
        XinydUtils.checkInit();
        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onBackPressed();
        }
    }

    /**
     * Reports a notification click from the new intent, then handles results that come back as
     * intents: Google login, bind or info check chosen by Constant.googleMode, and a Weixin auth
     * code.
     */
    public static void xinydOnNewIntent(Intent intent)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.logE("Activity on new intent");
        XinydUtils.checkInit();
        XinydUtils.reportNotificationClick(intent);
        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onNewIntent(intent);
        }

        String notice_id = intent.getStringExtra("notice_id");
        XinydUtils.logE("on new intent, notice_id:" + notice_id);

        //google login related
        if (Constant.googleMode.equals("login")) {
            // The branch is chosen by Constant.googleMode, which the Google flow that opened the
            // browser set earlier.
            SDKLog.writeLogTOFile("get google login information from browser", 0);

            XinydGoogleUtils.getGoogleLoginInfo(intent, Constant.onGoogleLoginListener);
        } else if (Constant.googleMode.equals("bind")) {
            SDKLog.writeLogTOFile("get google bind information from browser", 0);
            XinydGoogleUtils.getGoogleBindInfo(intent, Constant.onGoogleLoginListener);
        } else if (Constant.googleMode.equals("check_info")) {
            SDKLog.writeLogTOFile("get google check info information from browser", 0);
            XinydGoogleUtils.getGoogleCheckInfo(intent, Constant.onGoogleLoginListener);
        }

        // An intent whose "type" extra is "weixinCode" carries the auth code in "code", which is
        // exchanged for an access token.
        if (intent.getStringExtra("type") != null
                && intent.getStringExtra("type").equals("weixinCode")) {
            XinydUtils.logE("get weixinCode:" + intent.getStringExtra("code"));
            WeixinFunction.getInstance().getAccessToken(intent.getStringExtra("code"));
        }
    }


    public static void xinydOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        XinydUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Picks exactly one outcome. All granted gives onHasPermission, and an empty array counts as
     * all granted. Otherwise a case where the system would show a rationale gives onRefusedOnce;
     * else any permission whose stored status is -1 gives onNotRequest; else onNoTips. For
     * example, with camera granted, storage denied, no rationale and storage recorded as 1 by an
     * earlier requestPermission, the result is onNoTips.
     */
    public static void checkPermission(final String[] permissions, final OnCheckPermissionListener onCheckPermissionListener) {
        int i;
        boolean hasAllPermissions = true;
        // Stops at the first missing permission; one denial is enough to leave the all-granted
        // path.
        for (i = 0; i < permissions.length; i++) {
            boolean hasPermission = XinydUtils.selfPermissionGranted(permissions[i]);

            if (hasPermission == false) {
                hasAllPermissions = false;
                break;
            }

        }
        //有权限
        if (hasAllPermissions) {
            if (onCheckPermissionListener != null) {
                onCheckPermissionListener.onHasPermission();
            }
        } else {
            //用户点击拒绝回来
            if (XinydUtils.shouldShowRequest(Constant.activity, permissions)) {
                if (onCheckPermissionListener != null) {
                    onCheckPermissionListener.onRefusedOnce();
                }
            } else {
                boolean isNotRequested = false;
                for (i = 0; i < permissions.length; i++) {
                    // requestPermission records status 1 for each permission it asks for, so this
                    // check separates permissions that went through requestPermission from the
                    // rest.
                    if (PermissionManager.selectPermissionStatus(Constant.activity, permissions[i]) == -1) {
                        isNotRequested = true;
                        break;
                    }
                }
                if (isNotRequested) {
                    if (onCheckPermissionListener != null) {
                        onCheckPermissionListener.onNotRequest();
                    }
                } else {
                    if (onCheckPermissionListener != null) {
                        onCheckPermissionListener.onNoTips();
                    }
                }

            }

        }
    }

    /**
     * Does nothing at all when the listener is null. Every permission is first recorded with
     * status 1 for checkPermission, and only the ones not yet granted are requested. The system
     * answer comes back through xinydOnRequestPermissionsResult. Any exception here is swallowed
     * without a callback.
     */
    public static void requestPermission(String[] permissions,int requestCode ,OnRequestPermissionListener onRequestPermissionListener) {

        try {
            // 解析permission
            if (onRequestPermissionListener != null) {

                // Kept in one static field, so a second request before the first answer replaces
                // the listener that will be called.
                Constant.onRequestPermissionListener = onRequestPermissionListener;

                ArrayList<String> temp = new ArrayList<String>();
                for (String permission : permissions) {
                    PermissionManager.insertPermissionStatus(Constant.activity, permission, 1);

                    boolean hasPermission = XinydUtils.selfPermissionGranted(permission);

                    if (hasPermission == false) {
                        temp.add(permission);
                    }

                }


                // When every permission is already granted, the system dialog is skipped and
                // onSuccess runs at once on the caller's thread.
                if (temp.size() > 0) {
                    //由用户主动点开的权限请求并弹框
                    if (XinydUtils.shouldShowRequest(Constant.activity, temp.toArray(new String[temp.size()]))) {
                        // Both branches make the same system request; they differ only in the
                        // refusedCode left in Constant for the result handler, 2 when a rationale
                        // applies and 1 otherwise.
                        Constant.refusedCode = 2;//denied
                        if (temp.size() > 0) {
                            //请求游戏权限
                            ActivityCompat.requestPermissions(Constant.activity,
                                    temp.toArray(new String[temp.size()]),
                                    requestCode);
                        }
                    } else {
                        //主动关掉权限框并点击弹框
                        Constant.refusedCode = 1;//no tips
                        if (temp.size() > 0) {
                            //请求游戏权限
                            ActivityCompat.requestPermissions(Constant.activity,
                                    temp.toArray(new String[temp.size()]),
                                    requestCode);
                        }
                    }
                } else {

                    if (onRequestPermissionListener != null) {
                        onRequestPermissionListener.onSuccess();
                    }
                }

            }

        } catch (Exception e) {



        }
    }


    /**
     * 第三方绑定
     */
    public static void tpBind(String tpType, final TpBindListener listener)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();

        if (!Constant.isStartUpFinished) {
            if (listener != null) {
                listener.onException(-401, new IOException(
                        "sdk start up failed."));
            }
        } else {
            if (!XinydGoogleUtils.isThereAnyLoginUser()) {
                if (listener != null) {
                    listener.onException(-3001,
                            new NullPointerException("no user to bind"));
                }
            } else {
                switch (tpType) {
                    case TpTypes.DEVICE:
                        XinydUtils.bindDeviceUser(listener);
                        break;
                    case TpTypes.FACEBOOK:
                        FacebookUtils.bindFacebookUser(listener);
                        break;
                    case TpTypes.GOOGLE:
                        XinydUtils.logE("============google bind===========");
                        XinydGoogleUtils.bindGoogleUser(listener);
                        break;
                    // Google Play Games: a missing or idle client is built and connected first, and
                    // the bind call runs once it has connected.
                    case TpTypes.GOOGLE_PLAY_GAMES:
                        // check
                        if (Constant.googleApiClient == null || (!Constant.googleApiClient.isConnected() && !Constant.googleApiClient.isConnecting())) {
                            // The bind runs in onComplete, which initGooglePlayGamesClient calls
                            // from onConnected; a connection failure reaches onFailed with code
                            // -1.
                            initGooglePlayGamesClient(new InitGooglePlayGamesClientListener() {
                                @Override
                                public void onFailed(String msg) {
                                    if (listener != null) {
                                        listener.onFailed(-1, msg, "");
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    XinydGoogleUtils.bindGooglePlayGamesUser(listener);
                                }
                            });
                            // initGooglePlayGamesClient only builds the client, so connect() is
                            // what leads to onConnected and the bind.
                            if (Constant.googleApiClient != null) {
                                Constant.googleApiClient.connect();
                            }
                            break;
                        } else if (Constant.googleApiClient.isConnecting()) {
                            // While a connection is already in progress, the call returns with no
                            // bind and no callback.
                            break;
                        }
                        XinydGoogleUtils.bindGooglePlayGamesUser(listener);
                        break;
                    case TpTypes.AMAZON:
                        // The numeric first argument is passed unchanged to each provider's bind,
                        // as the SDK's other provider calls do with their own values.
                        AmazonFunction.getInstance(Constant.activity).bind(1, listener);
                        break;
                    case TpTypes.TWITTER:
                        TwitterFunction.getInstance(Constant.activity).bind(1, listener);
                        break;
                    case TpTypes.LINE:
                        LineFunction.getInstance(Constant.activity).bind(1, listener);
                        break;
                    case TpTypes.VK:
                        VKFunction.getInstance(Constant.activity).bind(1, listener);
                        break;
                }
            }
        }

    }

    /**
     * 解绑
     */
    public static void tpUnbind(String tpType, TpUnbindListener listener) {
        // Delegates without checkInit or a startup check; any such checks are left to
        // XinydUtils.TpUnbind.
        XinydUtils.TpUnbind(tpType, listener);
    }

    /**
     * Shares with Constant.gameDomain as the home page; null player_id and type are sent as "".
     */
    public static void fbShareWithHashTag(final boolean isToApp, final String title,
                                          final String link, final String des,
                                          final String img_link, final String tag, final String quote,
                                          final String player_id, final String type,
                                          OnFbShareWithHashTagListener onFbShareWithHashTagListener) {
        String playerIdTemp = (player_id == null) ? "" : player_id;
        String typeTemp = (type == null) ? "" : type;
        NewFBFunction.getInstance(Constant.activity)
                .share(isToApp, Constant.gameDomain, title, link,
                        des, img_link, tag, quote, playerIdTemp, typeTemp, onFbShareWithHashTagListener);

    }

    /**
     * Same as fbShareWithHashTag, but the caller supplies the home page instead of
     * Constant.gameDomain.
     */
    public static void fbShareWithHomePage(final boolean isToApp, final String homePage,
                                           final String title, final String link,
                                           final String des, final String img_link, final String tag,
                                           final String quote, final String player_id, final String type,
                                           OnFbShareWithHashTagListener onFbShareWithHashTagListener) {
        String playerIdTemp = (player_id == null) ? "" : player_id;
        String typeTemp = (type == null) ? "" : type;
        NewFBFunction.getInstance(Constant.activity)
                .share(isToApp, homePage, title, link,
                        des, img_link, tag, quote, playerIdTemp, typeTemp, onFbShareWithHashTagListener);
    }

    /**
     * The constant 3 is passed unchanged to TwitterFunction along with the share data and
     * listener.
     */
    public static void twitterShare(final String message, final String messageImageUrl, final String hashTags,
            final OnTwitterShareListener onTwitterShareListener) {
        TwitterFunction.getInstance(Constant.activity).twitterShare(3, message, messageImageUrl, hashTags,
                onTwitterShareListener);
    }

    /**
     * The constant 3 is passed unchanged to VKFunction; the listener gets the share outcome from
     * there.
     */
    public static void vkShare(final String text, final String title, final String link,
            final String imageUrl, final OnVKShareListener onVKShareListener) {
        VKFunction.getInstance(Constant.activity).vkShare(3, text, title, link,
                imageUrl, onVKShareListener);
    }

    /**
     * Central result dispatcher. Every block runs in turn, so one request code can reach several
     * handlers. For example, Facebook's callback manager sees every request code.
     */
    public static void xinydOnActivityResult(int requestCode,
                                             int resultCode,
                                             Intent data)
            throws XinydCallMethodBeforeInitException {

        // Logged before checkInit, so the codes still show in the log when init has not run.
        XinydUtils.logE("onActivityResult : requestCode " + requestCode + ",resultCode " + resultCode);

        XinydUtils.checkInit();


        XinydUtils.logE("navigate is " + (mNavigate == null ? "null" : "exist"));
        XinydUtils.logE("zNavigate is " + (zNavigate == null ? "null" : "exist"));

        //google login
        try {
            // Only a Google login helper that reports itself running gets the result, and any
            // exception it throws is printed so the rest of the dispatch still runs.
            GoogleLoginHelper helper = GoogleLoginHelper.getInstance();

            if (helper != null) {
                if (GoogleLoginHelper.isRunning()) {
                    helper.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            //google bind
            if (XinydGoogleUtils.googleBindFlag) {
                XinydGoogleUtils.onGoogleBindResult(requestCode, resultCode, data);
            } else if (mNavigate != null) {
                mNavigate.onActivityResult(requestCode, resultCode, data);
            } else {
                if (zNavigate != null) {
                    zNavigate.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Weibo gets every request code whenever its singleton exists.
        if (WeiboFunction.getInstance() != null)
            WeiboFunction.getInstance().onActivityResult(requestCode, resultCode, data);

        // Request 401 shows the offer success toast only on RESULT_OK.
        if (requestCode == 401) {
            if (resultCode == Activity.RESULT_OK) {
                XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("offerSuccess"));
            }
        }

        // google purchase handler
        if (requestCode == 10001) {

            // mHelper stays null unless a matching or accepting helper is found below.
            IabHelper mHelper = null;
            String orderId = "";
            // 获取mHelper
            try {
                // orderId comes from the developerPayload field of the purchase JSON. A null data
                // Intent or a missing extra throws, the exception is caught, and orderId stays "",
                // which sends the flow into the fallback loop.
                JSONObject json = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                orderId = json.optString("developerPayload");
                XinydUtils.logE("orderID:" + orderId + ",google orderID:" + json.optString("orderId"));
            } catch (JSONException e) {
                XinydUtils.logE(e.getMessage());
            } catch (Exception e) {

            }

            if (TextUtils.isEmpty(orderId)) {
                // No purchase data (a cancelled or failed flow): the newest helper whose flow waits
                // for this result reports it.
                for (int i = Constant.GooglePlayPurchaseHelpers.size() - 1; i >= 0; i--) {
                    mHelper = Constant.GooglePlayPurchaseHelpers.get(i).getmHelper();
                    if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
                        break;
                    }
                }
                // This return ends the whole dispatcher, so for 10001 with no order id the later
                // handlers, such as the Facebook callback manager and the VK and Twitter SDKs,
                // never see the result.
                return;
            } else {
                // check order is available
                XinydUtils.logE("helper size : " + Constant.GooglePlayPurchaseHelpers.size());
                // The loop does not break, so if two helpers carry the same order id the later one
                // in the list wins.
                for (int i = 0; i < Constant.GooglePlayPurchaseHelpers.size(); i++) {
                    XinydUtils.logE(Constant.GooglePlayPurchaseHelpers.get(i).toString());

                    XinydUtils.logE("orderId:" + orderId + ",helperorderid:" + Constant.GooglePlayPurchaseHelpers.get(i).getOrderId());
                    if (orderId.equals(Constant.GooglePlayPurchaseHelpers.get(i).getOrderId())) {
                        mHelper = Constant.GooglePlayPurchaseHelpers.get(i).getmHelper();
                        XinydUtils.logE("get helper success, helper == null" + (mHelper == null));
                    }
                }

                if (mHelper == null) {
                    // A known order id with no matching helper also returns early and skips the
                    // rest of the dispatcher.
                    return;
                } else {
                    // Pass on the activity result to the helper for handling
                    if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                        Log.d("", "onActivityResult handled by IABUtil.");
                    }

                }
            }
        }

        try {
            // 74833 is the request code that initGooglePlayGamesClient uses for a connection
            // resolution; whatever the result code, an idle client is reconnected here.
            if (requestCode == 74833) {
                if (Constant.googleApiClient != null) {
                    if (!Constant.googleApiClient.isConnected() && !Constant.googleApiClient.isConnecting()) {
                        Constant.googleApiClient.connect();
                    }
                }

            }
        } catch (Exception e) {

        }

        if (Constant.mode.equals(Xinyd.Mode.MODE_CN_CHANNEL) && Constant.CURRENT_CNCHANNEL != null) {
            Constant.CURRENT_CNCHANNEL.onActivityResult(requestCode, resultCode, data);
        }

        // Image request codes: 518 is a head photo from the camera, 517 a head photo from the
        // gallery, 522 a message photo from the camera, 520 a message photo from the gallery, and
        // 519 a chat image from the album.
        ContentResolver resolver = Constant.activity.getContentResolver();
        // Reads the fixed file /temp/hand.jpg that takePhoto asked the camera to write. On API 24
        // and above it goes through a media content URI, and older versions use a file URI. The
        // bitmap is turned by the angle from readPictureDegree on that path before it reaches the
        // clip window.
        if ((requestCode == 518) && (resultCode == Activity.RESULT_OK)) {

            File file = new File(Environment.getExternalStorageDirectory() + "/temp/hand.jpg");
            if (file.exists()) {
                XinydUtils.logE("take photo into onActivityResult");
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = XinydFileUtils.getImageContentUriFromExternal(file);
                } else {
                    uri = Uri.fromFile(file);
                }

                try {
                    // The URI is turned into a string and parsed back before it is opened; any
                    // failure, including a null stream or URI, lands in the catch and only prints.
                    byte[] mContent = XinydUtils.readStream(resolver.openInputStream(Uri.parse(uri.toString())));
                    Bitmap bitmap = XinydPictureUtils.getBitmapFromByte(mContent, null);
                    Bitmap afterRotatedBitmap = XinydPictureUtils.rotaingImageView(XinydPictureUtils.readPictureDegree(Environment.getExternalStorageDirectory() + "/temp/hand.jpg"), bitmap);
                    new PhotoClipWindow(Constant.activity, afterRotatedBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Message photo from takePhotoForMessage: same read, rotate and clip steps as 518 but from
        // /temp/message_temp.png, the clip window's extra true argument, and onFailed on any
        // exception.
        if ((requestCode == 522) && (resultCode == Activity.RESULT_OK)) {

            File file = new File(Environment.getExternalStorageDirectory() + "/temp/message_temp.png");
            if (file.exists()) {

                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = XinydFileUtils.getImageContentUriFromExternal(file);
                } else {
                    uri = Uri.fromFile(file);
                }

                try {
                    byte[] mContent = XinydUtils.readStream(resolver.openInputStream(Uri.parse(uri.toString())));
                    Bitmap bitmap = XinydPictureUtils.getBitmapFromByte(mContent, null);
                    Bitmap afterRotatedBitmap = XinydPictureUtils.rotaingImageView(XinydPictureUtils.readPictureDegree(Environment.getExternalStorageDirectory() + "/temp/message_temp.png"), bitmap);
                    new com.bravalio.platform.android.utility.PhotoClipWindow(Constant.activity, afterRotatedBitmap, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Constant.onGetMessageImageListener.onFailed();
                }
            }
        }

        // Gallery head photo from pickupGallery. The rotation angle is read from the real file
        // path behind the returned URI, so the picture is turned the same way as a camera shot.
        if ((requestCode == 517) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            XinydUtils.logE("choose photo into onActivityResult");
            Uri uri_choose = data.getData();
            try {
                byte[] mContent = XinydUtils.readStream(resolver.openInputStream(
                        Uri.parse(uri_choose.toString())));
                Bitmap bitmap = XinydPictureUtils.getBitmapFromByte(mContent, null);
                Bitmap afterRotatedBitmap = XinydPictureUtils.rotaingImageView(
                        XinydPictureUtils.readPictureDegree(XinydPictureUtils.getRealFilePath(uri_choose)), bitmap);
                new com.bravalio.platform.android.utility.PhotoClipWindow(Constant.activity, afterRotatedBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Chat image from getImageFromAlbum: no rotation, and the byte length of the raw image
        // goes to the chat window along with the bitmap.
        if ((requestCode == 519) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            XinydUtils.logE("choose photo into onActivityResult");
            Uri uri_choose = data.getData();

            XinydUtils.logE("uri: " + uri_choose.toString());
            XinydUtils.logE("data: " + data.getDataString());

            try {
                byte[] mContent = XinydUtils.readStream(resolver.openInputStream(
                        Uri.parse(uri_choose.toString())));
                Bitmap bitmap = XinydPictureUtils.getBitmapFromByte(mContent, null);

                new com.bravalio.platform.android.mafia.MafiaChatImageWindow(Constant.activity, bitmap, mContent.length).showWindow();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A cancelled message photo gives back the save path that it queued and reports onFailed.
        if ((requestCode == 522 || requestCode == 520) && (resultCode == Activity.RESULT_CANCELED)
                && !Constant.messageImageSavePaths.isEmpty()) {
            // Locks the same list that pickupGalleryForMessage and takePhotoForMessage add to;
            // removing the last entry drops the path queued by the most recent request.
            synchronized (Constant.messageImageSavePaths) {
                Constant.messageImageSavePaths.remove(Constant.messageImageSavePaths.size() - 1);
            }
            Constant.onGetMessageImageListener.onFailed();
        }

        // Gallery message photo: no rotation, and unlike 522 a failure here is printed without
        // calling onFailed.
        if ((requestCode == 520) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            Uri uri_choose = data.getData();
            try {
                byte[] mContent = XinydUtils.readStream(resolver.openInputStream(
                        Uri.parse(uri_choose.toString())));
                Bitmap bitmap = XinydPictureUtils.getBitmapFromByte(mContent, null);
                new com.bravalio.platform.android.utility.PhotoClipWindow(Constant.activity, bitmap, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The Facebook callback manager gets every request code that reaches this point, including
        // ones already handled above.
        if (null != Constant.callbackManager) {
            XinydUtils.logE("Constant.callbackManager != null");
            Constant.callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // 0 : error, otherwise finished
        if (requestCode == 529) {

            // Android reports RESULT_CANCELED, which is 0, when an activity finishes without
            // setting a result, so closing the helper with Back also reaches onError.
            if (resultCode == 0) {

                if (Constant.onCloseHelperActivityListener != null) {
                    Constant.onCloseHelperActivityListener.onError();
                }
            } else {

                if (Constant.onCloseHelperActivityListener != null) {
                    Constant.onCloseHelperActivityListener.onFinished();
                }
            }
        }

        // 521 is the forum activity code. Result 0 means close, and 528 means jump, carrying
        // the "params" extra ("" when missing).
        if (requestCode == 521) {


            if (resultCode == 0) {
                if (Constant.onCloseMafiaForumActivityListener != null) {
                    Constant.onCloseMafiaForumActivityListener.onClose();
                }
            } else if (resultCode == 528) {
                // A null or empty "params" extra becomes "", so onJumpTo never gets null.
                String params = TextUtils.isEmpty(data.getStringExtra("params")) ? "" : data.getStringExtra("params");
                if (Constant.onCloseMafiaForumActivityListener != null) {
                    Constant.onCloseMafiaForumActivityListener.onJumpTo(params);
                }
            }
        }

        //Line request code
        if (requestCode == 530) {
            // Only request 530 goes to the Line SDK, while VK and Twitter below get every request
            // code.
            LineFunction.getInstance(Constant.activity).onActivityResult(requestCode,resultCode,data);

        }

        // The same class probe as in xinydOnCreate: without the VK library the forward is skipped
        // and only a log line is written.
        try {
            Class.forName("com.vk.sdk.VKSdk");
            VKFunction.getInstance(Constant.activity).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            XinydUtils.logE("no vk sdk");
        }

        try {
            Class.forName("com.twitter.sdk.android.core.identity.TwitterAuthClient");
            TwitterFunction.getInstance(Constant.activity).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            XinydUtils.logE("no twitter sdk");
        }

        try {
            Class.forName("com.onestore.iap.api.PurchaseClient");
            if (Constant.oneStorePurchase != null) {
                Constant.oneStorePurchase.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            XinydUtils.logE("no onestore sdk");
        }

        // The share chooser's request code fires onSuccess whatever the result code, so a
        // cancelled share is reported the same way.
        if (requestCode == Constant.REQUEST_CODE_INSTAGRAM_SHARE && Constant.instagramShareListener != null) {
            Constant.instagramShareListener.onSuccess();
        }
    }

    public static void showCurrentUserEntity() {
        // Writes the current user through its own show() method, or logs that no user is set.
        XinydUser mUser = Constant.CURRENT_USER;
        if (mUser == null)
            XinydDebug.log(TAG,
                    "current user is null", 1);
        else
            mUser.show();
    }

    /**
     * Legacy lifecycle wrappers: the Activity argument is ignored, and init errors are printed
     * instead of thrown; onCreate passes a null Bundle on to the CN channel.
     */
    @Deprecated
    public static void onCreate(Activity activity) {
        try {
            xinydOnCreate(null);
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void onRestart(Activity activity) {
        try {
            xinydOnRestart();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void onStart(Activity activity) {
        try {
            xinydOnStart();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void onResume(Activity activity) {
        try {
            xinydOnResume();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void onPause(Activity activity) {
        try {
            xinydOnPause();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }

    }

    @Deprecated
    public static void onStop(Activity activity) {
        try {
            xinydOnStop();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void onDestroy(Activity activity) {
        try {
            xinydOnDestroy();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns false after forwarding, whatever the CN channel did with the back press.
     */
    @Deprecated
    public static boolean onBackPressed(Activity activity) {
        try {
            xinydOnBackPressed();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adapts the old listener to XydLoginListener in landscape; only onComplete is forwarded,
     * using the response's short error code and message, so failures and exceptions never reach
     * the old listener.
     */
    @Deprecated
    public static void login(Context activity, final LoginListener loginListener) {

        if (loginListener != null) {
            try {
                login(new XydLoginListener() {
                    @Override
                    public void onComplete(XinydResponse xinydResponse, XinydUser xinydUser) {
                        loginListener.onComplete(xinydResponse.getShortErrorCode(), xinydResponse.getMsg(),
                                xinydUser);
                    }

                    @Override
                    public void onException(XinydLoginException e) {

                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {

                    }
                }, true);
            } catch (Exception e) {
                XinydDebug.log("Xinyd", "old login failed(exception)", -2);
            }
        }
    }

    /**
     * Straight delegate to XinydTracking with the caller's identifiers and extras.
     */
    public static void playLevelTenTracking(String uid, String serverId,
                                            String playerId, String playerName, String extras) {
        XinydTracking.playerLevelTenTracking(uid, serverId, playerId, playerName,
                extras);
    }

    /**
     * A null or empty page URL returns silently; the window is built on the UI thread, and any
     * exception while building it is printed.
     */
    public static void showFacebookPlatform(final String pageUrl, final String pageId)
            throws XinydCallMethodBeforeInitException {

        XinydUtils.checkInit();
        if (pageUrl == null || "".equals(pageUrl)) {
            return;
        }
        Constant.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    new FacebookWindow(Constant.activity, pageUrl, pageId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * POSTs game_id and device_id to the platform URL on a worker thread, and calls the listener
     * from that thread. An empty response gives onFailed with an IOException. Otherwise the
     * "result" field is parsed as an integer, so {"result":"120"} gives onComplete(120), while a
     * missing or non-numeric field throws NumberFormatException, which goes to onFailed.
     */
    public static void getFacebookLikeAmount(
            final GetFacebookLikeAmountCompleteListener listener)
            throws XinydCallMethodBeforeInitException {

        XinydUtils.checkInit();
        new Thread() {

            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("game_id", String.valueOf(Constant.gameID));
                params.put("device_id", Constant.deviceID);
                try {
                    String result = XinydUtils.urlPost(Constant.platformURL + "home_api/get_fb_fanpage_like_status", params);
                    if (TextUtils.isEmpty(result)) {
                        XinydUtils.logE("getFacebookLikeAmount network error");
                        listener.onFailed(new IOException("network error"));
                    } else {
                        JSONObject json = new JSONObject(result);
                        listener.onComplete(Integer.valueOf(json.optString("result")));
                    }
                } catch (Exception e) {
                    XinydUtils.logE("getFacebookLikeAmount Exception");
                    listener.onFailed(e);
                }
            }

        }.start();
    }

    /**
     * The fan page id is not used; this only wraps getFacebookLikeAmount and passes its outcomes
     * to the old listener type.
     */
    @Deprecated
    public static void getFacebookLikeAmountByFQLQuery(String facebookFanpageId,
                                                       final GetFacebookLikeAmountByFQLQueryCompleteListener listener) {
        try {

            Xinyd.getFacebookLikeAmount(new GetFacebookLikeAmountCompleteListener() {
                @Override
                public void onComplete(int likeAmount) {
                    listener.onComplete(likeAmount);
                }

                @Override
                public void onFailed(Exception e) {
                    listener.onFailed(e);
                }
            });
        } catch (Exception e) {
            listener.onFailed(e);
        }
    }

    /**
     * Builds a Play Games client with the Games API and scope and stores it in
     * Constant.googleApiClient, but does not connect; callers must call connect(). Without Play
     * services it reports onFailed and returns, leaving any earlier client in place. The callbacks
     * map suspension to onFailed and connection to onComplete, and pass failures through the retry
     * counter below.
     */
    public static void initGooglePlayGamesClient(final InitGooglePlayGamesClientListener listener) {

        boolean available = XinydGoogleUtils.checkGoogleService(Constant.activity, false);

        if (!available) {

            if (listener != null) {
                listener.onFailed("googlePlayService is not available");
            }

            return;
        }

        XinydUtils.logE("googlePlayService is  available");

        try {

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(Constant.activity).addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES);

            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                @Override
                public void onConnectionSuspended(int cause) {
                    XinydUtils.logE("gac connection suspended");
                    if (listener != null) {
                        listener.onFailed("connection suspended");
                    }
                }

                @Override
                public void onConnected(Bundle extras) {
                    XinydUtils.logE("gac connected");
                    // A successful connection ends any sign-in in progress and attaches popups to
                    // the activity's content view before the listener runs.
                    duringLoginFlag = false;
                    try {
                        Games.setViewForPopups(Constant.googleApiClient, Constant.activity.findViewById(android.R.id.content));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    XinydUtils.logE("gac connection failed.Error code:"
                            + result.getErrorCode());

                    // Failures add up across attempts and onConnected does not reset the count:
                    // failures one and two try a resolution or report no client, and the third
                    // resets the count to 0 and reports onFailed with the error code.
                    ++gacConnectFailedTimes;

                    if (gacConnectFailedTimes > 2) {
                        gacConnectFailedTimes = 0;
                        if (listener != null) {
                            listener.onFailed("connection failed:"
                                    + (result == null ? "" : result.getErrorCode()));
                        }
                    } else {
                        // login is in process when ConnectionResult.SIGN_IN_REQUIRED
                        if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
                            duringLoginFlag = true;
                        } else {
                            duringLoginFlag = false;
                        }

                        // A result that has a resolution starts it with request code 74833,
                        // which xinydOnActivityResult uses to reconnect; one without is reported
                        // as onFailed.
                        if (result.hasResolution()) {
                            try {
                                result.startResolutionForResult(Constant.activity, 74833);
                            } catch (IntentSender.SendIntentException e) {
                                if (listener != null) {
                                    listener.onFailed("Exception in init google play games client.class:"
                                            + e.getClass().toString() + ",message:" + e.getMessage());
                                }
                                e.printStackTrace();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed("there is no google play games client");
                            }
                        }
                    }

                }
            }).setViewForPopups(Constant.activity.findViewById(android.R.id.content));

            XinydUtils.logE("useDefaultAccount before");

            // Signs in with the device's default account rather than asking the user to choose
            // one.
            builder.useDefaultAccount();

            XinydUtils.logE("useDefaultAccount after");

            // Stored before any connection exists, so code that reads Constant.googleApiClient
            // must check isConnected or isConnecting itself.
            Constant.googleApiClient = builder.build();

            XinydUtils.logE("Constant.googleApiClient after");

        } catch (Exception e) {
            // A builder failure reports onFailed and leaves Constant.googleApiClient as it was.
            if (listener != null) {
                listener.onFailed("Exception in init google play games client.class:"
                        + e.getClass().toString() + ",message:" + e.getMessage());
            }
            e.printStackTrace();
        } finally {

            XinydUtils.logE("init google play services finished");
        }
    }

    /**
     * A step of -1 means a one-shot unlock rather than an increment.
     */
    public static void unlockGooglePlayGamesAchievement(String aid,
                                                        UnlockGooglePlayGamesAchievementListener listener) {
        unlockGooglePlayGamesAchievement(aid, -1, listener);
    }

    /**
     * An empty id, missing Play services or a missing client gives onFailed. A client that is not
     * connected gives onClientConnecting and starts connecting if idle, but the achievement is not
     * recorded, so the caller must call again once connected. A connected client gives onFinished,
     * then unlock for step -1 or increment by step.
     */
    public static void unlockGooglePlayGamesAchievement(String aid, int step,
                                                        UnlockGooglePlayGamesAchievementListener listener) {

        if (TextUtils.isEmpty(aid)) {
            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        if (!XinydGoogleUtils.checkGoogleService(Constant.activity, false)) {
            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        if (Constant.googleApiClient == null) {
            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        if (!Constant.googleApiClient.isConnected()) {
            if (listener != null) {
                listener.onClientConnecting();
            }

            if (!Constant.googleApiClient.isConnecting()) {
                Constant.googleApiClient.connect();
            }

        } else {
            if (listener != null) {
                listener.onFinished();
            }

            try {
                Games.setViewForPopups(Constant.googleApiClient, Constant.activity.findViewById(android.R.id.content));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (step == -1) {
                Games.Achievements.unlock(Constant.googleApiClient, aid);
            } else {
                Games.Achievements.increment(Constant.googleApiClient, aid,
                        step);
            }
        }
    }

    /**
     * Returns silently without Play services or a client. An idle client is told to connect, but
     * the achievements screen is requested right away, and its request code 74832 has no branch of
     * its own in xinydOnActivityResult.
     */
    public static void showDefaultGooglePlayGamesAchievementActivity() {
        boolean available = XinydGoogleUtils.checkGoogleService(Constant.activity, false);

        if (!available) {
            return;
        }

        if (Constant.googleApiClient == null) {
            return;
        }

        if (!Constant.googleApiClient.isConnected() && !Constant.googleApiClient.isConnecting()) {
            Constant.googleApiClient.connect();
        }

        try {
            Games.setViewForPopups(Constant.googleApiClient, Constant.activity.findViewById(android.R.id.content));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Constant.activity.startActivityForResult(
                Games.Achievements.getAchievementsIntent(Constant.googleApiClient),
                74832);

    }

    public static void getLastLoginUserPlayedServer(GetPlayerServerListener listener)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();

        // With no current user an empty id is sent, and how that is treated is left to
        // XinydUtils.getUserPlayedServer.
        String userID = Constant.CURRENT_USER == null ? "" : Constant.CURRENT_USER.getUserId();

        XinydUtils.getUserPlayedServer(userID, listener);
    }

    /**
     * isChangeLoginListener is passed through to FacebookUtils; the one-argument form below passes
     * true.
     */
    public static void fbLogin(boolean isChangeLoginListener, XydLoginListener xydLoginListener)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();
        FacebookUtils.fbLogin(isChangeLoginListener, xydLoginListener);
    }

    public static void fbLogin(XydLoginListener xydLoginListener)
            throws XinydCallMethodBeforeInitException {
        fbLogin(true, xydLoginListener);
    }

    public static void fbLoginToUpdateToken(
            final OnUpdateFBTokenListener onUpdateFBTokenListener) {
        FacebookUtils.fbLoginToUpdateToken(onUpdateFBTokenListener);
    }

    /**
     * No checkInit here; the one-argument form passes true for isChangeLoginListener.
     */
    public static void googleLogin(
            boolean isChangeLoginListener,
            final XydLoginListener xydLoginListener) {
        XinydGoogleUtils.googleLogin(isChangeLoginListener, xydLoginListener);
    }

    public static void googleLogin(final XydLoginListener xydLoginListener) {
        googleLogin(true, xydLoginListener);
    }

    public static void getCurrentUserBindedTpTypes(GetBindedTpTypesListener getBindedTpTypesListener)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();
        XinydUtils.getCurrentUserBindedTpTypes(getBindedTpTypesListener);
    }

    /**
     * Nothing is sent when no backup platform URL is set. Otherwise a worker thread posts the
     * report up to 3 times and stops early on error_code 0. A missing error_code reads as -1 and
     * counts as a failure, and so does any exception, including a JSON parse of a failed response.
     * For example, two network errors and then a success make three posts.
     */
    public static void reportMessageToBackupPlatform(final String message)
            throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();

        if (!TextUtils.isEmpty(Constant.backupPlatformURL)) {
            new Thread() {

                @Override
                public void run() {
                    HashMap<String, String> reportParams = new HashMap<>();
                    reportParams.put("type", "game_connect");
                    reportParams.put("device_id", Constant.deviceID);
                    reportParams.put("game_id", String.valueOf(Constant.gameID));

                    reportParams.put("message", message);
                    reportParams.put("dns_ip", XinydUtils.getDNSIP());

                    int sendTime = 0;

                    while (sendTime < 3) {
                        try {

                            String result = XinydUtils.makePostRequest(Constant.backupPlatformURL + "home_api/receive_sdk_error_info", reportParams);

                            JSONObject json = new JSONObject(result);
                            if (json.optInt("error_code",-1) == 0) {
                                break;
                            }

                            ++sendTime;

                        } catch (Exception e) {
                            e.printStackTrace();
                            ++sendTime;
                        }
                    }
                }

            }.start();
        }
    }

    public static void uploadGameLogFile(String playerId, String filePath, OnUploadGameLogFileListener onUploadGameLogFileListener) {
        XinydFileUtils.uploadGameLogFile(playerId, filePath, onUploadGameLogFileListener);
    }

    /**
     * shutdownNow interrupts running ping tasks and drops queued ones, and the field is nulled so
     * later code finds no executor.
     */
    public static void shutdownPingAction() {
        if (Constant.singleThreadExecutor != null) {
            Constant.singleThreadExecutor.shutdownNow();
            Constant.singleThreadExecutor = null;
        }
    }

    /**
     * A null listener is only logged; the ping and report are not started.
     */
    public static void reportMessageToBackupPlatformWithPingAddress(String[] addresses, final boolean needReport, final OnReportPingResultListener listener) {
        if (listener == null) {
            XinydUtils.logE("OnReportPingResultListener is null");
        } else {
            XinydUtils.reportMessageToBackupPlatformWithPingAddress(addresses, needReport, listener);
        }
    }

    public static void reportMessageToBackupPlatformWithPingAddress(final String message, final String address)
            throws XinydCallMethodBeforeInitException {
        // The default port is passed as the string "80".
        reportMessageToBackupPlatformWithPingAddress(message, address, "80");
    }

    public static void reportMessageToBackupPlatformWithPingAddress(final String message, final String address, final String port)
            throws XinydCallMethodBeforeInitException {
        // Same three-attempt report as reportMessageToBackupPlatform, with ping figures added to
        // the parameters.
        XinydUtils.checkInit();

        if (!TextUtils.isEmpty(Constant.backupPlatformURL)) {
            new Thread() {
                @Override
                public void run() {
                    HashMap<String, String> reportParams = new HashMap<>();
                    reportParams.put("type", "game_connect");
                    reportParams.put("device_id", Constant.deviceID);
                    reportParams.put("game_id", String.valueOf(Constant.gameID));
                    reportParams.put("message", message);
                    reportParams.put("dns_ip", XinydUtils.getDNSIP());

                    // When the ping gives a result, its target IP, loss rate and average delay are
                    // sent; when it gives null, the address and a network error marker are sent
                    // instead, and target_domain is included either way.
                    PingResult pingResult = Ping.ping(address, port, 10);
                    if (pingResult != null) {
                        reportParams.put("target_ip", String.valueOf(pingResult.getTargetIp()));
                        reportParams.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                        reportParams.put("delay", String.valueOf(pingResult.getAverageDelay()));
                        reportParams.put("target_domain", address);
                    } else {
                        reportParams.put("address", address);
                        reportParams.put("error", "net_work_error");
                        reportParams.put("target_domain", address);
                    }

                    int sendTime = 0;

                    while (sendTime < 3) {
                        try {

                            String result = XinydUtils.makePostRequest(Constant.backupPlatformURL + "home_api/receive_sdk_error_info", reportParams);

                            JSONObject json = new JSONObject(result);
                            if (json.optInt("error_code",-1) == 0) {
                                break;
                            }

                            ++sendTime;

                        } catch (Exception e) {
                            e.printStackTrace();
                            ++sendTime;
                        }
                    }
                }

            }.start();
        }
    }

    public static void getTpUserGameInfo(String tpUserType,
                                         GetTpUserGameInfoListener getTpUserGameInfoListener) {

        // "-1" is the server id used when the caller does not name one.
        getTpUserGameInfo(tpUserType, "-1", getTpUserGameInfoListener);
    }

    public static void getTpUserGameInfo(String tpUserType, String gameServerId,
                                         GetTpUserGameInfoListener getTpUserGameInfoListener) {
        XinydUtils.getTpUserGameInfo(tpUserType, gameServerId,
                getTpUserGameInfoListener);
    }

    /**
     * Only forwards the flag to ExtraParamsProvider; there is no checkInit call here.
     */
    public static void shouldPushNotification(boolean shouldPush)
            throws XinydCallMethodBeforeInitException {
        ExtraParamsProvider.shouldPushNotification(shouldPush);
    }

    public static void clearAllNotify() throws XinydCallMethodBeforeInitException {
        XinydUtils.clearAllNotify();
    }

    /**
     * Stores num and the listener in Constant, then opens the gallery with request 517;
     * xinydOnActivityResult reads the chosen image, rotates it and opens the clip window, and no
     * callback runs here.
     */
    public static void pickupGallery(final int num, OnHeadPortraitListener onHeadPortraitListener) {


        Constant.gameCodeOfhead = num;
        Constant.onHeadPortraitListener = onHeadPortraitListener;

        // 执行动作
        Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Constant.activity.startActivityForResult(intent1, 517);


    }

    public static void pickupGallery(OnHeadPortraitListener onHeadPortraitListener) {
        pickupGallery(0, onHeadPortraitListener);
    }

    /**
     * Returns silently on an empty path, a null listener or a missing path list. The save path is
     * queued under the list's lock, and a cancelled pick removes the newest entry.
     */
    public static void pickupGalleryForMessage(String savePath,OnGetMessageImageListener listener){
        if(TextUtils.isEmpty(savePath)||listener==null||Constant.messageImageSavePaths==null){
            return;
        }

        Constant.onGetMessageImageListener=listener;
        
        synchronized (Constant.messageImageSavePaths) {
            Constant.messageImageSavePaths.add(savePath);

            // 执行动作
            Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            Constant.activity.startActivityForResult(intent1, 520);
        }

    }

    /**
     * Needs storage and camera permission. With both, an unmounted card gives onFailed; otherwise
     * the save path is queued and the camera is asked to write /temp/message_temp.png, which
     * request 522 reads back. Without them, onFailed is called and a dialog offers the app
     * settings page.
     */
    public static void takePhotoForMessage(final Activity act, String savePath, OnGetMessageImageListener listener) {

        if (TextUtils.isEmpty(savePath) || listener == null || Constant.messageImageSavePaths == null) {
            return;
        }

        Constant.onGetMessageImageListener = listener;


        if (XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && XinydUtils.selfPermissionGranted(Manifest.permission.CAMERA)) {

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                listener.onFailed();
            } else {
            synchronized (Constant.messageImageSavePaths) {
                Constant.messageImageSavePaths.add(savePath);
                try {
                    // 执行动作
                    File file = new File(Environment.getExternalStorageDirectory(), "/temp/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    File tempImage = new File(file,"message_temp.png");
                    Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri imageUri = FileProvider.getUriForFile(act,
                                Constant.packageName + ".fileprovider",
                                tempImage);
                        intent2.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
                    } else {
                        intent2.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImage));
                    }
                    Constant.activity.startActivityForResult(intent2, 522);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailed();
                }
            }
            }
        } else {
            // onFailed runs before the dialog, so the caller sees failure even if the user then
            // grants the permissions in settings.
            listener.onFailed();
            //存储卡无读写权限或相机权限
            new AlertDialog.Builder(act).setMessage("缺少相机或存储权限，是否跳转至设置开启权限？").setPositiveButton("是",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent localIntent = new Intent();
                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            localIntent
                                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            localIntent.setData(Uri.fromParts("package",
                                    Constant.packageName, null));
                            act.startActivity(localIntent);
                        }
                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).create().show();
        }
    }

    /**
     * Stores num and the listener, then asks the camera to write /temp/hand.jpg, which request 518
     * reads back. An unmounted card or a missing storage or camera permission both report
     * onNoSDCard.
     */
    public static void takePhoto(final int num, OnHeadPortraitListener onHeadPortraitListener) {


        Constant.gameCodeOfhead = num;
        Constant.onHeadPortraitListener=onHeadPortraitListener;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 申明存储卡不存在
            XinydUtils.logE("no sd card to take photo");
            onHeadPortraitListener.onNoSDCard();
        } else {
            if (XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && XinydUtils.selfPermissionGranted(Manifest.permission.CAMERA)) {
                // 执行动作
                File file = new File(Environment.getExternalStorageDirectory(),
                        "/temp/");

                if (!file.exists()) {
                    file.mkdirs();
                }

                File tempImage = new File(file, "hand.jpg");

                XinydUtils.logE("tempImage: " + tempImage.getAbsolutePath());

                // The same FileProvider rule as takePhotoForMessage applies: from API 24 a content
                // URI with a read grant is required instead of a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri imageUri = FileProvider.getUriForFile(Constant.activity,
                            Constant.packageName + ".fileprovider",
                            tempImage);
                    XinydUtils.logE("take photo uri ---> " + imageUri);
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
                } else {
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(tempImage));
                }
                Constant.activity.startActivityForResult(intent, 518);
            } else {
                XinydUtils.logE("no storage and camera permission");
                onHeadPortraitListener.onNoSDCard();
                return;
            }
        }
    }

    public static void takePhoto(final OnHeadPortraitListener onHeadPortraitListener) {
        takePhoto(0,onHeadPortraitListener);
    }

    public static void fbTracking(String eventName, double valueToSum,
                                  Bundle bundle) {
        XinydUtils.fbTracking(eventName, valueToSum, bundle);
    }

    public static void openHelperActivity(
            OnCloseHelperActivityListener onCloseHelperActivityListener) {

        // An empty title with target id -1 opens the helper without a specific target.
        openHelperActivity("", onCloseHelperActivityListener);

    }

    /**
     * Sets the target title, resets the target id to -1 so an older id is not reused, stores the
     * listener and starts the helper with 529 from Constant.activity.
     */
    public static void openHelperActivity(String targetTitle,
                                          OnCloseHelperActivityListener onCloseHelperActivityListener) {
        XinydUtils.logE("targetTitle: " + targetTitle);
        Constant.helperTargetTiele = targetTitle;
        Constant.helperTargetId = -1;
        Constant.onCloseHelperActivityListener = onCloseHelperActivityListener;
        Constant.activity.startActivityForResult(new Intent(Constant.activity, GameHelperDocumentActivity.class),
                529);
    }

    /**
     * With a null activity the listener and target are still stored, but nothing is started.
     */
    public static void openHelperActivity(Activity act, int targetID, OnCloseHelperActivityListener onCloseHelperActivityListener) {

        Constant.helperTargetTiele = "";
        Constant.helperTargetId = targetID;
        Constant.onCloseHelperActivityListener = onCloseHelperActivityListener;
        if (act != null) {
            act.startActivityForResult(new Intent(act, GameHelperDocumentActivity.class),
                    529);
        }
    }

    /**
     * Unlike initFacebook, a missing init also marks the Facebook token update as failed and keeps
     * the exception message for later.
     */
    public static void initFacebookInvite() {
        try {
            XinydUtils.checkInit();
            NewFBFunction.getInstance(Constant.activity).initFacebookSDK();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
            Constant.isUpdateFbTokenFailed = true;
            Constant.updateFbTokenMessage = e.getMessage().toString();
        }
    }

    public static void initFacebook() {
        try {
            XinydUtils.checkInit();
            NewFBFunction.getInstance(Constant.activity).initFacebookSDK();
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a worker thread, sleeps at least 500 ms and then keeps polling with no timeout until the
     * Facebook SDK reports ready. isGetUninvitedFriends is set in Constant only after that wait,
     * so it is shared with any other pending call.
     */
    public static void getInvitabeFriendsList(final boolean isGetUninvitedFriends, final OnGetInvitablefriendsListener listener) {
        new Thread() {

            @Override
            public void run() {
                // use to wait facebook sdk initialization
                XinydUtils.logE("Constant.isFacebookSdkInited: " + Constant.isFacebookSdkInited);
                do {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!Constant.isFacebookSdkInited);
                Constant.isGetUninvitedFriends = isGetUninvitedFriends;
                FacebookUtils.getInvitablefriends(listener);
            }

        }.start();


    }

    /**
     * The constant 4 is passed unchanged to NewFBFunction with the message, friend ids and
     * listener.
     */
    public static void fbInviteFriends(final String message, final String friendsId, final OnFbInviteFriendsListener listener) {
        NewFBFunction.getInstance(Constant.activity).inivteFriends(4, message, friendsId, listener);
    }

    public static void getVKFriendsList(final OnGetVKFriendsListListener listener) {
        VKFunction.getInstance(Constant.activity).getVKFriendsList(4, listener);
    }


    /**
     * Returns "" when storage is unmounted or, on API 23 and above, when the write-storage
     * permission is missing. A leading "/" is added when absent, so "game/save.dat" is read from
     * the storage root plus "/game/save.dat".
     */
    public static String readSdcardFile(String address) {


        String fileContent = "";

        boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (status == true) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean has = XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (has == false) {
                    return fileContent;
                }
            }

            String dir = Environment.getExternalStorageDirectory().getPath();


            if (address.startsWith("/") == false) {
                address = "/" + address;
            }


            XinydUtils.logE("readFile:" + dir + address);

            fileContent = XinydUtils.readBinFile(dir + address);
        }

        return fileContent;

    }

    /**
     * Returns false when storage is unmounted or, on API 23 and above, the write permission is
     * missing. Missing parent folders are created first; the mkdirs result is not checked, so the
     * outcome comes from printBinFile.
     */
    public static boolean writeSdcardFile(String content, String fileAddress) {

        boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (status == true) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean has = XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (has == false) {
                    return false;
                }
            }

            String dir = Environment.getExternalStorageDirectory().getPath();


            if (fileAddress.startsWith("/") == false) {
                fileAddress = "/" + fileAddress;
            }

            XinydUtils.logE("writeFile:" + dir + fileAddress);

            File file = new File(dir + fileAddress);
            File parentFile = file.getParentFile();

            parentFile.mkdirs();

            return XinydUtils.printBinFile(dir + fileAddress, content);
        } else {
            return false;
        }

    }

    /**
     * Same path rules as writeSdcardFile; File.delete also returns false when the file does not
     * exist.
     */
    public static boolean deleteSdcardFile(String fileAddress) {

        boolean status = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (status == true) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean has = XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (has == false) {
                    return false;
                }
            }

            String dir = Environment.getExternalStorageDirectory().getPath();

            if (fileAddress.startsWith("/") == false) {
                fileAddress = "/" + fileAddress;
            }

            XinydUtils.logE("deleteFile:" + dir + fileAddress);

            File file = new File(dir + fileAddress);
            return file.delete();
        } else {
            return false;
        }

    }

    /**
     * Builds a JSON object with device_id, device_type, os_type and os_version; if building it
     * throws, the exception is printed and the listener is not called.
     */
    public static void getDeviceAndOSInfos(OnGetDeviceAndOSInfosListener onGetDeviceAndOSInfosListener) {
        try {
            JSONObject infosJsonObject = new JSONObject();
            infosJsonObject.put("device_id", Constant.deviceID);
            infosJsonObject.put("device_type", Build.MODEL);
            infosJsonObject.put("os_type", "android");
            infosJsonObject.put("os_version", Build.VERSION.RELEASE);
            onGetDeviceAndOSInfosListener.onComplete(infosJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Both notification reports require init and pass the notice id to XinydUtils unchanged.
     */
    public static void reportNotificationReceive(String notice_id) throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();
        XinydUtils.reportNotificationReceive(notice_id);
    }

    public static void reportNotificationClick(String notice_id) throws XinydCallMethodBeforeInitException {
        XinydUtils.checkInit();
        XinydUtils.reportNotificationClick(notice_id);
    }

    /**
     * The listener is kept in Constant for the Facebook deferred app-link flow to call later.
     */
    public static void setFacebookDeferredAppLinkDataFetchedListener(FacebookDeferredAppLinkDataFetchedListener listener) {
        Constant.facebookDeferredAppLinkDataFetchedListener = listener;
    }

    /**
     * A null listener keeps whatever listener an earlier call stored, since the field is only
     * written when non-null. A null activity or empty URL starts nothing. Results come back
     * through request 521.
     */
    public static void openMafiaForumActivity(Activity act, String title, String url, OnCloseMafiaForumActivityListener listener) {

        if (listener != null) {
            Constant.onCloseMafiaForumActivityListener = listener;
        }
        if (act != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(act, MafiaForumActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            act.startActivityForResult(intent, 521);
        }
    }

    public static void openMafiaForumActivity(Activity act, String title, String url) {
        openMafiaForumActivity(act, title, url, null);
    }

    /**
     * The four provider logins pass 0 as the first argument, where the bind calls in tpBind pass
     * 1.
     */
    public static void lineLogin(XydLoginListener xydLoginListener) {
        LineFunction.getInstance(Constant.activity).login(0, xydLoginListener);
    }

    public static void twitterLogin(XydLoginListener xydLoginListener) {
        TwitterFunction.getInstance(Constant.activity).login(0, xydLoginListener);
    }

    public static void VKLogin(XydLoginListener xydLoginListener) {
        VKFunction.getInstance(Constant.activity).login(0, xydLoginListener);

    }

    public static void AmazonLogin(XydLoginListener xydLoginListener) {
        AmazonFunction.getInstance(Constant.activity).login(0, xydLoginListener);

    }

    /**
     * Stores the chat image listener, then opens a content chooser on the UI thread with request
     * 519.
     */
    public static void getImageFromAlbum(final OnSelectChatImageListener listener) {
        Constant.onSelectChatImageListener = listener;
        Constant.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent3 = new Intent(Intent.ACTION_GET_CONTENT);
                intent3.setType("image/*");
                Constant.activity.startActivityForResult(intent3, 519);
            }
        });
    }

    /**
     * Started with startActivity rather than for a result, so no callback comes back through
     * xinydOnActivityResult; a null activity or empty URL starts nothing.
     */
    public static void openXinydWebViewActivity(Activity activity,String folderName,String title,String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(activity, XinydWebViewActivity.class);
            intent.putExtra("folder",folderName);
            intent.putExtra("title",title);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    public static String getChannel() {
        return Constant.channel;
    }

    /**
     * The channel and extra are written to Constant even when no OneStore purchase object exists,
     * in which case nothing else happens.
     */
    public static void doOneStorePurchase(String serverId, String giftbagId, String channelId, String extras) {
        Constant.channelID = channelId;
        Constant.purchaseExtra = extras;
        if (Constant.oneStorePurchase != null) {
            Constant.oneStorePurchase.doOneStorePurchase(serverId,giftbagId);
        }
    }

    /**
     * Opens a general chooser for an image ACTION_SEND, so any app that takes images can be
     * picked; on API 24 and above the file goes out as a content URI. The chooser's result reaches
     * the Instagram branch of xinydOnActivityResult.
     */
    public static void instagramShare(String imageName,InstagramShareListener listener) {
        Constant.instagramShareListener = listener;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri backgroundAssetUri = null;
        File imageFile = new File(imageName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            backgroundAssetUri = XinydFileUtils.getImageContentUriFromInternal(imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, backgroundAssetUri);
        } else {
            backgroundAssetUri = Uri.fromFile(imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, backgroundAssetUri);
        }
        Constant.activity.startActivityForResult(Intent.createChooser(shareIntent, "Share to"), Constant.REQUEST_CODE_INSTAGRAM_SHARE);
    }

    /**
     * On a device with ADM support, registration starts when there is no registration id yet; an
     * existing id is handed to AmazonServerHandler instead. Without ADM support only a log line is
     * written.
     */
    public static void registAmazonADMMessagingID() {
        XinydUtils.logE("regist amazon adm id");
        ADM adm = new ADM(Constant.activity);

        if (adm.isSupported()) {
            if (TextUtils.isEmpty(adm.getRegistrationId())) {
                adm.startRegister();
            } else {

                AmazonServerHandler asHandler = new AmazonServerHandler();
                asHandler.registerAppInstance(adm.getRegistrationId());
            }
        } else {
            XinydUtils.logE("adm is not supported");
        }
    }
}
