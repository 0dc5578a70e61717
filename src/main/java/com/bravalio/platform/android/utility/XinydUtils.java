/*
 * Static helpers that start up the game SDK and then carry most of its traffic with the platform
 * server. init reads the asset tables, the device identity and any optional third-party libraries
 * into shared Constant fields, and later calls read those fields back. Nearly every server call
 * goes through makeRequest. It fills default parameters, signs them with an MD5 over the sorted
 * query string, posts JSON with session cookies, copies returned cookies into the current user's
 * session and retries once against a root URL after an I/O failure. Login, binding, purchase,
 * order recovery and reporting run on short-lived worker threads and answer through listeners,
 * while dialogs, Facebook logging and local order deletion are posted to the UI thread. Failed
 * reports are kept as feedback rows and resent in one batch after startup.
 */
package com.bravalio.platform.android.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.amazon.AmazonFunction;
import com.bravalio.platform.android.db.MissingOrderDBManager;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.FacebookInterface;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.firebase.Analytic;
import com.bravalio.platform.android.line.LineFunction;
import com.bravalio.platform.android.model.Feedback;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.OneStoreOrder;
import com.bravalio.platform.android.model.Order;
import com.bravalio.platform.android.model.PingResult;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.twitter.TwitterFunction;
import com.bravalio.platform.android.utility.emulatorchecker.EmulatorChecker;
import com.bravalio.platform.android.vk.VKFunction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static and shares state through Constant and the two
 * fields below, so calls made from different threads see the same activity, user, URLs and flags.
 */
public final class XinydUtils {

    private static final String TAG = "XinydUtils";

    /**
     * Most recently built loading dialog. createLoadingDialog clears it first and sets it only
     * when the build succeeds, so it is null after a failed build.
     */
    public static Dialog dialog;
    /**
     * Re-entry guard for buyGoogleGood, set while the purchase setup runs on the calling thread.
     */
    private static boolean doGooglePurchaseFlag = false;

    public interface GameFeedbackListener {
        void onGameFeedback(List<List<String>> feedbackList);
    }

    /**
     * Hands back the drawable together with the URL it was loaded from, so a caller with several
     * loads in flight can match each result to its request.
     */
    public interface OnLoadImageListener {
        void onLoadImage(Drawable drawable, String url);
    }

    /**
     * Result callback for getGamePackageInfo; onFailed is also called at once, without any
     * fetching, when a fetch is already running.
     */
    public interface OnGetGamePackageInfoListener {
        void onSuccess();

        void onFailed();
    }

    public interface OnGetLocalFileListener {
        void onComplete(File file);
    }

    public static void init(Activity activity, int gameID, String language, int platformID, String clientID, String clientSecret, boolean isDebugMode, String mode, String packageName, String resPackageName) {
        Constant.isDebugMode = isDebugMode;
        logE("Context is null : " + (activity == null) + ",gameID : " + gameID + ",language : " + language + ",clientID : " + clientID + ",debugMode : " + isDebugMode + ",displayMode : " + mode + ",packageName : " + packageName + ",resPackageName : " + resPackageName);
        // clientID and clientSecret feed every signed request, and gameID and platformID must be
        // positive. Any missing value stops init before Constant.activity is set, and
        // isInitFinished stays false, so later checkInit calls throw.
        if (activity == null || gameID <= 0 || platformID <= 0 || TextUtils.isEmpty(clientID) || TextUtils.isEmpty(clientSecret) ) {
            logE("a parameter is empty");
            return;
        }
        Constant.activity = activity;
        try {
            // Confirm that appsflyer exists in the game
            Class.forName("com.appsflyer.AppsFlyerLib");
            // Reached only when the class lookup above succeeds; when the AppsFlyer library is
            // absent the lookup throws and the catch only logs, so games without it still
            // initialise.
            AppsFlyerLib.getInstance().startTracking(Constant.activity.getApplication());
            AppsFlyerLib.getInstance().sendDeepLinkData(Constant.activity);

        }catch (Exception e){
            logE("Appsflyer init failed");
        }

        // The platform id selects one row of each URL table, so the tables must be loaded, as the
        // next two calls do, before the lookups below.
        Constant.gameID = gameID;
        Constant.platformID = platformID;
        loadPlatformURLs(activity);
        loadWords(activity);
        // Map.get returns null for an id missing from platforms.json, and the emptiness check
        // below turns that into an early return with init left unfinished.
        Constant.platformURL = Constant.platformURLs.get(platformID);
        Constant.backupPlatformURL = Constant.backupPlatformURLs.get(platformID);
        Constant.rootPlatformURL = Constant.rootPlatformURLS.get(platformID);
        Constant.payURL = Constant.payURLs.get(platformID);

        if (TextUtils.isEmpty(Constant.platformURL)) {
            logE("Constant.platformURL is empty");
            return;
        }

        // A language with no table in words.json is not applied, so Constant.language keeps its
        // previous value and getWords still finds a table.
        if (Constant.words.get(language) != null) {
            Constant.language = language;
        }

        Constant.clientID = clientID;
        Constant.clientSecret = clientSecret;
        // Only the four known modes are copied; any other string leaves Constant.mode at its
        // previous value. A null mode throws here, because a switch on a String calls hashCode on
        // it.
        switch (mode) {
            case "normal":
                Constant.mode = "normal";
                break;
            case "cn_channel":
                Constant.mode = "cn_channel";
                break;
            case "anonymous_only":
                Constant.mode = "anonymous_only";
                break;
            case "cn":
                Constant.mode = "cn";
                break;
        }
        // Empty names fall back to the running app's own package. resPackageName is later used to
        // look up drawables, animations and styles by name, and to ask for the installer below.
        if(TextUtils.isEmpty(packageName)){
            Constant.packageName = activity.getPackageName();
        }else{
            Constant.packageName = packageName;
        }
        if(TextUtils.isEmpty(resPackageName)){
            Constant.resPackageName = activity.getPackageName();
        }else{
            Constant.resPackageName = resPackageName;
        }
        // Two possible homes for the device id file: a folder under external storage and the app's
        // private files directory. Either path turns into a bare relative form when its base
        // directory is null.
        File externalStorageDirFile = Environment.getExternalStorageDirectory();
        String deviceIdLogExternalFilePath = (externalStorageDirFile != null? externalStorageDirFile.getPath() : "")+ "/downloads/"+ Constant.packageName + "/device";
        File filesDirFile = Constant.activity.getFilesDir();
        String deviceIdLogWithoutPermissionFilePath = filesDirFile != null? filesDirFile.getAbsolutePath() : "";
        logE("deviceIdLogExternalFilePath: " + deviceIdLogExternalFilePath);
        logE("deviceIdLogWithoutPermissionFilePath: " + deviceIdLogWithoutPermissionFilePath);

        //check if device id exists
        String  tempId = checkDeviceIdFile(deviceIdLogWithoutPermissionFilePath);
        // Lookup order is private directory first, then the external folder; the first sys.bin
        // whose signature checks out supplies the id, and a bad one is deleted by
        // checkDeviceIdFile.
        if(TextUtils.isEmpty(tempId)){
            tempId = checkDeviceIdFile(deviceIdLogExternalFilePath);
            if(TextUtils.isEmpty(tempId)){
                // Neither file held a valid id, so this counts as a first install, and setDeviceId
                // produces a new id and writes it to one of the two places.
                Constant.isFisrtInstall = true;

                selfPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE");
                selfPermissionGranted("android.permission.READ_PHONE_STATE");

                setDeviceId();
            }else{
                Constant.deviceID = tempId;
                logE("path: " + deviceIdLogExternalFilePath + ",device id on file: " + tempId);
            }
        }else{
            Constant.deviceID = tempId;
            logE("path: " + deviceIdLogWithoutPermissionFilePath + ",device id on file: " + tempId);
        }

        //check if attribute_lang exists
        String tempAttrLang = checkAttributeLang(deviceIdLogWithoutPermissionFilePath);
        // Same two-place search as for the device id, for the attribute language text. An empty
        // result leaves AttributeLang empty, and makeRequest then leaves attribute_lang out of its
        // parameters.
        if(TextUtils.isEmpty(tempAttrLang)){
            tempAttrLang = checkAttributeLang(deviceIdLogExternalFilePath);
            if(TextUtils.isEmpty(tempAttrLang)){
                Constant.AttributeLang = "";
            }else{
                Constant.AttributeLang = tempAttrLang;
                logE("path: " + deviceIdLogExternalFilePath + ",attribute lang on file: " + tempAttrLang);
            }
        }else{
            Constant.AttributeLang = tempAttrLang;
            logE("path: " + deviceIdLogWithoutPermissionFilePath + ",attribute lang on file: " + tempAttrLang);
        }

        AssetManager assetManager = activity.getAssets();
        BufferedReader br;
        try {
            // Only the first line of channel.txt is used. A missing asset leaves channel as it
            // was, and the check below turns a null value into an empty string.
            br = new BufferedReader(new InputStreamReader(assetManager.open("channel.txt")));
            Constant.channel = br.readLine();
            br.close();
        } catch (IOException e) {
            logE("channel.txt is not found");
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(Constant.channel)){
            Constant.channel = "";
        }
        try {
            // Queried for resPackageName rather than packageName, which matters when the two were
            // given different values.
            String installerPackageName = activity.getPackageManager()
                    .getInstallerPackageName(Constant.resPackageName);
            logE("installerPackageName:" + installerPackageName);
            // Any installer whose package name starts with com.amazon counts as an Amazon Appstore
            // install. A null installer, as for a sideloaded build, counts as not.
            if (!TextUtils.isEmpty(installerPackageName) && installerPackageName.startsWith("com.amazon")) {
                // This app is installed on device that directly from Amazon Appstore
                Constant.isInstalledByAmazon = true;
            } else {
                Constant.isInstalledByAmazon = false;
            }
        } catch (Exception e) {
            logE("amazon init failed");
            Constant.isInstalledByAmazon = false;
        }
        try{
            // Only the presence of the OneStore plugin class decides isOneStore; no object is
            // created here.
            Class.forName("com.skplanet.dodo.IapPlugin");
            Constant.isOneStore = true;
        }catch (ClassNotFoundException ex){
            Constant.isOneStore = false;
        }
        try {
            // Confirm that firebase exists in the game
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            //Analytic init
            Analytic.initialize(activity);
        }catch (Exception e){
            logE("firebase analytic init failed");
        }
        try{
            // Failures here are only printed, so a failed merge of stored third-party users does
            // not stop init from being marked finished.
            UserDBManager.mergeTpUser(activity);

        }catch(Exception e){
            e.printStackTrace();
        }
        // Set last on purpose: checkInit relies on this flag, so it stays false whenever an
        // earlier step returned early.
        Constant.isInitFinished = true;
        logE("XinydUtils init success");
    }

    /**
     * Fills the platform URL tables from the asset platforms.json, keyed by platform id.
     */
    private static void loadPlatformURLs(Activity activity) {
        // Expected shape is an object keyed by numeric platform id, each value holding
        // platformURL, backupPlatformURL, rootPlatformURL and payURL. optString stores an empty
        // string for a missing URL, and init treats an empty platformURL as no platform.
        try {
            JSONObject platforms = new JSONObject(readAssetText(activity, "platforms.json"));
            Iterator<String> ids = platforms.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject urls = platforms.getJSONObject(id);
                // A key that is not an integer throws NumberFormatException, which the catch below
                // logs. Ids read before that point stay in the tables, and the ones after it are
                // not loaded.
                Constant.platformURLs.put(Integer.parseInt(id), urls.optString("platformURL"));
                Constant.backupPlatformURLs.put(Integer.parseInt(id), urls.optString("backupPlatformURL"));
                Constant.rootPlatformURLS.put(Integer.parseInt(id), urls.optString("rootPlatformURL"));
                Constant.payURLs.put(Integer.parseInt(id), urls.optString("payURL"));
            }
        } catch (Exception e) {
            logE("platforms.json is not loaded");
        }
    }

    /**
     * Fills the text tables from the asset words.json: words by language, bank tips and protocol
     * titles by platform id.
     */
    private static void loadWords(Activity activity) {
        // A missing words, banktips or protocolTitles section throws JSONException, so the
        // sections after it are not loaded either.
        try {
            JSONObject tables = new JSONObject(readAssetText(activity, "words.json"));
            // words is keyed by language code such as en_EN. The other two tables are keyed by
            // platform id, which putTexts turns into Integer keys so that lookups with
            // Constant.platformID find them.
            putTexts(tables.getJSONObject("words"), Constant.words, false);
            putTexts(tables.getJSONObject("banktips"), Constant.banktips, true);
            putTexts(tables.getJSONObject("protocolTitles"), Constant.protocolTitles, true);
        } catch (Exception e) {
            logE("words.json is not loaded");
        }
    }

    @SuppressWarnings("unchecked")
    private static void putTexts(JSONObject source, HashMap table, boolean isKeyedByPlatform) throws JSONException {
        // Copies a two-level JSON object into table: each outer key maps to a new HashMap of its
        // inner values as strings. Example: an outer key 58 holding protocol1 set to Terms, with
        // isKeyedByPlatform true, puts Integer 58 mapped to {protocol1=Terms}.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject texts = source.getJSONObject(key);
            HashMap<String, String> values = new HashMap<>();
            Iterator<String> names = texts.keys();
            while (names.hasNext()) {
                String name = names.next();
                values.put(name, texts.getString(name));
            }
            // With isKeyedByPlatform true, Integer.valueOf throws for a non-numeric key, which
            // ends the copy for the rest of that table.
            table.put(isKeyedByPlatform ? (Object) Integer.valueOf(key) : key, values);
        }
    }

    private static String readAssetText(Activity activity, String name) throws IOException {
        // Decodes the asset as UTF-8 and adds a newline after each line, so the JSON text keeps
        // its line breaks. A missing asset throws IOException to the caller, which logs it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(name), "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line).append('\n');
        }
        reader.close();
        return text.toString();
    }

    public static void checkInit() throws XinydCallMethodBeforeInitException{
        // Throws when init returned early or has not run yet, because isInitFinished is only set
        // at the very end of init.
        if (!Constant.isInitFinished) {
            throw new XinydCallMethodBeforeInitException("");
        }
    }

    public static void startup() {
        new Thread() {
            public void run() {
                //Android 8.0 and above need a notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Runs off the UI thread. On Android 8.0 and later a notification must name an
                    // existing channel, so this channel has to exist before any notification
                    // posted with its id can appear.
                    NotificationManager manager = (NotificationManager) Constant.activity.getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    NotificationChannel channel = new NotificationChannel("xinyd", "game_notification", NotificationManager.IMPORTANCE_DEFAULT);
                    manager.createNotificationChannel(channel);
                }
            }
        }.start();
        // Started right after the channel thread and independently of it, so the two run at the
        // same time.
        new GamePackageInfoThread().start();
    }

    public static void getGamePackageInfo(final OnGetGamePackageInfoListener listener){
        // Guards against parallel fetches. A second caller gets onFailed at once instead of
        // waiting, and the flag is raised before any waiting so callers arriving during the wait
        // also see it.
        if(Constant.isGetGamePackageInfoIng){
            if(null != listener){
                listener.onFailed();
            }
            return;
        }
        Constant.isGetGamePackageInfoIng = true;
        // 如果device id为空，等待一段时间，确保在获取device id之后才执行
        for(int i = 0; i < 30; i++){
            // Waits up to about 30 seconds for the device id. Each of the 30 passes sleeps one
            // second only while deviceID is still empty, so once it appears the remaining passes
            // end without sleeping. This blocks the calling thread, which therefore must not be
            // the UI thread.
            if(TextUtils.isEmpty(Constant.deviceID)){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The listener is passed on inside GamePackageInfoCpuCallback, so its onSuccess or
        // onFailed comes from that path rather than from this method.
        new EmulatorChecker().checkEmulator(new GamePackageInfoCpuCallback(listener));
    }

    public static void afterAutoLogin() {
        // Full post-login setup, including payment information; the same as afterAutoLogin(false).
        afterAutoLogin(false);
    }

    public static void afterAutoLogin(final boolean isSimple) {
        // 【应用激活】
        try {
            // Facebook app activation and logger creation run on the UI thread. A missing Facebook
            // SDK only prints a stack trace, and the rest of the setup goes on.
            Constant.activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Confirm that facebook exists in the game
                    try{
                        Class.forName("com.facebook.appevents.AppEventsLogger");
                        AppEventsLogger.activateApp(Constant.activity, Constant.fbAppID);
                        Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 【计费功能初始化】
        if (!Constant.mode.equals("cn_channel") && Constant.platformID != 38 && !isSimple) {
            // Asks the server whether SDK recharge is on. sdk_recharge 1 sets tp_on true and 0
            // sets it false; any other value, a non-zero error_code or a failed request leaves
            // tp_on unchanged.
            new Thread() {
                public void run() {
                    Map<String, String> param = new HashMap<String, String>();
                    try {
                        String response = makeRequest(Constant.platformURL, param, XinydMid.mid("get_payment_info"));
                        logE("sdk recharge:" + response);
                        JSONObject res = new JSONObject(response);
                        if (res.getInt("error_code") == 0) {
                            String payment_info = res.getString("payment_info");
                            JSONObject paymentJsonObject = new JSONObject(payment_info);
                            if (paymentJsonObject.getInt("sdk_recharge") == 1) {
                                Constant.tp_on = true;
                            } else if (paymentJsonObject.getInt("sdk_recharge") == 0) {
                                Constant.tp_on = false;
                            }
                        }
                    } catch (IOException e) {
                        logE("sdk recharge IOException : " + e.getMessage());
                    } catch (JSONException e) {
                        logE("sdk recharge JSONException :" + e.getMessage());
                    }
                }
            }.start();
        } else {
            // cn_channel mode, platform 38 and the simple path skip the server question and switch
            // recharge on directly.
            Constant.tp_on = true;
        }
        // Payment methods are loaded only outside cn_channel mode and only on the full path.
        if (!Constant.mode.equals("cn_channel") && !isSimple) {
            XinydPurchaseUtils.setPaymentMethods();
        }


        // checkOrders sends its request on the calling thread, so afterAutoLogin should run on a
        // worker thread. Any failure there is caught inside checkOrders and does not stop the
        // steps below.
        checkOrders();

        // The two class lookups make this block a no-op when the Play services classes are
        // missing; the catch-all also covers any failure while replaying the stored orders.
        try {
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            Class.forName("com.google.android.gms.common.ConnectionResult");
            // check Google Play (0: SUCCESS, 2: SERVICE_VERSION_UPDATE_REQUIRED)
            int ConnectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Constant.activity);
            // As the comment above says, 0 is SUCCESS and 2 is SERVICE_VERSION_UPDATE_REQUIRED,
            // and both count as usable here.
            if (ConnectionResult == 0 || ConnectionResult == 2) {
                ArrayList<Order> orders = OrderDBManager.getAllOrders(Constant.activity);
                logE("google orders size:" + orders.size());
                for(Order order : orders) {
                    // Orders with status 0, 1 or 2 are handed to initGooglePlay again to finish
                    // their purchase; orders with any other status are left in the store
                    // untouched.
                    if( order.getOrderStatus() >= 0 && order.getOrderStatus() < 3 ) {
                        SDKLog.writeLogTOFile("start paying missing order, order_sn: " + order.getOrderSn(), 0);
                        if (Constant.isNewPay) {
                            // An extra of subs marks a subscription order, which takes the
                            // seven-argument form on both paths. A null extra throws, and the
                            // catch-all ends the replay of the remaining orders.
                            if(order.getExtra().equals("subs")){
                                XinydGoogleUtils.initGooglePlay(Constant.activity, order.getTradeseq(), order.getOrderSn(), null, order.getUserId(), false, true);
                            }else{
                                XinydGoogleUtils.initGooglePlay(Constant.activity, order.getTradeseq(), order.getOrderSn(), null, order.getUserId(), false, false, true);
                            }
                        } else {
                            if(order.getExtra().equals("subs")){
                                XinydGoogleUtils.initGooglePlay(Constant.activity, order.getTradeseq(), order.getOrderSn(), null, order.getUserId(), false, true);
                            }else{
                                XinydGoogleUtils.initGooglePlay(Constant.activity, order.getTradeseq(), order.getOrderSn(), null, order.getUserId());
                            }
                        }
                    }
                }
            }
            logE("open google play services success");
        }catch (Exception e) {
            e.printStackTrace();
        }

        // 遗漏的OneStore订单一并处理
        try {
            // OneStore orders are completed only when the OneStore client class exists and a
            // purchase handler is set; orders already in status 2 are skipped.
            Class.forName("com.onestore.iap.api.PurchaseClient");

            ArrayList<OneStoreOrder> orderList = OneStoreOrderDBManager.getAllOrder(Constant.activity);
            for (OneStoreOrder oneStoreOrder: orderList) {
                if (oneStoreOrder.getOrderStatus() != 2) {
                    if (null != Constant.oneStorePurchase) {
                        Constant.oneStorePurchase.completeOneStoreOrder(oneStoreOrder.getOrderSn(),
                                oneStoreOrder.getPurchaseId(), oneStoreOrder.getProductId());
                    }
                }
            }
        } catch(Exception e) {
            logE("no onestore sdk2");
        }

        try {
            // Checks orders held by the missing-order database; a failure is only printed and the
            // steps below still run.
            MissingOrderDBManager.getInstance_2(Constant.activity).checkPurchasedOrder();
            logE("open missing order success");
        }catch (Exception e) {
            e.printStackTrace();
        }

        // 扩展模式初始化
        try{
            logE("extra mode start");
            // Optional extension loaded by reflection. If the class exists, its static no-argument
            // initExtra runs; each kind of failure is logged separately and startup goes on.
            Class<?> XinydExtra = Class.forName("com.bravalio.platform.android.extra.XinydExtra");
            XinydExtra.getMethod("initExtra").invoke(null);
            logE("extra mode success");
        } catch (ClassNotFoundException e) {
            logE("extra error class not found!");
        } catch (IllegalAccessException e) {
            logE("extra error illegal access!");
        } catch (IllegalArgumentException e) {
            logE("extra error illegal argument!");
        } catch (InvocationTargetException e) {
            logE("extra error invocation target exception!");
        } catch (NoSuchMethodException e) {
            logE("extra error no such method!");
        }
        // Resends feedback rows saved after earlier failed reports; the request itself runs on its
        // own thread.
        sendFeedbackToWebsite();


        // Captures whether the package-info fetch had finished at this moment. A fetch that
        // finishes later does not update isStartUpSuccessed.
        Constant.isStartUpSuccessed = Constant.isGetGamePackageInfoFinished;
        Constant.isStartUpFinished = true;
    }

    public static void loginAutoProcessing(final Xinyd.XydLoginListener xydLoginListener, final boolean isLandscape) throws XinydCallMethodBeforeInitException{
        // Throws before anything else if init has not completed. The listener is stored globally,
        // so annoyLogin, which takes no arguments, can reach it.
        checkInit();
        Constant.mXydLoginListener = xydLoginListener;
        //自动登录
        Log.e("xydSDK","mafiaLogin start");
        // Three cases by fetch state. Finished goes to annoyLogin on the UI thread, which starts
        // its own worker thread for the request. Running starts polling. Not started begins the
        // fetch and comes back here from either callback.
        if(Constant.isGetGamePackageInfoFinished){
            logE("Xinyd getGamePackageInfo success");
            Constant.activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    annoyLogin();
                }
            });

        }else if(Constant.isGetGamePackageInfoIng){
            logE("Xinyd getGamePackageInfo doing");
            //如果正在获取，则开始轮询，直到完成或超时(约10秒)
            new Thread() {
                @Override
                public void run() {
                    int count = 0;
                    // Sleeps 500 ms per pass until the fetch finishes or count passes 20, so at
                    // most 21 passes, about 10.5 seconds. It then calls this method again, which
                    // polls for another round if the fetch is still marked as running.
                    do{
                        try {
                            sleep(500);
                            count ++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }while(!Constant.isGetGamePackageInfoFinished && count <= 20);
                    try {
                        loginAutoProcessing(xydLoginListener, isLandscape);
                    } catch (XinydCallMethodBeforeInitException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }else{
            //如果未开始获取，则开始获取
            new Thread() {
                @Override
                public void run() {
                    // Both outcomes re-enter this method, so after a failure the state flags
                    // choose the next step: polling again if the fetch is still flagged as
                    // running, or starting a new fetch if it is not.
                    getGamePackageInfo(new OnGetGamePackageInfoListener() {
                        @Override
                        public void onSuccess() {
                            try {
                                loginAutoProcessing(xydLoginListener, isLandscape);
                            } catch (XinydCallMethodBeforeInitException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed() {
                            try {
                                loginAutoProcessing(xydLoginListener, isLandscape);
                            } catch (XinydCallMethodBeforeInitException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    public static void annoyLogin(){
        // Does nothing unless the package-info fetch has finished; loginAutoProcessing is the
        // caller that waits for that to happen.
        XinydDebug.log(TAG, "开始快速登录", 5);
        if(Constant.isGetGamePackageInfoFinished){
            new Thread(new Runnable() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_id", String.valueOf(Constant.gameID));

                    // 获取记住登录的用户
                    ArrayList<XinydUser> userList = UserDBManager.getAllUser(Constant.activity);
                    // The first stored user becomes CURRENT_USER. That decides below whether a
                    // session is fetched, and it supplies the cookies that makeRequest sends with
                    // the auto_login request.
                    if (userList != null && userList.size() != 0) {
                        Constant.CURRENT_USER = userList.get(0);
                    }

                    try {
                        // Sends the stored user's session cookies when all four parts are present,
                        // and lets the cookies in the response overwrite that session.
                        String result = makeRequest(Constant.platformURL, params, XinydMid.mid("auto_login"));
                        logE("auto_login result : " + result);
                        JSONObject resultJson = new JSONObject(result);
                        int error_code = resultJson.getInt("error_code");
                        if (error_code == 0){
                            XinydDebug.log(TAG, "快速登录成功", 5);
                            String uid = resultJson.getString("uid");
                            String login_email = resultJson.optString("nickname");
                            logE("login_email:"+login_email);

                            String tp_code = resultJson.optString("tp_code"); // 有tp_code表示用第三方帐戶登陸
                            int isAnonymous = resultJson.optInt("is_anonymous", -1);

                            // The type becomes 3 when tp_code is email or when is_anonymous is 0
                            // or missing (optInt gives -1). Only is_anonymous 1 or more together
                            // with another tp_code leaves 0. Example: tp_code fb with is_anonymous
                            // 1 gives 0.
                            int user_type = 0;

                            if(tp_code.equals("email") || isAnonymous <= 0) {
                                user_type = 3;
                            }

                            XinydUser sessionUser = new XinydUser();
                            sessionUser.setUserId(uid);
                            sessionUser.setUserType(user_type);
                            sessionUser.setEmail(login_email);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                // getLoginSession replays the request up to three times while the
                                // session has no SID, so this line can cost several more network
                                // calls.
                                sessionUser.setSession(getLoginSession(params, XinydMid.mid("auto_login"), 0));
                            }
                            sessionUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                            // Stored as a fresh XinydUser built from the response, so only the id,
                            // type, email, session and login time reach the database; nothing else
                            // from the earlier stored user is carried over.
                            UserDBManager.insertUser(Constant.activity, sessionUser);
                            Constant.CURRENT_USER = sessionUser;

                            try {
                                Class.forName("com.appsflyer.AppsFlyerLib");
                                int is_reg = resultJson.optInt("is_reg", -1);
                                // is_reg 1 is tracked as a registration; any other value,
                                // including a missing one, is tracked as a login.
                                if (is_reg == 1) {
                                    XinydTracking.registerTracking(sessionUser);
                                } else {
                                    XinydTracking.loginTracking(sessionUser);
                                }
                            }catch(ClassNotFoundException e){
                                XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
                            }
                            if(Constant.mXydLoginListener != null){
                                // The response code packs the mid into the upper 16 bits and the
                                // error into the lower 16, which are 0 here. Example: if mid
                                // returned 5, the code is 5 << 16 = 327680.
                                Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16, getWords("loginSuccess"), null), sessionUser);
                                logE("login session:" + sessionUser.getSession().getSID());
                                logE("auto login success");
                            }
                            doAfterLogin();
                        }else{
                            String msg = resultJson.optString("error_msg", getWords("exception"));
                            logE("autoLogin failed:" + msg);
                            if(Constant.mXydLoginListener != null){
                                // Server errors keep their own code in the low bits. Example: mid
                                // 5 with error_code 3 gives 327683.
                                Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16|error_code, msg, null), null);
                            }
                        }
                    } catch (JSONException e) {
                        logE("autoLogin json failed");
                        if(Constant.mXydLoginListener != null){
                            // 0x1000 (4096) in the low bits marks a local failure, either an
                            // unreadable JSON reply or an I/O error, as distinct from a code sent
                            // by the server.
                            Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16|0x1000, getWords("loginFailed"), null), null);
                        }
                    } catch (IOException e) {
                        logE("autoLogin IO failed");
                        if(Constant.mXydLoginListener != null){
                            Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16|0x1000, getWords("loginFailed"), null), null);
                        }
                    }
                }
            }).start();
        }
    }

    public static void autoLogin() {
        // Same request and flow as annoyLogin, but with its own user-type rule and without the
        // doAfterLogin call at the end.
        XinydDebug.log(TAG, "开始自动登录", 5);
        if(Constant.isGetGamePackageInfoFinished){
            new Thread(new Runnable() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_id", String.valueOf(Constant.gameID));

                    // 获取记住登录的用户
                    ArrayList<XinydUser> userList = UserDBManager.getAllUser(Constant.activity);
                    if (userList != null && userList.size() != 0) {
                        Constant.CURRENT_USER = userList.get(0);
                    }

                    try {
                        String result = makeRequest(Constant.platformURL, params, XinydMid.mid("auto_login"));
                        logE("auto_login result : " + result);
                        JSONObject resultJson = new JSONObject(result);
                        int error_code = resultJson.getInt("error_code");
                        if (error_code == 0){
                            XinydDebug.log(TAG, "快速登录成功", 5);
                            String uid = resultJson.getString("uid");
                            String login_email = resultJson.optString("nickname");
                            logE("login_email:"+login_email);

                            String tp_code = resultJson.optString("tp_code"); // 有tp_code表示用第三方帐戶登陸
                            int isAnonymous = resultJson.optInt("is_anonymous", -1);

                            // Defaults to 3. is_anonymous 1 gives 0, and tp_code email or
                            // is_anonymous 0 reuses the type stored for this uid. Any other mix,
                            // such as a missing is_anonymous with tp_code fb, stays 3.
                            int user_type = 3;

                            if(isAnonymous == 1) { // 匿名用戶
                                user_type = 0;
                            } else if(tp_code.equals("email") || isAnonymous == 0) { // 使用過的帳號 & 不是匿名用戶 => 正在登陸的第三方帳號
                                // Reads the type saved for this uid by an earlier login, so a
                                // third-party account keeps its stored type across automatic
                                // logins.
                                XinydUser currentUser = UserDBManager.getUserById(Constant.activity, uid);
                                user_type = currentUser.getUserType();
                            }

                            Log.d(TAG, "user_type:" + user_type);

                            XinydUser sessionUser = new XinydUser();
                            sessionUser.setUserId(uid);
                            sessionUser.setUserType(user_type);
                            sessionUser.setEmail(login_email);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                sessionUser.setSession(getLoginSession(params, XinydMid.mid("auto_login"), 0));
                            }
                            sessionUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                            UserDBManager.insertUser(Constant.activity, sessionUser);
                            Constant.CURRENT_USER = sessionUser;

                            try {
                                Class.forName("com.appsflyer.AppsFlyerLib");
                                int is_reg = resultJson.optInt("is_reg", -1);
                                if (is_reg == 1) {
                                    XinydTracking.registerTracking(sessionUser);
                                } else {
                                    XinydTracking.loginTracking(sessionUser);
                                }
                            }catch(ClassNotFoundException e){
                                XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
                            }
                            if(Constant.mXydLoginListener != null){
                                Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16, getWords("loginSuccess"), null), sessionUser);
                                logE("login session:" + sessionUser.getSession().getSID());
                                logE("auto login success");
                            }
                        }else{
                            String msg = resultJson.optString("error_msg", getWords("exception"));
                            logE("autoLogin failed:" + msg);
                            if(Constant.mXydLoginListener != null){
                                Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16|error_code, msg, null), null);
                            }
                        }
                    } catch (JSONException e) {
                        logE("autoLogin json failed");
                        if(Constant.mXydLoginListener != null){
                            Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16|0x1000, getWords("loginFailed"), null), null);
                        }
                    } catch (IOException e) {
                        logE("autoLogin IO failed");
                        if(Constant.mXydLoginListener != null){
                            Constant.mXydLoginListener.onComplete(new XinydResponse(XinydMid.mid("auto_login")<<16|0x1000, getWords("loginFailed"), null), null);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 快速登录
     * */
    public static void anonyLogin(final Xinyd.XydLoginListener listener){
        // Sends tp_code anonymous and turns the reply into a local user. The listener must not be
        // null, since every outcome calls it without a check.
        XinydDebug.log(TAG, "开始快速登录", 5);
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("tp_code", "anonymous");
                params.put("game_id", String.valueOf(Constant.gameID));
                try {
                    String result = makeRequest(Constant.platformURL, params, XinydMid.mid("anony_login"));
                    JSONObject resultJson = new JSONObject(result);
                    int error_code = resultJson.getInt("error_code");
                    if (error_code == 0){
                        XinydDebug.log(TAG, "快速登录成功", 5);
                        String uid = resultJson.getString("uid");
                        String login_email = resultJson.optString("nickname");
                        logE("login_email:"+login_email);
                        XinydUser newUser = new XinydUser();
                        int isAnonymous = resultJson.optInt("is_anonymous", -1);
                        String tp_code = resultJson.optString("tp_code"); // 有tp_code表示用第三方帐戶登陸
                        String loginEmail = resultJson.optString("login_email");
                        // Branches on is_anonymous and tp_code. 1 means anonymous whatever the
                        // code. With 0, the codes email, mobile, fb and google each get their own
                        // type and a linked third-party entry keyed by login_email. Anything else
                        // falls back to anonymous.
                        if(isAnonymous == 1){ // 匿名登錄，全部當成匿名用戶
                            newUser.setUserId(uid);
                            newUser.setUserType(XinydUserType.TYPE_ANONYMOUS);
                            newUser.setEmail(login_email);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                            }
                            newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                        } else if(tp_code.equals("email") && isAnonymous == 0){ // 用email註冊的帳戶
                            newUser.setUserId(uid);
                            newUser.setUserType(XinydUserType.TYPE_NORMAL);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                            }
                            newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                            JSONObject tpData = new JSONObject();
                            tpData.put("name", resultJson.optString("nickname"));
                            // For email, fb and google the linked entry stores the nickname inside
                            // a JSON object under name, while the mobile branch passes the
                            // nickname as plain text.
                            newUser.addTpUser(XinydUserType.TYPE_NORMAL, loginEmail, tpData.toString());
                        } else if(tp_code.equals("mobile") && isAnonymous == 0) { // 用手機註冊的帳戶
                            newUser.setUserId(uid);
                            newUser.setUserType(XinydUserType.TYPE_MOBILE);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                            }
                            newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                            newUser.addTpUser(XinydUserType.TYPE_MOBILE, loginEmail, resultJson.optString("nickname"));
                        } else if(tp_code.equals("fb") && isAnonymous == 0) { // facebook
                            newUser.setUserId(uid);
                            newUser.setUserType(XinydUserType.TYPE_FACEBOOK);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                            }
                            newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                            JSONObject tpData = new JSONObject();
                            tpData.put("name", resultJson.optString("nickname"));
                            newUser.addTpUser(XinydUserType.TYPE_FACEBOOK, loginEmail, tpData.toString());
                        } else if(tp_code.equals("google") && isAnonymous == 0) { // google
                            newUser.setUserId(uid);
                            newUser.setUserType(XinydUserType.TYPE_GOOGLE);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                            }
                            newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                            JSONObject tpData = new JSONObject();
                            tpData.put("name", resultJson.optString("nickname"));
                            newUser.addTpUser(XinydUserType.TYPE_GOOGLE, loginEmail, tpData.toString());
                        } else { // 其他情况统一设为匿名用户
                            newUser.setUserId(uid);
                            newUser.setUserType(XinydUserType.TYPE_ANONYMOUS);
                            newUser.setEmail(login_email);
                            //设置session信息
                            if (Constant.CURRENT_USER != null) {
                                newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                            }
                            newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                        }

                        UserDBManager.insertUser(Constant.activity, newUser);
                        Constant.CURRENT_USER = newUser;

                        try {
                            Class.forName("com.appsflyer.AppsFlyerLib");
                            int is_reg = resultJson.optInt("is_reg", -1);
                            if (is_reg == 1) {
                                XinydTracking.registerTracking(newUser);
                            } else {
                                XinydTracking.loginTracking(newUser);
                            }
                        }catch(ClassNotFoundException e){
                            XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
                        }

                        // Unlike annoyLogin, the response code here is the raw server error_code,
                        // with no mid in the upper bits.
                        listener.onComplete(new XinydResponse(error_code, resultJson.optString("error_msg"), null), newUser);
                    }else{
                        resultJson.optString("error_msg");
                        listener.onComplete(new XinydResponse(error_code, resultJson.optString("error_msg"), null), null);
                    }
                } catch (JSONException e) {
                    // Parse and network failures go to onException rather than to onComplete.
                    listener.onException(new XinydLoginException(e.getMessage()));
                } catch (IOException e) {
                    listener.onException(new XinydLoginException(e.getMessage()));
                }
            }
        }).start();
    }

    /**
    *
    *@param  tpCode  第三方平台代碼（ex：twitter、google、fb、line）
    *@param  tpData  二次處理的第三方平台資料（ex：line登入回傳idToken等資料）
    *@param  tpUserId  第三方平台的用戶id(fb、google...)或者token(twitter、odin)
    *@param  accessToken 該用戶的第三方平台登入token
    *@param  listener 後端回應
   */

    public static XinydUser  tpLogin(final String tpCode, final String tpData, final String tpUserId, final String accessToken,final Xinyd.XydLoginListener listener){
        // The call returns null at once; the logged-in user arrives only through the listener,
        // from the worker thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("tp_code", tpCode);
                    params.put("tp_data",tpData);
                    params.put("tp_user_id", tpUserId);
                    params.put("access_token", accessToken);
                    // Passes the literal tp_login as mid rather than a value from XinydMid.
                    String res = makeRequest(Constant.platformURL, params, "tp_login");
                    JSONObject rJsonObject = new JSONObject(res);
                    int retcode = rJsonObject.getInt("error_code");
                    if (retcode != 0){
                        listener.onComplete(new XinydResponse(retcode, rJsonObject.optString("error_msg"), null), null);
                        return;
                    }
                    String uid = rJsonObject.getString("uid");
                    XinydUser newUser = new XinydUser();
                    newUser.setUserId(uid);
                    // Only mobile, wb and wx get a user type, a session and a linked account here.
                    // Any other tp code yields a user that carries just the uid and the login
                    // time.
                    if(tpCode.equals("mobile")){
                        newUser.setUserType(XinydUserType.TYPE_MOBILE);
                        //设置session信息
                        if (Constant.CURRENT_USER != null) {
                            newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                        }
                        // substring(6) keeps the id from its seventh character on, so tpUserId
                        // must be at least six characters long.
                        newUser.addTpUser(XinydUserType.TYPE_MOBILE, tpUserId.substring(6), rJsonObject.optString("nickname"));
                    } else if(tpCode.equals("wb")){
                        newUser.setUserType(XinydUserType.TYPE_WEIBO);
                        // For wb and wx the linked account stores the nickname and the access
                        // token together as one JSON object.
                        JSONObject tpData = new JSONObject();
                        tpData.put("name", rJsonObject.optString("nickname"));
                        tpData.put("access_token",accessToken);
                        //设置session信息
                        if (Constant.CURRENT_USER != null) {
                            newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                        }
                        newUser.addTpUser(XinydUserType.TYPE_WEIBO, tpUserId, tpData.toString());
                    } else if(tpCode.equals("wx")){
                        newUser.setUserType(XinydUserType.TYPE_WEIXIN);
                        JSONObject tpData = new JSONObject();
                        tpData.put("name", rJsonObject.optString("nickname"));
                        tpData.put("access_token",accessToken);
                        //设置session信息
                        if (Constant.CURRENT_USER != null) {
                            newUser.setSession(getLoginSession(params, XinydMid.mid("anony_login"), 0));
                        }
                        newUser.addTpUser(XinydUserType.TYPE_WEIXIN, tpUserId, tpData.toString());
                    }
                    newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                    Constant.CURRENT_USER = newUser;
                    UserDBManager.insertUser(Constant.activity, newUser);
                    try {
                        Class.forName("com.appsflyer.AppsFlyerLib");
                        int is_reg = rJsonObject.optInt("is_reg", -1);
                        if (is_reg == 1) {
                            XinydTracking.registerTracking(newUser);
                        } else {
                            XinydTracking.loginTracking(newUser);
                        }
                    }catch(ClassNotFoundException e){
                        XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
                    }
                    // Success reports error code 0 with a null message.
                    listener.onComplete(new XinydResponse(retcode, null, null), newUser);
                } catch (IOException e) {
                    listener.onException(new XinydLoginException(e.getMessage()));
                } catch (JSONException e) {
                    listener.onException(new XinydLoginException(e.getMessage()));
                }
            }
        }).start();
        return null;
    }



    public static String getWords(String key){
        String value;
        // Lookup order is the current language, then en_EN when the value is empty. A missing
        // language table throws and returns the key itself, while a key that en_EN also lacks
        // returns null. Example: with no table for Constant.language, getWords("loading") returns
        // loading.
        try{
            value = Constant.words.get(Constant.language).get(key);
            if(TextUtils.isEmpty(value)){
                value = Constant.words.get("en_EN").get(key);
            }
        }catch(Exception e){
            value = key;
        }
        return value;
    }


    public static String getProtocolTips(int protocolID){
        String value;
        // Keys are protocol plus the id, for example protocol2 for id 2. A missing platform table
        // throws and the id comes back as text, but a key missing from an existing table returns
        // null.
        try{
            value = Constant.protocolTitles.get(Constant.platformID).get("protocol" + protocolID);
        }catch(Exception e){
            value = String.valueOf(protocolID);
        }
        return value;
    }

    public static String getProtocolTipsTextName(int protocolID){
        String value;
        // Same lookup with txtname keys, for example txtname2 for id 2, and the same two
        // fallbacks.
        try{
            value = Constant.protocolTitles.get(Constant.platformID).get("txtname" + protocolID);
        }catch(Exception e){
            value = String.valueOf(protocolID);
        }
        return value;
    }

    public static void setTokenList(Activity activity) {
        logE("start set token");

        // Blocks on up to two network calls, so it must run off the UI thread. The product list is
        // cached in the goods database together with the version from payment_info.
        try {
            String response = makeRequest(Constant.platformURL, new HashMap(), XinydMid.mid("get_payment_info"));
            JSONObject res = new JSONObject(response);
            logE("response : " + response);
            if (res.getInt("error_code") == 0) {
                String currentVersion = res.getJSONObject("payment_info").getString("version");
                Constant.goodsVersion = GoodsDBManager.getGoodsListVersion(activity);
                // Equal versions reuse the cached goods; a version change or an empty cache leads
                // to a fresh fetch below.
                boolean isLatestVersion = Constant.goodsVersion.equals(currentVersion);
                logE("isLatestVersion : " + isLatestVersion + ", currentVersion = " + currentVersion + ", oldVersion = " + Constant.goodsVersion);
                if (isLatestVersion) {
                    Constant.tokenList = GoodsDBManager.getGoods(activity);
                    logE("tokenlistsize:" + Constant.tokenList.size());
                }
                if (!isLatestVersion || Constant.tokenList == null || Constant.tokenList.size() == 0) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("package_name", Constant.packageName);
                    // CURRENT_USER must be set before this call. A null user throws out of
                    // setTokenList, because only I/O and JSON errors are caught at this level.
                    param.put("uid", Constant.CURRENT_USER.getUserId());
                    param.put("os_type",XinydPurchaseUtils.getOsType());
                    param.put("server_id",Constant.CURRENT_SERVER);
                    try {
                        // The product parameter carries an empty token array, serialised twice:
                        // the array becomes a string value inside the product object, which is
                        // itself sent as a string.
                        JSONArray token = new JSONArray();
                        JSONObject object = new JSONObject();
                        object.put("token", token.toString());
                        param.put("product", object.toString());
                        if (!TextUtils.isEmpty(Constant.channel)) {
                            param.put("channel", Constant.channel);
                        }
                        String res1 = makeRequest(Constant.platformURL, param, XinydMid.mid("get_product_price_info"));
                        JSONObject json = new JSONObject(res1);
                        logE(res1);
                        if (json.getInt("error_code") == 0) {
                            JSONArray products = json.getJSONArray("product_price_info");
                            // An empty product list returns before the cache is reset, so the old
                            // goods and the old version both stay.
                            if (products.length() == 0) {
                                return;
                            }
                            logE(products.toString());
                            Constant.tokenList = new ArrayList<Goods>();
                            // Stored goods are cleared before the new ones are inserted. Entries
                            // whose Goods constructor reports a failed parse are left out of both
                            // the list and the store.
                            GoodsDBManager.resetGoods(activity);
                            for (int i = 0; i < products.length(); i++) {
                                Goods temp = new Goods(products.getJSONObject(i).toString());
                                if (temp.isInitSuccess()) {
                                    Constant.tokenList.add(temp);
                                }
                            }
                            GoodsDBManager.insertGoods(activity, Constant.tokenList);
                        }
                        logE("tokenList get success size : " + Constant.tokenList.size());
                        // The version is saved only after the fetch, so an exception before this
                        // point keeps the old version and a later call tries again.
                        Constant.goodsVersion = currentVersion;
                        GoodsDBManager.setGoodsListVersion(activity, currentVersion);
                        logE("goodsVersion -> " + Constant.goodsVersion);
                    } catch (Exception e) {
                        logE("get token list error." + e.getClass().getName() + " : " + e.getMessage());
                    }
                }
            }
        } catch (IOException e1) {
            logE("setTokenList IOException");
            return;
        } catch (JSONException e) {
            logE(e.getMessage());
            return;
        }
    }

    public static void logE(String msg) {
        // Silent unless debug mode is on. In debug mode each message also goes into the in-memory
        // debug log and refreshes the debug TextView when one has been set.
        if(Constant.isDebugMode){
            Log.e("xydSDK", TextUtils.isEmpty(msg)? "Log message is empty" : msg);
            addDebugLogAndShow(msg);
        }
    }

    public static String makePostRequest(String url, Map<String, String> params) throws IOException {

        // Plain JSON POST without the default parameters, signature, cookies or root-URL retry
        // that makeRequest adds; the home_api calls in this class use it.
        ArrayList<NameValuePair> parameters = new ArrayList();

        Set keys = params.keySet();
        Object keyArray[] = keys.toArray();
        Arrays.sort(keyArray);

        for (Object key : keyArray) {
            parameters.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }

        // The body is the caller's map as a flat JSON object with string values.
        JSONObject payload = new JSONObject();

        try {

            for (String key : (Set<String>) keys) {
                String value = params.get(key);
                payload.put(key, value);
            }

            logE("post payload:" + payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String content = String.valueOf(payload);

        URL Url = new URL(url);
        HttpURLConnection connection =
                (HttpURLConnection) Url.openConnection();
        // 10 second connect timeout and 100 second read timeout, the same values as the other
        // request helpers.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(100000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.connect();

        OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(content.getBytes("UTF-8"));

        outputStream.flush();
        outputStream.close();

        // A non-2xx status makes getInputStream throw IOException, which reaches the caller
        // unchanged.
        InputStream inputStream = connection.getInputStream();
        String result = read(inputStream);
        logE("post response:" + result);

        return result;
    }

    /**
     * Game endpoint with the session updated from response cookies and the root-URL retry.
     */
    public static String makeRequest(String url, Map<String, String> params, String mid) throws IOException {
        return makeRequest(url, params, mid, true, REQUEST_TYPE_GAME);
    }

    public static String makeRequest(String url, Map<String, String> params, int mid) throws IOException {
        return makeRequest(url, params, String.valueOf(mid));
    }

    public static String makeRequest(String url, Map<String, String> params, int mid, boolean shouldChangeCurrentSession) throws IOException {
        return makeRequest(url, params, String.valueOf(mid), true, REQUEST_TYPE_GAME);
    }

    /**
     * Customer endpoint. Cookies it returns are not copied into the current session, and uid,
     * server_id and os_type are added by default, so CURRENT_USER must be set.
     */
    public static String makeCustomerRequest(String url, Map<String, String> params, String mid) throws IOException {
        return makeRequest(url, params, mid, false, REQUEST_TYPE_CUSTOMER);
    }

    /**
     * The request type chooses the path added to the base URL: server/mobile_api_new/ for game
     * calls, server/customer_api/ for customer calls, and the bare URL for any other value.
     */
    public static final int REQUEST_TYPE_GAME = 1;
    public static final int REQUEST_TYPE_CUSTOMER = 2;

    public static String makeRequest(String url, Map<String, String> params, String mid, boolean shouldChangeCurrentSession, int requestType) throws IOException {
        // First attempt against the given URL. When it hits an I/O error and a root URL exists,
        // the inner call returns the text root instead of throwing. The same request is then sent
        // once to rootPlatformURL with isVisitRootPlatformURL true, so a second failure throws
        // IOException.
        String result = makeRequest(url, params, mid, shouldChangeCurrentSession, false, requestType);
        if (result.equals("root") && !TextUtils.isEmpty(Constant.rootPlatformURL)) {
            result = makeRequest(Constant.rootPlatformURL, params, mid, shouldChangeCurrentSession, true, requestType);
        }
        return result;
    }

    public static String makeRequest(String url, Map<String, String> params, String mid, boolean shouldChangeCurrentSession, boolean isVisitRootPlatformURL, int requestType) throws IOException {

        // Defaults are added only when a key is absent, so callers can override any of them.
        // params is changed in place and keeps these additions after the call, except
        // client_secret, which is removed again below.
        if (!params.containsKey("client_secret"))
            params.put("client_secret", Constant.clientSecret);

        if (!params.containsKey("client_id"))
            params.put("client_id", Constant.clientID);

        if (!params.containsKey("device_id"))
            params.put("device_id", Constant.deviceID);

        if (!params.containsKey("game_id"))
            params.put("game_id", String.valueOf(Constant.gameID));

        if (!params.containsKey("lang"))
            params.put("lang", Constant.language);

        if (!params.containsKey("sdk_version"))
            params.put("sdk_version", "1.190307.1");

        // attribute_lang is sent only when a value was read from disk at init or supplied by the
        // caller.
        if (!params.containsKey("attribute_lang") && !TextUtils.isEmpty(Constant.AttributeLang))
            params.put("attribute_lang", Constant.AttributeLang);

        if (requestType == REQUEST_TYPE_CUSTOMER){
            // Customer calls need a logged-in user; a null CURRENT_USER throws
            // NullPointerException here.
            if(!params.containsKey("uid"))
                params.put("uid", Constant.CURRENT_USER.getUserId());
            if(!params.containsKey("server_id"))
                params.put("server_id", Constant.CURRENT_SERVER);
            if(!params.containsKey("os_type"))
                params.put("os_type", "android");
        }

        ArrayList<NameValuePair> parameters = new ArrayList();

        // keys is a live view of params, so removing client_secret further down also removes it
        // from the payload loop.
        Set keys = params.keySet();
        Object keyArray[] = keys.toArray();
        Arrays.sort(keyArray);

        for (Object key : keyArray) {
            parameters.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }

        String result = "";

        // A new CookieManager is installed as the process-wide default for each request, so its
        // store starts empty and collects only what this request's response sets.
        CookieManager manager = new CookieManager();
        CookieHandler.setDefault(manager);


        // Signing: the sorted pairs are URL-encoded, decoded back to plain text and hashed with
        // MD5. Example: client_id=c, game_id=7 and client_secret=s sort to
        // client_id=c&client_secret=s&game_id=7, and that string's MD5 hex becomes sign. The
        // secret is part of the hash but is removed before the payload is built, so it is not
        // sent.
        String http_string = URLEncodedUtils.format(parameters, "utf-8");

        http_string = URLDecoder.decode(http_string);
        String http_sign = md5(http_string);
        params.remove("client_secret");

        JSONObject payload = new JSONObject();
        JSONObject data = new JSONObject();
        try {

            for (String key : (Set<String>) keys) {
                String value = params.get(key);
                payload.put(key, value);
            }
            // Body shape is {mid, payload}, where payload holds every remaining parameter plus
            // sign.
            payload.put("sign", http_sign);
            data.put("mid", mid);
            data.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = String.valueOf(data);
        if (Constant.isDebugMode) XinydDebug.log(TAG, content, -3);

        try {
            URL Url;
            switch (requestType){
                case REQUEST_TYPE_GAME:
                    Url = new URL(url+"server/mobile_api_new/");
                    break;
                case REQUEST_TYPE_CUSTOMER:
                    Url = new URL(url+"server/customer_api/");
                    break;
                default:
                    Url = new URL(url);
                    break;
            }

            HttpURLConnection connection =
                    (HttpURLConnection) Url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(100000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "Keep-Alive");

            String cookieString = "";
            // Session cookies are sent only when SID, token, UID and UNAME are all non-empty;
            // otherwise an empty Cookie header goes out.
            if (Constant.CURRENT_USER != null) {
                XinydUser.UserSession session = Constant.CURRENT_USER.getSession();
                Constant.CURRENT_USER.show();
                if (!TextUtils.isEmpty(session.getSID()) && !TextUtils.isEmpty(session.getToken()) && !TextUtils.isEmpty(session.getUID()) && !TextUtils.isEmpty(session.getUNAME())) {
                    cookieString = "QQWSID=" + session.getSID() +
                            ";QQWTOKEN=" + session.getToken() +
                            ";QQWUID=" + session.getUID() +
                            ";QQWUNAME=" + session.getUNAME();
                }
            }
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "send session:" + (cookieString == null ? "null" : cookieString), -3);
            connection.setRequestProperty("Cookie", cookieString);

            connection.connect();

            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(content.getBytes("UTF-8"));

            outputStream.flush();
            outputStream.close();

            // Header logging only. Reading the header fields makes the connection fetch the
            // response, so returned cookies reach the manager before its store is read below.
            try {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                Iterator itor = headerFields.keySet().iterator();
                String key = "";
                while (itor.hasNext()) {
                    key = (String) itor.next();
                    if (Constant.isDebugMode)
                        XinydDebug.log(TAG, "http Key: " + key + " / values:" + headerFields.get(key), 7);
                }
            } catch (Exception e) {
                SDKLog.writeLogToFile("makeRequest connection getHeaderFields exception", 2, e);
            }
            List<HttpCookie> httpCookies = manager.getCookieStore().getCookies();
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "cookies size:" + httpCookies.size(), -3);
            // Each returned cookie is parsed by setCookie into the current user's session, which
            // needs CURRENT_USER to be non-null whenever cookies come back.
            if (shouldChangeCurrentSession) {
                for (HttpCookie cookie : httpCookies) {
                    setCookie(cookie.toString());
                    if (Constant.isDebugMode)
                        XinydDebug.log(TAG, "get session:" + (cookie.toString() == null ? "null" : cookie.toString()), -3);
                }
            }
            // read joins the body's lines without line breaks.
            result = read(connection.getInputStream());
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "response:" + (result == null ? "null" : result), -3);
        } catch (MalformedURLException e) {
            // A malformed URL is logged and the empty result is returned rather than thrown.
            logE(e.getMessage() + " in makeRequest. mid : " + mid);
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "response:" + (result == null ? "null" : result), -3);
        } catch (IOException e) {
            logE(e.getMessage() + " in makeRequest. mid : " + mid);
            // Throws when no root URL is configured or this already was the root attempt.
            // Otherwise it returns the marker text root, so the five-argument makeRequest retries
            // against rootPlatformURL.
            if (TextUtils.isEmpty(Constant.rootPlatformURL) || isVisitRootPlatformURL) {
                logE("throw  io exception");
                throw new IOException(e.getMessage());
            }
            logE("visit root url: "+ Constant.rootPlatformURL);
            result = "root";
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "response:" + (result == null ? "null" : result), -3);
        }

        return result;
    }

    public static String makeStringRequest(String url, Map<String, String> params, String mid, boolean shouldChangeCurrentSession, boolean isVisitRootPlatformURL) throws IOException {

        // Same defaults, signing, cookie handling and root marker as makeRequest, but it always
        // posts to server/customer_api/ and adds neither attribute_lang nor the customer defaults.
        // Nothing here retries on the root marker, so a caller that receives root must handle it.
        if (!params.containsKey("client_secret"))
            params.put("client_secret", Constant.clientSecret);

        if (!params.containsKey("client_id"))
            params.put("client_id", Constant.clientID);

        if (!params.containsKey("device_id"))
            params.put("device_id", Constant.deviceID);

        if (!params.containsKey("game_id"))
            params.put("game_id", String.valueOf(Constant.gameID));

        if (!params.containsKey("lang"))
            params.put("lang", Constant.language);

        if (!params.containsKey("sdk_version"))
            params.put("sdk_version", "1.190307.1");

        ArrayList<NameValuePair> parameters = new ArrayList();

        Set keys = params.keySet();
        Object keyArray[] = keys.toArray();
        Arrays.sort(keyArray);

        for (Object key : keyArray) {
            parameters.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }

        String result = "";

        CookieManager manager = new CookieManager();
        CookieHandler.setDefault(manager);


        String http_string = URLEncodedUtils.format(parameters, "utf-8");


        http_string = URLDecoder.decode(http_string);
        String http_sign = md5(http_string);

        params.remove("client_secret");

        JSONObject payload = new JSONObject();
        JSONObject data = new JSONObject();
        try {

            for (String key : (Set<String>) keys) {
                String value = params.get(key);
                payload.put(key, value);
            }
            payload.put("sign", http_sign);
            data.put("mid", mid);
            data.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = String.valueOf(data);
        if (Constant.isDebugMode) XinydDebug.log(TAG, content, -3);

        try {
            URL Url;
            Url = new URL(url + "server/customer_api/");
            HttpURLConnection connection =
                    (HttpURLConnection) Url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(100000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "Keep-Alive");

            String cookieString = "";
            if (Constant.CURRENT_USER != null) {
                XinydUser.UserSession session = Constant.CURRENT_USER.getSession();
                Constant.CURRENT_USER.show();
                if (!TextUtils.isEmpty(session.getSID()) && !TextUtils.isEmpty(session.getToken()) && !TextUtils.isEmpty(session.getUID()) && !TextUtils.isEmpty(session.getUNAME())) {
                    cookieString = "QQWSID=" + session.getSID() +
                            ";QQWTOKEN=" + session.getToken() +
                            ";QQWUID=" + session.getUID() +
                            ";QQWUNAME=" + session.getUNAME();
                }
            }
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "send session:" + (cookieString == null ? "null" : cookieString), -3);
            connection.setRequestProperty("Cookie", cookieString);

            connection.connect();

            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(content.getBytes("UTF-8"));

            outputStream.flush();
            outputStream.close();

            try {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                Iterator itor = headerFields.keySet().iterator();
                String key = "";
                while (itor.hasNext()) {
                    key = (String) itor.next();
                    if (Constant.isDebugMode)
                        XinydDebug.log(TAG, "http Key: " + key + " / values:" + headerFields.get(key), 7);
                }
            } catch (Exception e) {
                SDKLog.writeLogToFile("makeRequest connection getHeaderFields exception", 2, e);
            }
            List<HttpCookie> httpCookies = manager.getCookieStore().getCookies();
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "cookies size:" + httpCookies.size(), -3);
            if (shouldChangeCurrentSession) {
                for (HttpCookie cookie : httpCookies) {
                    setCookie(cookie.toString());
                    if (Constant.isDebugMode)
                        XinydDebug.log(TAG, "get session:" + (cookie.toString() == null ? "null" : cookie.toString()), -3);
                }
            }
            result = read(connection.getInputStream());
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "response:" + (result == null ? "null" : result), -3);
        } catch (MalformedURLException e) {
            logE(e.getMessage() + " in makeRequest. mid : " + mid);
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "response:" + (result == null ? "null" : result), -3);
        } catch (IOException e) {
            logE(e.getMessage() + " in makeRequest. mid : " + mid);
            if (TextUtils.isEmpty(Constant.rootPlatformURL) || isVisitRootPlatformURL) {
                logE("throw  io exception");
                throw new IOException(e.getMessage());
            }
            logE("visit root url: "+ Constant.rootPlatformURL);
            result = "root";
            if (Constant.isDebugMode)
                XinydDebug.log(TAG, "response:" + (result == null ? "null" : result), -3);
        }

        return result;
    }

    /**
     * 用参数依次替换问号
     *
     * @param str  原始内容
     * @param args 占位符内容
     */
    public static String replaceQuestionMark(String str, String[] args) {
        // Returns the text unchanged for empty text, missing or empty args, or text with no
        // question mark.
        if (TextUtils.isEmpty(str) || args == null || args.length < 1) {
            return str;
        }
        if (!str.contains("?")) {
            return str;
        }
        try {
            // Needs exactly one more segment than args. Example: a?b?c with args 1 and 2 splits
            // into a, b, c and yields a1b2c. split drops trailing empty segments, so a text ending
            // in ?, such as a?, gives one segment and is returned unchanged.
            String[] strings = str.split("\\?");
            if (strings == null || strings.length < 1 || strings.length != args.length + 1) {
                return str;
            }
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < strings.length - 1; i++) {
                buffer.append(strings[i]).append(args[i]);
            }
            buffer.append(strings[strings.length - 1]);

            str = buffer.toString();

            return str;
        } catch (Exception e) {
            // Any failure here returns an empty string rather than the original text.
            return "";
        }

    }
    public static void selectServer(int serverID, String player_id){
        // Blocking call; CURRENT_USER must be set. CURRENT_SERVER changes whenever the request
        // returns without an I/O error, whatever error code the server sends back.
        Map<String, String> param = new HashMap<String, String>();
        param.put("server_internal_id", String.valueOf(serverID));
        param.put("uid", Constant.CURRENT_USER.getUserId());

        if(!TextUtils.isEmpty(player_id)){
            param.put("player_id", player_id);
        }

        try {
            makeRequest(Constant.platformURL, param, XinydMid.mid("update_played_server"));
            Constant.CURRENT_SERVER=String.valueOf(serverID);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public static void setActivity(Activity activity) {
        Constant.activity = activity;
    }

    /**
     * 向服务器查询本地保存的订单状态，已付款或超过24小时的订单从本地删除
     */
    private static void checkOrders() {
        // Runs on the calling thread. An empty or unreadable reply, a network error or a malformed
        // row ends the whole check through the outer catch, and orders not reached stay stored for
        // the next run.
        logE("check order start");
        try {
            JSONArray jsonArray = new JSONArray();
            int orderSize = 0;
            // Order numbers from the extra, Google and OneStore stores go into one list, so a
            // number held in two stores is sent twice.
            ArrayList<String> extraOrders = ExtraOrderDBManager.getAllExtraOrderList();
            for (String order_sn : extraOrders) {
                jsonArray.put(order_sn);
                orderSize++;
            }
            ArrayList<Order> googleOrderList = OrderDBManager.getAllOrders(Constant.activity);
            for (Order order : googleOrderList) {
                jsonArray.put(order.getOrderSn());
                orderSize++;
            }
            ArrayList<OneStoreOrder> onestoreOrderList = OneStoreOrderDBManager.getAllOrder(Constant.activity);
            for (OneStoreOrder order : onestoreOrderList) {
                jsonArray.put(order.getOrderSn());
                orderSize++;
            }
            logE("orderSize:" + orderSize);
            // No request is made when all three stores are empty.
            if (orderSize != 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("order_list", jsonArray.toString());
                String res = makeRequest(Constant.platformURL, params, XinydMid.mid("check_order_status"));
                logE("check order res:" + res);
                JSONArray orders = new JSONObject(res).getJSONArray("order_check_res");
                for (int i = 0; i < orders.length(); i++) {
                    final JSONObject json = orders.getJSONObject(i);
                    // get_payment 1 means the server holds the payment: the purchase is tracked,
                    // then the order is deleted from every store.
                    if(json.getInt("get_payment") == 1){
                        final String pay_amount = json.getString("pay_amount");
                        final String channel = json.optString("channel");
                        try {
                            Class.forName("com.appsflyer.AppsFlyerLib");
                            XinydTracking.purchaseTracking(pay_amount, "", "", "");

                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("af_param_1", channel);

                            // Two thresholds that can both fire. An amount of 10.00 sends
                            // af_purchase_small and then af_purchase_plus, 5.00 sends only
                            // af_purchase_small, and 1.99 sends neither. eventValue is reused, so
                            // the second event carries af_param_2 set to plus.
                            if (Double.parseDouble(pay_amount) >= 4.99) {
                                eventValue.put("af_param_2", "small");
                                AppsFlyerLib.getInstance()
                                        .trackEvent(Constant.activity,"af_purchase_small", eventValue);
                            }

                            if (Double.parseDouble(pay_amount) >= 9.9) {
                                eventValue.put("af_param_2", "plus");
                                AppsFlyerLib.getInstance()
                                        .trackEvent(Constant.activity,"af_purchase_plus", eventValue);
                            }

                        }catch (Exception e){

                        }
                        //fb
                        try {
                            Class.forName("com.facebook.appevents.AppEventsLogger");
                            // 充值金额只在开启时上报，否则上报0
                            BigDecimal b = BigDecimal.valueOf(
                                    Constant.isNeedFbPurchaseAmountTracking ?
                                            Double.valueOf(pay_amount) :
                                            0
                            );

                            // Without a logger, one is created and used on the UI thread; with
                            // one, the purchase is logged from a new thread.
                            if (Constant.fbAppEventsLogger == null) {
                                try {
                                    Constant.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);
                                            Constant.fbAppEventsLogger.logPurchase(b, Currency.getInstance("USD"));
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                new Thread(){
                                    @Override
                                    public void run() {
                                        try{
                                            Constant.fbAppEventsLogger.logPurchase(b, Currency.getInstance(Locale.US));
                                        } catch (Exception e) { }
                                        super.run();
                                    }
                                }.start();
                            }
                        } catch (Exception e) { }
                        // Deletion is posted to the UI thread, and each of the three stores is
                        // asked to delete the same order number.
                        Constant.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ExtraOrderDBManager.deleteExtraOrderWithOrderSN(json.optString("order_sn"));
                                OrderDBManager.deleteOrderBySn(Constant.activity, json.optString("order_sn"));
                                OneStoreOrderDBManager.deleteOrderBySn(Constant.activity, json.optString("order_sn"));
                            }
                        });
                    } else {
                        // create_time is a Unix time in seconds. A missing value makes parseLong
                        // throw, which ends the check through the outer catch.
                        long createOrderTime = Long.parseLong(json.optString("create_time"));
                        long currentTime = (System.currentTimeMillis()/1000);
                        logE("createOrderTime: " + createOrderTime);
                        logE("currentTime: " + currentTime);
                        // 已經超過24小時
                        if (currentTime - createOrderTime >= 24*60*60) {
                            // Unpaid orders at least 86400 seconds old are dropped. Example:
                            // created at 1000 and checked at 87400 gives 86400, so the order is
                            // deleted; checked at 87399 it stays.
                            Constant.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ExtraOrderDBManager.deleteExtraOrderWithOrderSN(json.optString("order_sn"));
                                    OrderDBManager.deleteOrderBySn(Constant.activity, json.optString("order_sn"));
                                    OneStoreOrderDBManager.deleteOrderBySn(Constant.activity, json.optString("order_sn"));
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a loading dialog from any thread: the dismiss is posted to the UI thread and done only
     * if the dialog is still showing.
     */
    public static void dismissLoadingDialog(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // isShowing is checked when the posted task runs, so a dialog already closed by
                // then is not dismissed again.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Variant with a chosen cancel flag and the default loading image name.
     */
    public static Dialog createLoadingDialog(Context context, String msg, boolean isCanCancel) {
        return createLoadingDialog(context, msg, isCanCancel, "loading");
    }

    public static Dialog createLoadingDialog(Context context, String msg) {
        return createLoadingDialog(context, msg, false, "loading");
    }

    public static Dialog createLoadingDialog(Context context, String msg, String imgName) {
        return createLoadingDialog(context, msg, false, imgName);
    }

    public static Dialog createLoadingDialog(Context context, String msg, boolean isCanCancel, String imgName) {
        try {
            // The shared field is cleared first, so a build that throws returns null instead of an
            // older dialog.
            if (dialog != null) {
                dialog = null;
            }
            ImageView spaceshipImage;
            TextView tipTextView;
            LinearLayout.LayoutParams layout_layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams layout_tipTextView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams layout_spaceshipImage = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new LinearLayout(context);
            spaceshipImage = new ImageView(context);
            tipTextView = new TextView(context);
            linearLayout.setLayoutParams(layout_layout);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setPadding(10, 10, 10, 10);
            // The background, image, animation and dialog style are looked up by name in
            // resPackageName. A missing resource gives id 0, getDrawable then throws, and the
            // catch logs the exception with its stack.
            linearLayout.setBackgroundDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("loading_background", "drawable", Constant.resPackageName)));
            linearLayout.setMinimumHeight(40);
            linearLayout.setMinimumWidth(80);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            layout_spaceshipImage.gravity = Gravity.CENTER_HORIZONTAL;
            spaceshipImage.setLayoutParams(layout_spaceshipImage);

            spaceshipImage.setBackgroundDrawable(context.getResources().getDrawable(context.getResources().getIdentifier(imgName, "drawable", Constant.resPackageName)));
            linearLayout.addView(spaceshipImage);

            layout_tipTextView.setMargins(15, 15, 15, 0);
            layout_tipTextView.gravity = Gravity.CENTER_HORIZONTAL;
            tipTextView.setLayoutParams(layout_tipTextView);
            linearLayout.addView(tipTextView);

            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, context.getResources().getIdentifier("loading_animation", "anim", Constant.resPackageName));
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);

            tipTextView.setTextColor(Color.BLACK);
            tipTextView.setText(msg);

            Dialog loadingDialog = new Dialog(context, context.getResources().getIdentifier("loading_dialog", "style", Constant.resPackageName));
            loadingDialog.setCancelable(isCanCancel);
            loadingDialog.setContentView(linearLayout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            // The dialog is only built here; callers decide when and on which thread to show it.
            dialog = loadingDialog;
        }catch(Exception e){
            logE("create dialog exception:" + e.getMessage() + ",class:" + e.getClass().getName());
            for(StackTraceElement element : e.getStackTrace()){
                logE(element.toString());
            }
        }
        return XinydUtils.dialog;
    }

    @SuppressLint("DefaultLocale")
    public static String md5(String str) {

        // Returns 32 lowercase hex characters, or null when hashing fails.
        StringBuffer sb = new StringBuffer(32);
        String s = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");


            byte array[] = md.digest(str.getBytes("utf-8"));


            for (int i = 0; i < array.length; i++) {

                // OR-ing 0x100 forces three hex digits, so bytes below 16 keep a leading zero.
                // Example: byte 0x0A gives 10a, uppercased to 10A, substring 0A, and the final
                // lowercase step turns it into 0a.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).toUpperCase().substring(1, 3));

            }


            s = sb.toString();
            s = s.toLowerCase();

            return s;


        } catch (Exception e) {
            return s;
        }
    }


    public static String read(InputStream in) throws IOException {

        // A null stream gives an empty string. Line breaks are dropped, so a body of a, newline, b
        // comes back as ab, and the stream is closed afterwards.
        if (in != null) {
            // 读取messge
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        }
        return "";
    }

    public static void reportException(Exception e) {
    }

    private static void setCookie(String cookie) {
        // Matches the cookie name anywhere in the text and keeps what follows the first =, up to
        // any second =. CURRENT_USER must not be null.
        XinydUser.UserSession session = Constant.CURRENT_USER.getSession();
        if (cookie.contains("QQWSID")) {
            session.setSID(cookie.split("=")[1]);
        } else if (cookie.contains("QQWUID")) {
            session.setUID(cookie.split("=")[1]);
        } else if (cookie.contains("QQWUNAME")) {
            session.setUNAME(cookie.split("=")[1]);
        } else if (cookie.contains("QQWTOKEN")) {
            session.setTOKEN(cookie.split("=")[1]);
        }
    }

    public static Boolean isNetAvailable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so false is returned.
        if(networkInfo == null){
            return false;
        }else{
            return networkInfo.isAvailable();
        }
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to nearest. Example: at density 1.5, 10 dp gives
        // 15.5, truncated to 15, and 7 dp gives 11.0, which is 11.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        // Inverse of dip2px with the same rounding: 15 px at density 1.5 gives 10.5, truncated to
        // 10 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        // Uses scaledDensity, which includes the user's font size setting, unlike the dp helpers
        // above.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 获取平台logo图片名称
     */
    public static String getPlatformLogoName() {
        String picname = null;

        // For URLs containing mhome or www, the second dot-separated segment names the logo, so a
        // URL of the form x.y.z gives y_logo. A URL with no dot throws on tmp[1] and falls back to
        // game168_logo.
        if (Constant.platformURL.contains("mhome") || Constant.platformURL.contains("www")) {
            try {
                String tmp[] = Constant.platformURL.split("\\.");
                picname = tmp[1] + "_logo";
                XinydDebug.log(TAG, picname, 1);
                logE("picname: " + picname);
            } catch (Exception e) {
                picname = "game168_logo";
            }

        } else {
            // Other URLs choose by platform id: 58 gets krwebgame_logo and every other id
            // game168_logo.
            if (Constant.platformID == 58) {
                picname = "krwebgame_logo";
            } else {
                picname = "game168_logo";
            }
        }
        return picname;
    }


    private static void SendInformationToWebsite() {
        // Loads all stored orders and users first, then asks the server which of them it wants.
        ArrayList<Order> orders =OrderDBManager.getAllOrders(Constant.activity);
        ArrayList<XinydUser> xinydUsers = UserDBManager.getAllUser(Constant.activity);
        Map<String,String> params = new HashMap<String, String>();
        try {
            String res = makeRequest(Constant.platformURL, params, XinydMid.mid("ask_what_kind_of_informatiom"));
            JSONObject json = new JSONObject(res);
            XinydDebug.log(TAG, "error_code:" + String.valueOf(json.getInt("error_code")), 1);
            if(json.getInt("error_code") == 0){
                Map<String,String> sendinformation = new HashMap<String, String>();


                String orderInformation;
                String userInformation;
                JSONObject user_order=new JSONObject();
                // data_type 0 sends orders, 1 sends users and 2 sends both; any other value sends
                // nothing.
                switch (json.getInt("data_type")){
                    case 0:
                        //orders
                        orderInformation=TraversalOrder(orders);
                        user_order.put("Order",orderInformation);
                        break;
                    case 1:
                        //users
                        userInformation=TraversalUser(xinydUsers);
                        user_order.put("XinydUser",userInformation);
                        break;
                    case 2:
                        orderInformation=TraversalOrder(orders);
                        user_order.put("Order",orderInformation);
                        userInformation=TraversalUser(xinydUsers);
                        user_order.put("XinydUser",userInformation);
                        break;
                }
                if(json.getInt("data_type") == 0 || json.getInt("data_type") == 1 || json.getInt("data_type") == 2){
                    // Both lists travel as JSON text inside msg, under the keys Order and
                    // XinydUser.
                    sendinformation.put("msg", user_order.toString());
                    makeRequest(Constant.platformURL, sendinformation, XinydMid.mid("send_information_to_website"));
                }
            }
        } catch (IOException e1) {
            logE("send information to website IOException:" + e1.getMessage());
            return;
        } catch (JSONException e) {
            logE("send information to website JSONException:" + e.getMessage());
            return;
        }
    }

    private static String TraversalUser(ArrayList<XinydUser> XinydUsers){
        // Serialises each stored user into one JSON array; a user whose fields fail to serialise
        // is logged and left out.
        JSONArray information = new JSONArray();
        for(XinydUser user : XinydUsers){//visit users
            JSONObject userJsonObject = new JSONObject();
            try {
                userJsonObject.put("user_type", user.getUserType());
                userJsonObject.put("email",user.getEmail());
                userJsonObject.put("tp_password",user.getPassword());
                userJsonObject.put("facebookuserid",user.getFacebookUserId());
                userJsonObject.put("last_login_time",user.getLastLoginTime());
                userJsonObject.put("user_session",user.getSession());
                userJsonObject.put("user_types_size",user.getTpAccountSize());
                userJsonObject.put("isVisiable",user.getVisiable());
                userJsonObject.put("user_id",user.getUserId());
                userJsonObject.put("user_types",user.getTpAccount());
                information.put(userJsonObject);
            } catch (Exception e) {
                logE(e.getMessage());
            }
        }
        return information.toString();
    }
    private static String TraversalOrder(ArrayList<Order> orders){
        // Serialises each stored order into one JSON array; an order whose fields fail to
        // serialise is logged and left out.
        JSONArray information = new JSONArray();
        for(Order order : orders){//visit orders
            JSONObject orderJsonObject = new JSONObject();
            try {
                orderJsonObject.put("user_id", order.getUserId());
                orderJsonObject.put("order_sn", order.getOrderSn());
                orderJsonObject.put("order_status",order.getOrderStatus());
                orderJsonObject.put("product_id",order.getProductId());
                orderJsonObject.put("tradeseq",order.getTradeseq());
                orderJsonObject.put("extras",order.getExtra());
                information.put(orderJsonObject);
            } catch (Exception e) {
                logE(e.getMessage());
            }
        }
        return information.toString();
    }

    public static void SetTextViewFromLanguage(Context context,TextView tp_retry_promotionTextView,int[] textSizeFromLanguage,int[] defaultTextSize){
        // Index 0 of each array is the text size and index 1 the left padding. For th_TH and vn_VN
        // the padding is converted from dp to px, while the default case applies
        // defaultTextSize[1] as raw pixels.
        switch (Constant.language){
            case "th_TH":
                tp_retry_promotionTextView.setPadding(dip2px(context,textSizeFromLanguage[1]),0,0,0);
                tp_retry_promotionTextView.setTextSize(textSizeFromLanguage[0]);
                break;
            case "vn_VN":
                tp_retry_promotionTextView.setPadding(dip2px(context,textSizeFromLanguage[1]),0,0,0);
                tp_retry_promotionTextView.setTextSize(textSizeFromLanguage[0]);
                break;
            default:
                tp_retry_promotionTextView.setPadding(defaultTextSize[1],0,0,0);
                tp_retry_promotionTextView.setTextSize(defaultTextSize[0]);
                break;
        }
    }

    /**
     * 获取sesion信息
     * @param params 请求参数
     * */
    public static XinydUser.UserSession getLoginSession(Map<String, String> params, int mid, int times) {
        // Ensures CURRENT_USER exists, so the session object below and the cookies that
        // makeRequest writes into it have a place to live.
        if (Constant.CURRENT_USER == null) {
            Constant.CURRENT_USER = new XinydUser();
        }
        XinydUser.UserSession session = Constant.CURRENT_USER.getSession();
        logE(session.toString());
        // A session with an SID is treated as usable and returned at once.
        if (session == null || TextUtils.isEmpty(session.getSID())) {
            logE("no SID.");
            try {
                // Reports the missing session on the first try (times 0) and on the last one
                // (times 2), but not on the middle one.
                if ((times == 0) || (times == 2)) {
                    HashMap<String,String> report = new HashMap<String, String>();
                    report.putAll(params);
                    report.put("try times", times == 0 ? "first_try" : "last_try");
                    logE(report.toString());

                    HashMap<String,String> msg = new HashMap<String, String>();
                    msg.put("msg", report.toString());
                    XinydUtils.makeRequest(
                            Constant.platformURL,
                            msg,
                            XinydMid.mid("send_information_to_website")
                    );
                }
                // Replays the login so makeRequest can copy the new cookies into the session. For
                // register_platform the replay is a platform_user_login with the login_email and
                // password taken from params.
                if(mid != XinydMid.mid("register_platform")){
                    XinydUtils.makeRequest(
                            Constant.platformURL,
                            params,
                            mid
                    );
                }else{
                    HashMap<String,String> param = new HashMap<String, String>();
                    param.put("login_email",params.get("login_email"));
                    param.put("password",params.get("password"));
                    XinydUtils.makeRequest(
                            Constant.platformURL,
                            param,
                            XinydMid.mid("platform_user_login")
                    );
                }
            } catch (IOException e) {

            }
            // Recurses with times + 1 up to times 2, so a session that stays empty costs three
            // replays: times 0 reports and replays, 1 replays, 2 reports and replays. The empty
            // session is then returned; I/O errors along the way are swallowed.
            if(times < 2){
                session = getLoginSession(params, mid, times + 1);
            }
        }

        return session;
    }

    /**
     * 获取sesion信息
     * @param params 请求参数
     * */
    public static XinydUser.UserSession getLoginSession(Map<String, String> params, String mid, int times) {
        // Same retry scheme as the int overload, but without the register_platform case: the
        // replay always uses mid and params as given.
        if (Constant.CURRENT_USER == null) {
            Constant.CURRENT_USER = new XinydUser();
        }
        XinydUser.UserSession session = Constant.CURRENT_USER.getSession();
        logE(session.toString());
        if (session == null || TextUtils.isEmpty(session.getSID())) {
            logE("no SID.");
            try {
                if ((times == 0) || (times == 2)) {
                    HashMap<String,String> report = new HashMap<String, String>();
                    report.putAll(params);
                    report.put("try times", times == 0 ? "first_try" : "last_try");
                    logE(report.toString());

                    HashMap<String,String> msg = new HashMap<String, String>();
                    msg.put("msg", report.toString());
                    XinydUtils.makeRequest(
                            Constant.platformURL,
                            msg,
                            XinydMid.mid("send_information_to_website")
                    );
                }
                XinydUtils.makeRequest(
                        Constant.platformURL,
                        params,
                        mid
                );
            } catch (IOException e) {

            }
            if(times < 2){
                session = getLoginSession(params, mid, times + 1);
            }
        }

        return session;
    }

    /**
     * post 请求
     * */
    public static String urlPost(String urlStr, Map<String, String> params) throws IOException {
        // Form-encoded POST with the map in its iteration order, no signature and no default
        // parameters.
        String result = "";
        URL url = new URL(urlStr);
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(100000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Connection", "Keep-Alive");

        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        Set<String> keys = params.keySet();
        Object keyArray[] = keys.toArray();
        for (Object key : keyArray) {
            parameters.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }
        String postStr = URLEncodedUtils.format(parameters, "utf-8");
        logE("postStr:" + postStr);
        // With an empty map nothing is sent and an empty string comes back without connecting.
        if (!TextUtils.isEmpty(postStr)) {
            byte[] requestStringBytes = postStr.getBytes("UTF-8");
            connection.setRequestProperty("Content-length", String.valueOf(requestStringBytes.length));
            connection.connect();

            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(requestStringBytes);

            outputStream.flush();
            outputStream.close();

            InputStream inputStream = connection.getInputStream();
            result = read(inputStream);
        }

        return result;
    }

    /**
     * get 请求
     * */
    public static String urlGet(String urlStr) throws IOException {

        URL url = new URL(urlStr);
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        // Plain GET with no body. An error status surfaces as IOException from getInputStream.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(100000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");

        connection.connect();

        return read(connection.getInputStream());
    }

    public static void doAfterLogin() {
    }

    public static void getUserPlayedServer(String uid, final Xinyd.GetPlayerServerListener listener) {
        // The request runs on its own thread, and the listener may be null.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        new Thread() {
            public void run() {
                try {
                    String res = makeRequest(Constant.platformURL, params, XinydMid.mid(XinydMid.GET_SERVER_LIST));
                    JSONObject json = new JSONObject(res);
                    // A missing error_code counts as -1 and goes to onFailed with the server
                    // message or the localized exception text.
                    int errorCode = json.optInt("error_code", -1);
                    if (errorCode == 0) {
                        // server_list must be an array of integers; any other element throws
                        // JSONException, which ends in onFailed with -401.
                        JSONArray servers = json.getJSONArray("server_list");
                        ArrayList<Integer> serverList = new ArrayList<Integer>();
                        for (int i = 0; i < servers.length(); i++) {
                            serverList.add(servers.getInt(i));
                        }
                        if (listener != null) {
                            listener.onComplete(serverList);
                        }
                    } else {
                        logE("getUserPlayedServer failed: error_code != 0");
                        if (listener != null) {
                            listener.onFailed(errorCode, json.optString("error_msg", getWords("exception")));
                        }
                    }
                } catch (IOException e) {
                    logE("getUserPlayedServer failed: IOException");
                    if (listener != null) {
                        // -401 stands for local network or parse failures in this method.
                        listener.onFailed(-401, getWords("exception"));
                    }
                } catch (JSONException e) {
                    logE("getUserPlayedServer failed: JSONException");
                    if (listener != null) {
                        listener.onFailed(-401, getWords("exception"));
                    }
                }
            }
        }.start();
    }

    // Debug用 测试地址是否可访问，不可访问时上报ping结果
    public static void testTargetAddressAvailable(final String http, final String keyword) {
        new Thread() {
            public void run() {
                // -233 survives only if no response body contained the keyword; any match sets 0
                // and skips the report.
                int errorCode = -233;
                String word = keyword;

                // An empty keyword falls back to error_code, a field name the platform's JSON
                // replies carry.
                if (TextUtils.isEmpty(keyword)) {
                    word = "error_code";
                }

                logE("ipAddress: " + http + ",keyword: " + keyword + ",word: " + word);

                HttpURLConnection connection = null;

                try {

                    URL getUrl = new URL(http);
                    connection = (HttpURLConnection) getUrl.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(100000);
                    connection.setDoInput(true);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Connection", "Keep-Alive");

                    connection.connect();

                    String res = read(connection.getInputStream());
                    logE("testTargetAddressAvailable res:" + res);

                    try {
                        if (res.contains(word)) {
                            errorCode = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {

                    e.printStackTrace();

                    // After an I/O error the error stream is read first, then the input stream
                    // again. read returns an empty string when getErrorStream gives null, so a
                    // missing error body just fails the match.
                    if (connection != null) {
                        // getErrorStream
                        try {
                            String res = read(connection.getErrorStream());
                            logE("err res:" + res);
                            try {
                                if (res.contains(word)) {
                                    errorCode = 0;
                                }
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // getInputStream
                        try {
                            String res = read(connection.getInputStream());
                            logE("in res:" + res);
                            try {
                                if (res.contains(word)) {
                                    errorCode = 0;
                                }
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }finally {
                    // Report path: the failed address, the DNS server, the HTTP status line and a
                    // ping summary are posted to the backup platform.
                    if (errorCode == -233) {
                        logE("game connect report start");

                        // ip对应的域名或ip访问网络错误及报告
                        Map<String, String> params = new HashMap<>();
                        params.put("type", "game_connect");
                        params.put("device_id", Constant.deviceID);
                        params.put("game_id", String.valueOf(Constant.gameID));
                        params.put("dns_ip", getDNSIP());
                        String message = "";
                        try {
                            // getResponseCode can itself fail when no connection was made, and
                            // message then stays empty.
                            message = (connection != null) ? connection.getResponseCode() + " " + connection.getResponseMessage() : errorCode + " no network or no connection";
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        params.put("message", message);
                        // With a ping result, the target IP, loss rate and average delay are sent.
                        // Without one, the resolved IP, or the address itself when resolving
                        // fails, goes out with net_work_error.
                        PingResult pingResult = Ping.ping(http, 20);
                        if (pingResult != null) {
                            params.put("target_ip", String.valueOf(pingResult.getTargetIp()));
                            params.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                            params.put("delay", String.valueOf(pingResult.getAverageDelay()));
                            params.put("target_domain", http);
                        }else {
                            String targetIP = Ping.getTargetIP(http);
                            if (TextUtils.isEmpty(targetIP)) {
                                targetIP = http;
                            }
                            params.put("target_ip", targetIP);
                            params.put("error", "net_work_error");
                            params.put("target_domain", http);
                        }
                        // Up to three POSTs to the backup platform, stopping at the first reply
                        // with error_code 0; nothing is sent without a backup URL.
                        if (!TextUtils.isEmpty(Constant.backupPlatformURL)) {
                            for (int i = 0; i < 3; i++) {
                                try {
                                    String result = makePostRequest(Constant.backupPlatformURL + "home_api/receive_sdk_error_info",
                                            params);
                                    JSONObject json = new JSONObject(result);
                                    if (json.optInt("error_code", -1) == 0) {
                                        break;
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }

                }
            }
        }.start();
    }

    public static void bindDeviceUser(final Xinyd.TpBindListener listener) {
        // Needs a logged-in user. Without one the listener gets onException with -3001 and no
        // request is made.
        String uid = "";
        if (Constant.CURRENT_USER != null) {
            uid = Constant.CURRENT_USER.getUserId();
        }
        if (TextUtils.isEmpty(uid)) {
            if (listener != null) {
                listener.onException(-3001, new NullPointerException("there is no user to bind"));
            }
        } else {
            // The dialog is built on the calling thread and shown through the UI thread.
            final Dialog waitingDialog = createLoadingDialog(Constant.activity, getWords("loading"));
            if (null != waitingDialog && !waitingDialog.isShowing()) {
                Constant.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            waitingDialog.show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", uid);
            params.put("tp_code", "anonymous");
            // Binds this device's id to the current uid as an anonymous third-party account.
            params.put("tp_user_id", Constant.deviceID);
            new Thread() {
                public void run() {
                    try {
                        String res = makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_bind"));

                        // Dismissed before the body is parsed, so a later parse failure finds the
                        // dialog already closed.
                        if (null != waitingDialog && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        JSONObject json = new JSONObject(res);
                        final int errorCode = json.optInt("error_code", -1);
                        final String msg = json.optString("error_msg", XinydUtils.getWords("exception"));
                        if(errorCode == 0){
                            if (listener != null) {
                                listener.onComplete("");
                            }
                        }else{
                            // player_id from the failure reply is passed to onFailed, or an empty
                            // string when the reply has none.
                            String playerId = json.optString("player_id", "");
                            if (listener != null) {
                                listener.onFailed(errorCode, msg, playerId);
                            }
                        }
                    } catch (IOException e) {
                        dismissLoadingDialog(waitingDialog);
                        if (listener != null) {
                            listener.onException(-401, e);
                        }
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.onException(-401, e);
                        }
                    }
                }
            }.start();
        }
    }



    //TP unbind
    public static void TpUnbind(String tpType, final Xinyd.TpUnbindListener listener) {
        String uid = "";
        if (Constant.CURRENT_USER != null) {
            uid = Constant.CURRENT_USER.getUserId();
        }
        if (TextUtils.isEmpty(uid)) {
            logE("tpUnbind uid is empty");
            if (listener != null) {
                listener.onFailed(-3001, getWords("exception"));
            }
        } else {
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", uid);
            // Only known type names reach the server, and fb also sends the Facebook app id. Any
            // other type fails with -101 before a dialog is built or a request sent.
            switch (tpType){
                case "anonymous":
                    params.put("tp_code", "anonymous");
                    break;
                case "amazon":
                    params.put("tp_code", "amazon");
                    break;
                case "google":
                    params.put("tp_code", "google");
                    break;
                case "twitter":
                    params.put("tp_code", "twitter");
                    break;
                case "fb":
                    params.put("tp_code", "fb");
                    params.put("tp_app_id", Constant.fbAppID);
                    break;
                case "vk":
                    params.put("tp_code", "vk");
                    break;
                case "gpg":
                    params.put("tp_code", "gpg");
                    break;
                case "line":
                    params.put("tp_code", "line");
                    break;
                default:
                    if (listener != null) {
                        listener.onFailed(-101, getWords("exception"));
                    }
                    return;
            }
            final Dialog waitingDialog = createLoadingDialog(Constant.activity, getWords("loading"));
            Constant.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null != waitingDialog && !waitingDialog.isShowing()) {
                            waitingDialog.show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
            new Thread() {
                public void run() {
                    try {
                        String res = makeRequest(Constant.platformURL, params, XinydMid.mid("unbind_tp_user"));
                        if (null != waitingDialog && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        JSONObject json = new JSONObject(res);
                        int errorCode = json.optInt("error_code", -1);
                        if(errorCode == 0){
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }else {
                            String errMsg = json.optString("error_msg", XinydUtils.getWords("exception"));
                            logE("tpUnbind failed: error_code != 0");
                            if (listener != null) {
                                listener.onFailed(errorCode, errMsg);
                            }
                        }
                    } catch ( IOException e) {
                        logE("tpUnbind failed: unBind Exception");
                        if (listener != null) {
                            listener.onFailed(-401, getWords("exception"));
                        }
                    } catch ( JSONException e) {
                        logE("tpUnbind failed: unBind Exception");
                        if (listener != null) {
                            listener.onFailed(-401, getWords("exception"));
                        }
                    } finally {
                        // finally closes the dialog on every path, including failures that
                        // happened before the dismiss above.
                        if (null != waitingDialog && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                }
            }.start();
        }
    }

    public static void getCurrentUserBindedTpTypes(final Xinyd.GetBindedTpTypesListener listener) {
        new Thread() {
            public void run() {
                // The listener is called without a null check. Without a logged-in user it gets
                // onFailed with -3001 and no request is made.
                if (Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
                    logE("getBindInfo failed: no login user");
                    listener.onFailed(-3001, "");
                } else {
                    Map<String,String> params=new HashMap<String, String>();
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                    // tp_code all and an empty tp_app_id are sent as fixed values.
                    params.put("tp_code", "all");
                    params.put("tp_app_id","");
                    try {
                        String res = makeRequest(Constant.platformURL, params, XinydMid.mid("get_user_tp_info"));
                        logE("getCurrentUserBindedTpTypes res:" + res);
                        JSONObject object = new JSONObject(res);
                        try {
                            // bind_data is passed on as its JSON array text. When it is missing or
                            // unreadable, the listener still gets onComplete, with an empty
                            // string.
                            JSONArray data = object.optJSONArray("bind_data");
                            logE("bind_data: " + data);
                            if (data != null) {
                                listener.onComplete(data.toString());
                            } else {
                                listener.onComplete("");
                            }
                        } catch (Exception e) {
                            logE("getBindInfo failed: json analysis error");
                            listener.onComplete("");
                        }
                    } catch (Exception e1) {
                        logE("getBindInfo failed: network error");
                        listener.onFailed(-401, getWords("networkerror"));
                    }
                }
                super.run();
            }
        }.start();
    }

    public static void doGooglePurchase(Activity activity, String channelID, String serverID, String payAmount, String packageID, String extra, String payMethodData) {
        // One-time product purchase, that is buyGoogleGood with isSubscribe false.
        buyGoogleGood(activity, false, channelID, serverID, payAmount, packageID, extra, payMethodData);
    }

    public static void buyGoogleGood(Activity activity, boolean isSubscribe, String channelID, String serverID, String payAmount, String packageID, String extra, String payMethodData) {
        // The flag covers only the setup on the calling thread; it is cleared before the worker
        // thread starts and again in finally.
        if (doGooglePurchaseFlag) {
            return;
        }
        doGooglePurchaseFlag = true;
        try {
            // An uninitialised SDK throws here, the outer catch logs it, and no order is created.
            XinydUtils.checkInit();
            // Channel, server and extra are stored globally, and the worker thread below reads
            // channelID and purchaseExtra from Constant when it runs.
            Constant.channelID = TextUtils.isEmpty(channelID)? "" : channelID;

            Constant.CURRENT_SERVER = serverID;

            Constant.purchaseExtra = TextUtils.isEmpty(extra)? "" : extra;

            doGooglePurchaseFlag = false;

            // 提交服务器下订单
            new Thread(){
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Needs a logged-in user plus a Google payment id and currency in Constant;
                    // otherwise a toast is shown and no order is created.
                    if (Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId()) || TextUtils.isEmpty(Constant.googlePaymentId) || TextUtils.isEmpty(Constant.googlePaymentCurrency)) {
                        logE("do google purchase current user or user id is empty");
                        XinydToastUtil.showMessage(activity, XinydUtils.getWords("initial_order_failed"));
                        return;
                    }
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                    params.put("server_id", serverID);

                    params.put("payment_id", Constant.googlePaymentId);
                    params.put("currency_name", Constant.googlePaymentCurrency);
                    params.put("pay_amount", TextUtils.isEmpty(payAmount)? "" : payAmount);
                    params.put("package_name", Constant.packageName);
                    if (!TextUtils.isEmpty(packageID)){
                        params.put("giftbag_id", packageID);
                    }
                    if (!TextUtils.isEmpty(payMethodData)) {
                        params.put("pay_method_data", payMethodData);
                    }

                    // game_data carries the channel id as sdk_id and the purchase extra when
                    // present; extra_data carries the app channel read from channel.txt.
                    JSONObject game_data = new JSONObject();
                    try {
                        game_data.put("sdk_id", String.valueOf(Constant.channelID));
                        if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
                            game_data.put("extra", Constant.purchaseExtra);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    params.put("game_data", game_data.toString());

                    JSONObject extra_data = new JSONObject();
                    try {
                        extra_data.put("channel", Constant.channel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put("extra_data", extra_data.toString());
                    String res = "";
                    try {
                        // Subscriptions use create_subscribe_order, one-time items cn_channel_pay.
                        res = makeRequest(Constant.platformURL, params, isSubscribe ? XinydMid.mid("create_subscribe_order") : XinydMid.mid("cn_channel_pay"));
                        logE("do google purchase order res:" + res);

                        JSONObject orderObject = new JSONObject(res);
                        int error_code = orderObject.getInt("error_code");
                        if (error_code == 0) {
                            logE("do google purchase cnchannel pay success");
                            String orderId = orderObject.getString("order_sn");
                            String SKU = "";

                            // The store SKU comes from initial_res.third_product_id, and the
                            // platform order number goes to initGooglePlay with it.
                            JSONObject initial_res = orderObject.getJSONObject("initial_res");
                            SKU = initial_res.getString("third_product_id");

                            XinydGoogleUtils.initGooglePlay(activity, SKU, orderId, null, Constant.CURRENT_USER.getUserId(), true, isSubscribe);
                        }else{
                            logE("do google purchase cnchannel pay errorCode != 0");
                            String msg = orderObject.optString("error_msg", XinydUtils.getWords("initial_order_failed"));
                            XinydToastUtil.showMessage(activity, msg);
                        }

                    } catch (IOException e) {
                        // An I/O failure is only logged, with no toast. A parse failure shows the
                        // network error toast and writes the raw reply to the SDK log.
                        logE("do google purchase cnchannel pay get Exception");
                        e.printStackTrace();
                    } catch (JSONException e ) {
                        logE("do google purchase cnchannel pay get Exception");
                        XinydToastUtil.showMessage(activity, XinydUtils.getWords("networkError"));
                        SDKLog.writeLogTOFile("JSONException - GooglePlayPurchaseFragment:handleOrder " + res, 2);
                    }
                }
            }.start();
        } catch (Exception e) {
            logE("do google purchase cnchannel pay get Exception");
            logE("google purchase error:" + e.getMessage());
        } finally {
            doGooglePurchaseFlag = false;
        }
    }

    /**
     * 查询权限
     * @param permission 权限
     * @return true:已赋予该权限,false:没有该权限
     */
    public static boolean selfPermissionGranted(String permission) {

        // 6.0以前默认是允许的，6.0以后需要对敏感权限进行动态授权
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 获取当前app的targetSdkVersion
            int targetSdkVersion = -1;
            // targetSdkVersion chooses the checker. If the package lookup fails it stays -1, and
            // the PermissionChecker branch runs.
            try {
                final PackageInfo info = Constant.activity.getPackageManager().getPackageInfo(
                        Constant.packageName, 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // 6.0才用动态权限处理
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                //当前app可用ActivityCompat来查询权限,如果有权限上result为true，否则为false
                if (ActivityCompat.checkSelfPermission(Constant.activity,
                        permission) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } else {

                // 当前app用PermissionChecker来查询权限,如果有权限上result为true，否则为false
                if (PermissionChecker.checkSelfPermission(Constant.activity,
                        permission) == PermissionChecker.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * 申请权限
     * @param permission 权限
     * @param requestCode 请求码
     * @return 已有(拥有)该权限则返回true;否则申请该权限并返回false
     */
    public static boolean getPermission(String permission, int requestCode) {
        boolean result = true;
        // A granted permission returns true with no prompt. Otherwise the system request is
        // started and false returns at once, with the answer arriving later in
        // onRequestPermissionsResult; any exception also gives false.
        try {
            if(selfPermissionGranted(permission)){
                logE("have permission");
                result = true;
            }else{
                logE("request permission");
                ActivityCompat.requestPermissions(Constant.activity,
                        new String[]{permission}, requestCode);
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            // Only these request codes are handled; any other code falls to default and does
            // nothing.
            case 28672:
            case 28673:
            case 28674:
            case 28675:
            case 31129:
                // Success needs every entry granted. An empty result array, as when the request is
                // interrupted, counts as failure -1.
                if (grantResults.length > 0) {
                    boolean permission = true;
                    for (int i=0; i<grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permission = false;
                            break;
                        }
                    }

                    if (permission) {
                        if(Constant.onRequestPermissionListener != null){
                            Constant.onRequestPermissionListener.onSuccess();
                        }
                    }else{

                        if(Constant.onRequestPermissionListener != null){
                            // When the system would still show a rationale for any of the
                            // permissions and refusedCode is 1, the listener gets 1; otherwise it
                            // gets -1.
                            Constant.isRefusedOnce = XinydUtils.shouldShowRequest(Constant.activity, permissions);
                            if (Constant.isRefusedOnce && Constant.refusedCode == 1) {
                                Constant.onRequestPermissionListener.onFailed(1);
                            } else {
                                Constant.onRequestPermissionListener.onFailed(-1);
                            }
                        }
                    }
                } else {
                    if(Constant.onRequestPermissionListener != null){
                        Constant.onRequestPermissionListener.onFailed(-1);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void delDeviceId(){
        // Removes sys.bin from both the external folder and the private directory, but only while
        // external storage is mounted; otherwise neither file is touched.
        boolean sdCardExist = Environment.getExternalStorageState() .equals(android.os.Environment.MEDIA_MOUNTED);
        String fileName = "sys.bin";
        //外部存储路径
        String deviceIdLogExternalFilePath = Environment.getExternalStorageDirectory().getPath() + "/downloads/"+ Constant.packageName  + "/device";
        //内部存储路径
        String deviceIdLogWithoutPermissionFilePath = Constant.activity.getFilesDir().getAbsolutePath();
        if (sdCardExist) {
            try{
                File deviceIdLogExternalFile = new File(deviceIdLogExternalFilePath +  "/" +fileName);
                File deviceIdLogWithoutPermissionFile = new File(deviceIdLogWithoutPermissionFilePath +  "/" +fileName);
                if(deviceIdLogExternalFile.exists()){
                    deviceIdLogExternalFile.delete();
                }
                if(deviceIdLogWithoutPermissionFile.exists()){
                    deviceIdLogWithoutPermissionFile.delete();
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public static void setDeviceId() {
        setDeviceId("");
    }
    /**
     * 设置设备ID
     */
    public static void setDeviceId(String device_id) {
        // Writes or verifies the device id file in one directory, then sets Constant.deviceID. A
        // non-empty device_id is used only when a new file is created; an existing valid file
        // keeps its own id.
        boolean sdCardExist = Environment.getExternalStorageState() .equals(android.os.Environment.MEDIA_MOUNTED);
        //外部存储路径
        String deviceIdLogExternalFilePath = Environment.getExternalStorageDirectory().getPath() + "/downloads/"+ Constant.packageName + "/device";
        //内部存储路径
        String deviceIdLogWithoutPermissionFilePath = Constant.activity.getFilesDir().getAbsolutePath();
        String deviceIdLogFilePath = "";
        String deviceId = "";
        String replaceDeviceId = "";
        try{
            if(sdCardExist){
                // The external folder needs mounted storage and the write permission; without
                // either, the private directory is used.
                if(selfPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    //有sd卡读取权限，写的到外部存储
                    deviceIdLogFilePath = deviceIdLogExternalFilePath;
                    logE("has Storage Permission");
                }else
                {
                    //没有sd卡读取权限，写的到内部存储
                    deviceIdLogFilePath = deviceIdLogWithoutPermissionFilePath;
                    logE("has not storage permission");
                }
            }else{
                logE("sd card not exist");
                deviceIdLogFilePath = deviceIdLogWithoutPermissionFilePath;
            }
        }catch(Exception e){

        }
        if(!TextUtils.isEmpty(deviceIdLogFilePath)){
            File path = new File(deviceIdLogFilePath);
            boolean isPathExists = false;
            if(!path.exists()){
                // mkdirs returns false when the folder already exists by the time it runs, and the
                // isDirectory check covers that case.
                if(path.mkdirs() || path.isDirectory()){
                    isPathExists = true;
                }
            }else{
                isPathExists = path.isDirectory();
            }
            if(isPathExists){
                logE("make/find path success");
                //文件夹存在
                File logFile = new File(deviceIdLogFilePath + "/" + "sys" + ".bin");
                // New file: the id, given or the system ANDROID_ID, is written with its MD5
                // signature over the id plus a fixed suffix, the two parts separated by a
                // semicolon.
                if(!logFile.exists()){
                    logE("start write new file");
                    try {
                        if(logFile.createNewFile()){
                            if(!TextUtils.isEmpty(device_id)){
                                deviceId = device_id;
                            }else if(TextUtils.isEmpty(deviceId)){
                                // 采用系统id
                                deviceId = Settings.Secure.getString(Constant.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                            }
                            //输出到文件
                            if(!TextUtils.isEmpty(deviceId)){
                                try {
                                    String md5 = md5(deviceId + "xyddevicelog");
                                    String logString = deviceId + ";" + md5;
                                    // printBinFile scrambles and Base64-encodes the line before
                                    // writing it.
                                    printBinFile(logFile.getAbsolutePath(), logString);
                                    logE("logString:" + logString);
                                }catch (Exception e){
                                }
                            }
                        }else{
                            logE("weite new file failed");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    if(logFile.exists() && !logFile.isDirectory()){
                        logE("find file,check data");
                        //读取文件内容进行解码
                        try{
                            // Existing file: the id is kept only if the signature matches, and a
                            // mismatch deletes the file and leaves deviceId empty for the fallback
                            // below. Content that does not split into exactly two
                            // semicolon-separated parts is neither used nor deleted.
                            String deviceIdString = readBinFile(logFile.getAbsolutePath());
                            if(!TextUtils.isEmpty(deviceIdString)){
                                String[] strings = deviceIdString.split(";");
                                if(strings.length == 2){
                                    String tempId = strings[0];
                                    String sign = strings[1];
                                    String md5 = md5(tempId + "xyddevicelog");
                                    if(md5.equals(sign)){
                                        deviceId = tempId;
                                    }else{
                                        logFile.delete();
                                    }
                                }
                            }
                        }catch (Exception e){
                            logE("check data exception occurred:" + e.getMessage());
                        }
                    }else{
                        logE("can not create new file");
                    }
                }
            }else{
                logE("make/find path failed");
            }
        }
        replaceDeviceId = deviceId;
        try{
            replaceDeviceId = replaceDeviceId.replaceAll("0", "");
        }catch (Exception e){
        }
        // 无device id或者device id无可用字符
        if(TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(replaceDeviceId)){
            // Fallback when no id came from a file: ANDROID_ID is read directly, and a fixed
            // message string is used when even that is empty.
            if(TextUtils.isEmpty(deviceId)){
                deviceId = Settings.Secure.getString(Constant.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if(null == deviceId || "".equals(deviceId)){
                deviceId = "can not get device id";
            }
        }
        Constant.deviceID = deviceId;

        logE("device id : " + deviceId);
    }
    public static String checkDeviceIdFile(String fileDirectoryPath){
        // Returns the verified id from sys.bin in the directory, or an empty string when the file
        // is absent, unreadable or malformed. A signature mismatch also deletes the file, so a
        // later setDeviceId writes a new one.
        String result = "";
        try{
            File logFile = new File(fileDirectoryPath + "/" + "sys" + ".bin");
            if(logFile.exists() && !logFile.isDirectory()){
                //读取文件内容进行解码
                try{
                    String deviceIdString = readBinFile(logFile.getAbsolutePath());
                    if(!TextUtils.isEmpty(deviceIdString)){
                        String[] strings = deviceIdString.split(";");
                        if(strings.length == 2){
                            String tempId = strings[0];
                            String sign = strings[1];
                            String md5 = md5(tempId + "xyddevicelog");
                            if(md5.equals(sign)){
                                result = tempId;
                            }else{
                                logFile.delete();
                            }
                        }
                    }
                }catch (Exception e){
                    logE("check data failed:" + e.getMessage());
                }
            }else{
                logE("no device id file exists, file path:" + logFile.getAbsolutePath());
            }
        }catch(Exception e){

        }
        return result;
    }

    public static String checkAttributeLang(String path){
        // Returns the file text as read by XinydFileUtils, or an empty string when the file is
        // absent or reading fails.
        String result = "";
        try {
            File attrLangFile = new File(path + "/" + Constant.AttributeLangFileName);
            if(attrLangFile.exists() && !attrLangFile.isDirectory()) {
                result = XinydFileUtils.readContentFromFile(attrLangFile);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static void setAttributeLang(String attributeLang) {
        // Writes to the external folder when the write permission is granted, otherwise to the
        // private directory, deleting any old file there first. init reads the private location
        // before the external one.
        String deviceIdLogExternalFilePath = Environment.getExternalStorageDirectory().getPath() + "/downloads/"+ Constant.packageName + "/device";
        String deviceIdLogWithoutPermissionFilePath = Constant.activity.getFilesDir().getAbsolutePath();
        try {
            if(selfPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                File deviceIdLogExternalFile = new File(deviceIdLogExternalFilePath +  "/" + Constant.AttributeLangFileName);
                if(deviceIdLogExternalFile.exists()){
                    deviceIdLogExternalFile.delete();
                }
                XinydFileUtils.writeContentToFile(deviceIdLogExternalFile,attributeLang);
            }else
            {
                File deviceIdLogWithoutPermissionFile = new File(deviceIdLogWithoutPermissionFilePath +  "/" + Constant.AttributeLangFileName);
                if(deviceIdLogWithoutPermissionFile.exists()){
                    deviceIdLogWithoutPermissionFile.delete();
                }
                XinydFileUtils.writeContentToFile(deviceIdLogWithoutPermissionFile,attributeLang);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 加密字符串函数，只支持数字與字母組成的String
     * @param s 原始字符串
     * @return 加密后的字符串
     */
    public static String encryptString(String s) throws InputMismatchException {
        // Only ASCII letters and digits pass, and an empty string also fails the + pattern and
        // throws.
        Pattern pattern = Pattern.compile("[A-Za-z0-9]+");
        Matcher matcher = pattern.matcher(s);

        if(!matcher.matches()) {
            throw new InputMismatchException("input has unknown character");
        }
        //加密
        char[] chars = s.toCharArray();
        char[] newChars = new char[chars.length];
        int i;
        // Each class of character rotates within itself: digits by 3 (0 to 3, 7 to 0), uppercase
        // by 6 (A to G, U to A) and lowercase by 9 (a to j, r to a). Example: A1z becomes G4i.
        for(int j = 0;j<chars.length;j++){
            i = (int)chars[j];
            if(i>=(int)'0' && i<=(int)'6') {
                i = i + 3;
            }else if(i>=(int)'7' && i<=(int)'9') {
                i = i - 7;
            }else if(i>=(int)'A' && i<=(int)'T') {
                i = i + 6;
            }else if(i>=(int)'U' && i<=(int)'Z'){
                i = i - 20;
            }else if(i>=(int)'a' && i<=(int)'q'){
                i = i + 9;
            }else if(i>=(int)'r' && i<=(int)'z'){
                i = i - 17;
            }
            newChars[j] = (char)i;
        }
        String newString = String.copyValueOf(newChars);
        // Base64.DEFAULT wraps long output and ends it with a newline, and that newline stays in
        // the returned text after the prefix.
        String output = Base64.encodeToString(newString.getBytes(), Base64.DEFAULT);
        if(!TextUtils.isEmpty(output)){
            // decryptString checks for this 9-character prefix and strips it.
            output = "WESTLAKE@"+ output;
        }
        return output;
    }

    /**
     * 解密字符串，以WESTLAKE@开头表示正常输入
     * @param s 加密后的字符串
     * @return 解密后的字符串
     */
    public static String decryptString(String s) throws InputMismatchException {
        // Null, empty or unprefixed input throws InputMismatchException.
        if(TextUtils.isEmpty(s) || !s.startsWith("WESTLAKE@")) {
            throw new InputMismatchException("input mismatch:" + s);
        }
        //解码
        byte[] bytes = Base64.decode(s.substring(9), Base64.DEFAULT);
        String tempString = new String(bytes);
        char[] chars = tempString.toCharArray();
        char[] newChars = new char[chars.length];
        int i;
        for(int j = 0;j<chars.length;j++){
            i = (int)chars[j];
            // Reverses the rotations of encryptString: digits back by 3, uppercase by 6 and
            // lowercase by 9. Example: G4i becomes A1z; characters outside these ranges pass
            // through unchanged.
            if(i>=(int)'3' && i<=(int)'9') {
                i = i - 3;
            }else if(i>=(int)'0' && i<=(int)'2') {
                i = i + 7;
            }else if(i>=(int)'G' && i<=(int)'Z') {
                i = i - 6;
            }else if(i>=(int)'A' && i<=(int)'F'){
                i = i + 20;
            }else if(i>=(int)'j' && i<=(int)'z'){
                i = i - 9;
            }else if(i>=(int)'a' && i<=(int)'i'){
                i = i + 17;
            }
            newChars[j] = (char)i;
        }
        String newString = String.copyValueOf(newChars);
        return newString;
    }

    public static void getTpUserGameInfo(String tpType, String serverId, Xinyd.GetTpUserGameInfoListener listener) {
        // Dispatches by type name to the matching third-party helper with the same serverId and
        // mode 2. An unknown type does nothing, and the listener is never called.
        switch (tpType){
            case "amazon":
                AmazonFunction.getInstance(Constant.activity).checkInfo(serverId, 2, listener);
                break;
            case "google":
                logE("========= getTpUserGameInfo google ========");
                // The Google bind flag is cleared before the check is posted to the UI thread.
                XinydGoogleUtils.googleBindFlag = false;
                Constant.activity.runOnUiThread(new CheckInfoRunnable(serverId, listener));
                break;
            case "twitter":
                 TwitterFunction.getInstance(Constant.activity).checkInfo(serverId, 2, listener);
                break;
            case "fb":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    logE("use new facebook function: check info");
                    // Any existing Facebook login is cleared before checkInfo runs.
                    NewFBFunction.getInstance(Constant.activity).logout();
                    NewFBFunction.getInstance(Constant.activity).checkInfo(serverId, 2,
                            new FacebookInterface.OnCheckInfoListener() {
                                @Override
                                public void onComplete(
                                        XinydResponse response,
                                        String errorMessage,
                                        int errorCode, Exception e) {
                                    logE("facebook check Info errorCode: " + errorCode + " , errorMsg: " + errorMessage);

                                    // With a response, errorCode 0 calls onSuccess with the
                                    // response extras and any other code calls onFailed. If
                                    // reading the extras throws, onException fires and the success
                                    // or failure call still follows, with an empty string. Without
                                    // a response, an exception goes to onException and a non-zero
                                    // code to onFailed.
                                    if (response != null) {
                                        String res = "";
                                        try {
                                            res = response.getExtras();
                                        } catch (Exception e1) {
                                            if (listener != null) {
                                                listener.onException(e1);
                                            }
                                        }

                                        if (errorCode != 0) {
                                            if (listener != null) {
                                                listener.onFailed(res, errorCode, errorMessage);
                                            }
                                        }

                                        if (errorCode == 0) {
                                            if (listener != null) {
                                                listener.onSuccess(res);
                                            }
                                        }
                                    } else {
                                        if (e != null) {
                                            if (listener != null) listener.onException(e);
                                        }
                                        if (e == null && errorCode!= 0) {
                                            if (listener != null) listener.onFailed(null, errorCode, errorMessage);
                                        }
                                    }
                                }
                            });
                } else {
                    // Facebook is not offered below API 15; a toast says so, and the listener is
                    // not called.
                    logE("facebook sdk不支持api15以下系统");
                    XinydToastUtil.showMessage(Constant.activity,getWords("facebook_low_api"));
                }
                break;
            case "vk":
                VKFunction.getInstance(Constant.activity).checkInfo(serverId, 2, listener);
                break;
            case "line":
                LineFunction.getInstance(Constant.activity).checkInfo(serverId,2,listener);
                break;
        }
    }

    /**
     *
     * @param filePath 文件路径
     * @param message 写入内容
     * @return boolean 写入文件是否成功
     *
     * 将message加密后，写入filePath
     */
    public static boolean printBinFile(String filePath, String message){
        // Creates the file when needed; false comes back only when it still does not exist or
        // writing fails.
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (file.exists()){
            boolean printResult = false;
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new FileOutputStream(file));
                // File layout is one marker byte 1, then the scrambled text Base64-encoded and
                // stored with writeUTF, which puts a two-byte length in front. readBinFile skips
                // that byte and reads the same form.
                dos.writeByte(1);
                //加密
                char[] chars = message.toCharArray();
                char[] newChars = new char[chars.length];
                int i;
                // Same rotation as encryptString; the semicolon and any other character are kept
                // as they are.
                for(int j = 0;j<chars.length;j++){
                    i = (int)chars[j];
                    if(i>=(int)'0' && i<=(int)'6') {
                        i = i + 3;
                    }else if(i>=(int)'7' && i<=(int)'9') {
                        i = i - 7;
                    }else if(i>=(int)'A' && i<=(int)'T') {
                        i = i + 6;
                    }else if(i>=(int)'U' && i<=(int)'Z'){
                        i = i - 20;
                    }else if(i>=(int)'a' && i<=(int)'q'){
                        i = i + 9;
                    }else if(i>=(int)'r' && i<=(int)'z'){
                        i = i - 17;
                    }
                    newChars[j] = (char)i;
                }
                String newString = String.copyValueOf(newChars);
                String output = Base64.encodeToString(newString.getBytes(), Base64.DEFAULT);
                dos.writeUTF(output);
                dos.flush();
                printResult = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return printResult;
        }else{
            return false;
        }
    }

    /**
     *
     * @param filePath 文件路径
     * @return String 文件内容
     *
     * 读取filePath文件的内容并解密
     */
    public static String readBinFile(String filePath){
        // Returns an empty string for a missing file or any read failure; the first byte is
        // skipped without being checked.
        DataInputStream dis = null;
        String result = "";
        File file = new File(filePath);
        if (!file.exists()) {
            result = "";
        }else{
            try {
                dis = new DataInputStream(new FileInputStream(file));
                dis.readByte();
                //解码
                byte[] bytes = Base64.decode(dis.readUTF(), Base64.DEFAULT);
                String tempString = new String(bytes);
                char[] chars = tempString.toCharArray();
                char[] newChars = new char[chars.length];
                int i;
                for(int j = 0;j<chars.length;j++){
                    i = (int)chars[j];
                    // Reverses the rotation done by printBinFile, giving back the id;signature
                    // text.
                    if(i>=(int)'3' && i<=(int)'9') {
                        i = i - 3;
                    }else if(i>=(int)'0' && i<=(int)'2') {
                        i = i + 7;
                    }else if(i>=(int)'G' && i<=(int)'Z') {
                        i = i - 6;
                    }else if(i>=(int)'A' && i<=(int)'F'){
                        i = i + 20;
                    }else if(i>=(int)'j' && i<=(int)'z'){
                        i = i - 9;
                    }else if(i>=(int)'a' && i<=(int)'i'){
                        i = i + 17;
                    }
                    newChars[j] = (char)i;
                }
                result = String.copyValueOf(newChars);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            logE("read bin file:" + result);
        }
        return result;
    }

    public static void clearAllNotify() {
        @SuppressLint("WrongConstant")
        NotificationManager mNotificationManager = (NotificationManager) Constant.activity.getSystemService("notification");
        // Clears every notification this app has posted.
        try {
            mNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readStream(InputStream inStream) throws Exception {
        // Reads to the end of the stream in 1024-byte chunks and closes the input; an empty stream
        // gives an empty array.
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    // log start
    public static Collection<String> debugLogs = null;
    public static void addDebugLog(String msg) {
        // The collection is created lazily as a synchronized wrapper, and each add also locks on
        // it.
        if (debugLogs == null) {
            ArrayList<String> temp = new ArrayList<>();
            debugLogs = Collections.synchronizedCollection(temp);
        }
        synchronized (debugLogs) {
            debugLogs.add(msg);
        }
    }

    public static void addDebugLogAndShow(String msg) {
        addDebugLog(msg);
        debugLogShow();
    }

    public static void addDebugLogAndShow(Exception e) {
        try {
            // Only the stack frames are added, not the exception message.
            for (StackTraceElement element : e.getStackTrace()) {
                addDebugLog(element.toString());
            }
            debugLogShow();
        } catch (Exception e1) {

        }
    }

    public static void clearDebugLog() {
        debugLogs = new ArrayList<>();
    }

    public static void debugLogShow() {
        try {
            // Nothing happens until setDebugView has supplied a TextView. The whole log is joined
            // with newlines and set on the UI thread, and a null log throws inside the try and is
            // ignored.
            if (Constant.debugText != null) {
                final StringBuffer buffer = new StringBuffer();
                for (String s : debugLogs) {
                    buffer.append(s).append('\n');
                }
                if (Constant.activity != null) {
                    Constant.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Constant.debugText.setText(buffer);
                        }
                    });
                }
            }
        } catch (Exception e) {

        }
    }

    public static void setDebugView(TextView v) {
        Constant.debugText = v;
    }
    // log end

    // notification start
    private static int lastNotificationCount = -1;
    public static void reportNotificationClick(Intent intent) {
        logE("report notification click");
        // Deduplicates by the xinyd_notification_count extra: a count equal to the last one
        // reported, or a missing count (-1), is ignored. Example: with last at -1, count 3 is
        // reported and stored, and the same intent again is skipped.
        if (intent != null) {
            int temp = intent.getIntExtra("xinyd_notification_count", -1);
            logE("notification count:" + temp + ",last:" + lastNotificationCount);
            if (temp != lastNotificationCount && temp >= 0) {
                String noticeId = intent.getStringExtra("notice_id");
                reportNotificationClick(noticeId);
                lastNotificationCount = temp;
            }
        }
    }

    public static void reportNotificationClick(String noticeId) {
        if (!TextUtils.isEmpty(noticeId)) {
            // Reported on a worker thread with up to three attempts.
            final HashMap<String, String> params = new HashMap<>();
            params.put("game_id", String.valueOf(Constant.gameID));
            params.put("device_id", Constant.deviceID);
            params.put("type", "click");
            params.put("notice_id", noticeId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A reply with error_code 0 reaches the break and stops. A non-zero code
                    // retries, and the third such reply is saved as a feedback row with that code.
                    // An I/O error saves a row with type -1 and a parse error one with type -3,
                    // and both stop without retrying.
                    for (int i=0; i<3; i++) {
                        try {
                            String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("record_push_data"));
                            logE("record_push_data result: " + res);
                            JSONObject json = new JSONObject(res);
                            if (json.optInt("error_code", -1) == 0) {

                            } else {
                                // 错误日志
                                if (i == 2) {
                                    // 第三次发送失败，记录报错请求
                                    String body = getFeedbackBody(params, XinydMid.mid("record_push_data"));
                                    // Saved bodies are resent later in one batch by
                                    // sendFeedbackToWebsite.
                                    FeedbackDBManager.insertFeedback(Constant.activity,
                                            new Feedback(String.valueOf(json.optInt("error_code", -1)), body, String.valueOf(System.currentTimeMillis())) );
                                }
                                continue;
                            }
                        } catch (IOException e) {
                            // 记录报错请求
                            String body = getFeedbackBody(params, XinydMid.mid("record_push_data"));
                            FeedbackDBManager.insertFeedback(Constant.activity,
                                    new Feedback("-1", body, String.valueOf(System.currentTimeMillis())) );
                            e.printStackTrace();
                        } catch (JSONException e) {
                            // 记录报错请求
                            String body = getFeedbackBody(params, XinydMid.mid("record_push_data"));
                            FeedbackDBManager.insertFeedback(Constant.activity,
                                    new Feedback("-3", body, String.valueOf(System.currentTimeMillis())) );
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }).start();
        }
    }

    public static void reportNotificationReceive(final String noticeId) {
        if (!TextUtils.isEmpty(noticeId)) {
            Log.e("xydSDKextra","has noticeId:"+noticeId);
            // Same three-attempt and feedback-row handling as the click report, with type receive.
            final HashMap<String, String> params = new HashMap<>();
            params.put("game_id", String.valueOf(Constant.gameID));
            params.put("device_id", Constant.deviceID);
            params.put("type", "receive");
            params.put("notice_id", noticeId);
            new Thread() {
                @Override
                public void run() {
                    for (int i=0; i<3; i++) {
                        try {
                            String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("record_push_data"));
                            logE("record_push_data result: " + res);
                            JSONObject json = new JSONObject(res);
                            if (json.optInt("error_code", -1) == 0) {

                            } else {
                                // 错误日志
                                if (i == 2) {
                                    // 第三次发送失败，记录报错请求
                                    String body = getFeedbackBody(params, XinydMid.mid("record_push_data"));
                                    FeedbackDBManager.insertFeedback(Constant.activity,
                                            new Feedback(String.valueOf(json.optInt("error_code", -1)), body, String.valueOf(System.currentTimeMillis())) );
                                }
                                continue;
                            }
                        } catch (IOException e) {
                            // 记录报错请求
                            String body = getFeedbackBody(params, XinydMid.mid("record_push_data"));
                            FeedbackDBManager.insertFeedback(Constant.activity,
                                    new Feedback("-1", body, String.valueOf(System.currentTimeMillis())) );
                            e.printStackTrace();
                        } catch (JSONException e) {
                            // 记录报错请求
                            String body = getFeedbackBody(params, XinydMid.mid("record_push_data"));
                            FeedbackDBManager.insertFeedback(Constant.activity,
                                    new Feedback("-3", body, String.valueOf(System.currentTimeMillis())) );
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }.start();
        }
    }

    public static String getFeedbackBody(Map<String, String> params, int mid) {
        // Builds the unsigned request body kept in feedback rows. The map is changed in place:
        // client_secret and client_id are removed, and an empty or missing device_id or game_id is
        // filled from Constant.
        if (params.containsKey("client_secret")) {
            params.remove("client_secret");
        }

        if (params.containsKey("client_id")) {
            params.remove("client_id");
        }

        if (!params.containsKey("device_id") || TextUtils.isEmpty(params.get("device_id"))) {
            params.put("device_id", Constant.deviceID);
        }

        if (!params.containsKey("game_id") || TextUtils.isEmpty(params.get("game_id"))) {
            params.put("game_id", String.valueOf(Constant.gameID));
        }

        if (!params.containsKey("lang"))
            params.put("lang", Constant.language);

        ArrayList<NameValuePair> parameters = new ArrayList();

        Set keys = params.keySet();
        Object keyArray[] = keys.toArray();
        Arrays.sort(keyArray);

        for (Object key : keyArray) {
            parameters.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }

        JSONObject payload = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            for (String key : (Set<String>) keys) {
                String value = params.get(key);
                payload.put(key, value);
            }
            // Body shape is {mid, payload}, without the sign field that makeRequest adds.
            data.put("mid", mid);
            data.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = String.valueOf(data);
        return content;
    }

    public static void sendFeedbackToWebsite() {
        // The activity is needed for the database; with no stored rows nothing is sent.
        if (Constant.activity != null) {
            final JSONArray batch = new JSONArray();
            ArrayList<Feedback> feedbacks = FeedbackDBManager.selectAllFeedback(Constant.activity);
            if (feedbacks == null || feedbacks.size() == 0) {
                logE("no feedbacks in database");
                return;
            }
            for (int i=0; i<feedbacks.size(); i++) {
                Feedback temp = feedbacks.get(i);
                JSONObject json = new JSONObject();
                try {
                    // The stored type text, such as -1 or -3, is sent as a number.
                    json.put("type", Integer.valueOf(temp.getType()));
                    String body = temp.getBody();
                    try {
                        boolean shouldReplaceBody = false;
                        JSONObject bodyObject = new JSONObject(body);
                        JSONObject payloadObject = bodyObject.optJSONObject("payload");
                        String deviceId = payloadObject.optString("device_id", "no device id");
                        String gameId = payloadObject.optString("game_id", "no game id");
                        // Rows saved with an empty device_id or a game_id of -1 get the current
                        // values before they are sent.
                        if ("".equals(deviceId)) {
                            payloadObject.put("device_id", Constant.deviceID);
                            shouldReplaceBody = true;
                        }

                        if ("-1".equals(gameId)) {
                            payloadObject.put("game_id", String.valueOf(Constant.gameID));
                            shouldReplaceBody = true;
                        }

                        if (shouldReplaceBody) {
                            bodyObject.put("payload", payloadObject);
                            body = bodyObject.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    json.put("body", body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                batch.put(json);
            }
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("batch", batch.toString());
            params.put("device_id", Constant.deviceID);
            params.put("game_id", String.valueOf(Constant.gameID));
            new Thread() {
                public void run() {
                    try {
                        String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("batch_request"));
                        logE("sendFeedbackToWebsite res:" + res);
                        JSONObject json = new JSONObject(res);
                        if (json.optInt("error_code", -1) == 0) {
                            // On success every feedback row is deleted; on any failure all rows
                            // stay for a later call.
                            FeedbackDBManager.deleteFeedback(Constant.activity);
                            logE("send feedback to website success");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    // notification end

    @SuppressLint("NewApi")
    public static void hideNavigation(final Activity activity) {
        // API 12 to 18 use the older single flag. API 19 and later hide the navigation and status
        // bars in sticky immersive mode, where a swipe brings them back briefly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < 19) {
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= 19) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static final int RC_REQUEST = 10001;
    /* 分享上报 */
    public static void recordShareData(final boolean isSharedSuccess, final String player_id, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends one Facebook share result with the same three-attempt and feedback-row
                // scheme as the notification reports; uid is left out when no user is logged in.
                final HashMap<String, String> params = new HashMap<>();
                if (Constant.CURRENT_USER != null) {
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                }
                params.put("status", isSharedSuccess ? "1" : "0");
                params.put("player_id", player_id);
                params.put("type", type);
                params.put("tp_code", "fb");
                for (int j=0; j<3; j++) {
                    try {
                        String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("record_share_data"));
                        logE("record_push_data result: " + res);
                        JSONObject json = new JSONObject(res);
                        if (json.optInt("error_code", -1) == 0) {

                        } else {
                            // 错误日志
                            if (j == 2) {
                                // 第三次发送失败，记录报错请求
                                String body = getFeedbackBody(params, XinydMid.mid("record_share_data"));
                                FeedbackDBManager.insertFeedback(Constant.activity,
                                        new Feedback(String.valueOf(json.optInt("error_code", -1)), body, String.valueOf(System.currentTimeMillis())) );
                            }
                            continue;
                        }
                    } catch (IOException e) {
                        // 记录报错请求
                        String body = getFeedbackBody(params, XinydMid.mid("record_share_data"));
                        FeedbackDBManager.insertFeedback(Constant.activity,
                                new Feedback("-1", body, String.valueOf(System.currentTimeMillis())) );
                        e.printStackTrace();
                    } catch (JSONException e) {
                        // 记录报错请求
                        String body = getFeedbackBody(params, XinydMid.mid("record_share_data"));
                        FeedbackDBManager.insertFeedback(Constant.activity,
                                new Feedback("-3", body, String.valueOf(System.currentTimeMillis())) );
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }).start();
    }

    // 判断设备是否为平板尺寸
    public static boolean isTablet(Activity context) {
        // Large and extra-large screen layouts count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public interface OnGetResultFromWeb {
        void onResult(String data);
    }

    public static void reportMessageToBackupPlatformWithPingAddress(String[] domains, boolean isClickGameBtn, final Xinyd.OnReportPingResultListener listener) {
        // Does nothing without a backup platform URL, and the listener is then not called.
        if (TextUtils.isEmpty(Constant.backupPlatformURL)) return;
        final JSONArray pingResults = new JSONArray();
        // A previous run is stopped with shutdownNow, so its queued pings and its completion
        // callback are dropped.
        if (Constant.singleThreadExecutor != null) {
            Constant.singleThreadExecutor.shutdownNow();
        }
        Constant.singleThreadExecutor = Executors.newSingleThreadExecutor();
        for (int i=0; i<domains.length; i++) {
            final String address = domains[i];
            // Each address is pinged on port 80 with 5 probes, one after another on the single
            // worker thread. A short summary goes into the listener's array, and a full report
            // entry is added to Constant.pingResultArray.
            Constant.singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        PingResult pingResult = Ping.ping(address, "80", 5);
                        if (pingResult != null) {
                            {
                                JSONObject json = new JSONObject();
                                json.put("target_ip", String.valueOf(pingResult.getTargetIp()));
                                json.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                                json.put("delay", String.valueOf(pingResult.getAverageDelay()));
                                pingResults.put(json.toString());
                            }

                            {
                                JSONObject paramsJson = new JSONObject();
                                paramsJson.put("game_id", Constant.gameID);
                                paramsJson.put("type", isClickGameBtn? "active_game_connect" : "game_connect");
                                paramsJson.put("device_id", Constant.deviceID);
                                paramsJson.put("target_domain", address);
                                paramsJson.put("target_ip", String.valueOf(pingResult.getTargetIp()));
                                paramsJson.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                                paramsJson.put("delay", String.valueOf(pingResult.getAverageDelay()));
                                paramsJson.put("msg", "no message");

                                JSONObject pingResultJson = new JSONObject();
                                pingResultJson.put("method", "receive_sdk_error_info");
                                pingResultJson.put("params", paramsJson);

                                Constant.pingResultArray.put(pingResultJson);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // After a game-button click the platform URL is pinged as well and recorded as
        // active_web_connect.
        if (isClickGameBtn) {
            Constant.singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        logE("ping web connect");
                        PingResult pingResult = Ping.ping(Constant.platformURL, "80", 5);
                        if (pingResult != null) {
                            {
                                JSONObject json = new JSONObject();
                                json.put("target_ip", String.valueOf(pingResult.getTargetIp()));
                                json.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                                json.put("delay", String.valueOf(pingResult.getAverageDelay()));
                                pingResults.put(json.toString());
                            }

                            {
                                JSONObject paramsJson = new JSONObject();
                                paramsJson.put("game_id", Constant.gameID);
                                paramsJson.put("type", "active_web_connect");
                                paramsJson.put("device_id", Constant.deviceID);
                                paramsJson.put("target_domain", Constant.platformURL);
                                paramsJson.put("target_ip", String.valueOf(pingResult.getTargetIp()));
                                paramsJson.put("loss_rate", String.valueOf(pingResult.getLossRate()));
                                paramsJson.put("delay", String.valueOf(pingResult.getAverageDelay()));
                                paramsJson.put("msg", "no message");

                                JSONObject pingResultJson = new JSONObject();
                                pingResultJson.put("method", "receive_sdk_error_info");
                                pingResultJson.put("params", paramsJson);

                                Constant.pingResultArray.put(pingResultJson);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Queued last, so on the single-thread executor it runs after every ping. The listener,
        // which must not be null, gets the summaries, and the executor field is cleared.
        Constant.singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(pingResults);
                Constant.singleThreadExecutor = null;
            }
        });
    }

    public static void getFacebookFanCount(final OnGetFBFanCountListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A reply with error 0 passes result as the count, 0 when missing. Other values go
                // to onFailure with error_description, and any exception gives -101.
                try {
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("game_id", String.valueOf(Constant.gameID));
                    String result = XinydUtils.makePostRequest(Constant.platformURL + "home_api/get_fb_fanpage_like_status", params);
                    XinydUtils.logE("get_fb_fanpage_like_status: " + result);
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("error", -1) == 0) {
                        if (listener != null) {
                            listener.onSuccess(json.optInt("result", 0));
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(json.optInt("error", -1), json.optString("error_description", ""));
                        }
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onFailure(-101, XinydUtils.getWords("exception"));
                    }
                }
            }
        }).start();
    }

    @Deprecated
    public static void checkoutWXPayOrder() {
        // Checks the stored WX order number. error_code 0 refreshes the WX purchase fragment when
        // one is set and shows the success toast; every other outcome shows the failure toast.
        new Thread() {
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("order_sn", Constant.WxOrderId);
                    String res = makeRequest(Constant.platformURL, params, XinydMid.mid("check_order_status_for_wxpay"));
                    XinydUtils.logE("check_order_status_for_wxpay res: " + res);
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("error_code", -1) == 0) {
                        if (Constant.wxPurchaseFragment != null) {
                            Constant.wxPurchaseFragment.refreshFirstDouble();
                        }
                        XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("Stored value success"));
                    } else {
                        XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("Stored value failure"));
                    }
                } catch (Exception e) {
                    XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("Stored value failure"));
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void create_player(int server_id, String player_id, String player_name){
        // Blocking; CURRENT_USER must be set. Tracking is sent before the request, so it happens
        // even when the request then fails.
        Map<String, String> param = new HashMap<String, String>();
        param.put("server_internal_id", String.valueOf(server_id));
        param.put("uid", Constant.CURRENT_USER.getUserId());
        param.put("player_id", player_id);
        param.put("player_name", player_name);

        try {
            Class.forName("com.appsflyer.AppsFlyerLib");
            XinydTracking.createPlayerTracking(Constant.CURRENT_USER.getUserId(), String.valueOf(server_id), player_id, player_name);
        }catch(ClassNotFoundException e){
            XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
        }

        try {
            makeRequest(Constant.platformURL, param, XinydMid.mid("get_create_player"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //下载网上的txt文件
    public static String downloadText(URL url) {
        // Returns the text with a newline after every line, or an empty string on failure.
        String text = "";
        BufferedReader br;
        try
        {
            br = new BufferedReader(new InputStreamReader(url.openStream() ));
            StringBuffer sb = new StringBuffer();
            String temp;
            while ((temp = br.readLine()) != null)
            {
                sb.append(temp). append('\n');
            }
            text = sb.toString();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return text;
    }
    /**
     * 是否显示权限申请提示界面
     * @return true:需要
     */
    public static boolean shouldShowRequest(Activity activity, String[] permissions) {
        // Returns true as soon as any permission would show a rationale, which the system does
        // after a denial made without choosing not to be asked again.
        boolean r = false;
        for (String per : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                r = true;
                break;
            }
        }
        return r;
    }

    //facebook event tracking
    public static void fbTracking(final String eventName, final double valueToSum, final Bundle parameters) {
            logE("into facebook tracking");
            // Same pattern as the purchase logging in checkOrders: a missing logger is created and
            // used on the UI thread, and an existing one logs from a new thread.
            if (Constant.fbAppEventsLogger == null) {
                try {
                    Constant.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);
                            Constant.fbAppEventsLogger.logEvent(eventName, valueToSum, parameters);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Constant.fbAppEventsLogger.logEvent(eventName, valueToSum, parameters
                        );
                    }
                }).start();
            }
        }

    //查看外部存储卡是否存在
    public static boolean existSDCard() {
        // Mounted means external storage is present with read and write access.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    public static String getDNSIP(){
        String dns1 = "";

        Process cmdProcess = null;
        BufferedReader reader = null;
        try {
            // Reads the system property net.dns1 through a getprop process. Returns the first
            // output line, null when there is no output, and an empty string when the process
            // cannot start.
            cmdProcess = Runtime.getRuntime().exec("getprop net.dns1");
            reader = new BufferedReader(new InputStreamReader(cmdProcess.getInputStream()));
            dns1 = reader.readLine();

            XinydUtils.logE("dnsIP: " + dns1);


        } catch (IOException e) {
        } finally{
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
            if (cmdProcess != null) {
                cmdProcess.destroy();
            }
        }
        return dns1;
    }

    public interface OnGetFBFanCountListener {
        public void onSuccess(int count);
        public void onFailure(int errorCode, String errorMsg);
    }

    public static void getFacebookFanCount(final OnGetResultFromWeb listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Repackages the reply as errorCode, errorMsg and data; a failure is only printed,
                // and the listener gets no call.
                try {
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("game_id", String.valueOf(Constant.gameID));
                    String result = XinydUtils.makePostRequest(Constant.platformURL + "home_api/get_fb_fanpage_like_status", params);
                    XinydUtils.logE("get_fb_fanpage_like_status: " + result);
                    JSONObject resultJSON = new JSONObject(result);
                    JSONObject data = new JSONObject();
                        data.put("errorCode", resultJSON.optInt("error"));
                        data.put("errorMsg", resultJSON.optString("error_description", ""));
                        data.put("data", resultJSON.optString("result"));
                    listener.onResult(data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void getTranslateFrontend(final String msgID, final String time, final String sid,
                                            final String text, final String target, final String source,
                                            final String gameId,
                                            final OnGetResultFromWeb listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the translation fields as given and hands back errorCode, errorMsg and
                    // the data object; on failure the listener is not called.
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("msgID", msgID);
                    params.put("time", time);
                    params.put("sid", sid);
                    params.put("text", text);
                    params.put("target", target);
                    params.put("source", source);
                    params.put("game_id", String.valueOf(Constant.gameID));
                    String result = XinydUtils.makePostRequest(Constant.platformURL + "home_api/translate_frontend", params);
                    XinydUtils.logE("get_translate_frontend: " + result);
                    JSONObject resultJSON = new JSONObject(result);
                    JSONObject data = new JSONObject();
                    data.put("errorCode", resultJSON.optInt("error"));
                    data.put("errorMsg", resultJSON.optString("error_description", ""));
                    data.put("data", resultJSON.optJSONObject("data"));
                    listener.onResult(data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void accountLogin(final String login_email, final String password, final OnGetResultFromWeb listener) {
        // An empty email or password answers at once on the calling thread with -233 and an empty
        // currentUser.
        if (TextUtils.isEmpty(login_email) || TextUtils.isEmpty(password)) {
            JSONObject currentUser = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                data.put("errorCode", -233);
                data.put("errorMsg", "params is empty");
                data.put("currentUser", currentUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.onResult(data.toString());
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    XinydUser.UserSession curUserSession = null;
                    // Clears the current session so the cookies from this login fill it fresh.
                    // CURRENT_USER must not be null, otherwise the catch reports -233 with the
                    // exception message.
                    Constant.CURRENT_USER.getSession().clearSession();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("login_email", login_email);
                    params.put("password", password);
                    String result = makeRequest(Constant.platformURL, params, XinydMid.mid("platform_user_login"));
                    JSONObject resultObject = new JSONObject(result);
                    int error_code = resultObject.getInt("error_code");
                    if (error_code == 0) {
                        String user_id = resultObject.getString("uid");
                        XinydUser newUser = new XinydUser();
                        // Reads back the session that makeRequest just filled, replaying the login
                        // if it still lacks an SID, and copies its four parts into the new user.
                        curUserSession = getLoginSession(params, XinydMid.mid("platform_user_login"), 0);
                        newUser.setUserType(XinydUserType.TYPE_NORMAL);
                        newUser.setEmail(login_email);
                        newUser.setPassword(password);
                        newUser.setUserId(user_id);
                        XinydUser.UserSession session = newUser.getSession();
                        session.setSID(curUserSession.getSID());
                        session.setTOKEN(curUserSession.getToken());
                        session.setUID(curUserSession.getUID());
                        session.setUNAME(curUserSession.getUNAME());

                        newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                        UserDBManager.insertUser(Constant.activity, newUser);
                        Constant.CURRENT_USER = newUser;

                        try {
                            Class.forName("com.appsflyer.AppsFlyerLib");
                            XinydTracking.loginTracking(newUser);
                        }catch(ClassNotFoundException e){
                            XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
                        }
                        // 接收登录登录成功回调
                        JSONObject currentUser = new JSONObject();
                        // The result for the game holds uid, the email as username, tpCode email,
                        // and the session token and SID, wrapped with errorCode 0.
                        currentUser.put("uid", user_id);
                        currentUser.put("username", login_email);
                        currentUser.put("tpCode", "email");
                        currentUser.put("token", curUserSession.getToken());
                        currentUser.put("sid", curUserSession.getSID());
                        JSONObject data = new JSONObject();
                        data.put("errorCode", 0);
                        data.put("errorMsg", "");
                        data.put("currentUser", currentUser);
                        listener.onResult(data.toString());
                    } else {
                        JSONObject currentUser = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("errorCode", error_code);
                        data.put("errorMsg", resultObject.optString("error_msg", ""));
                        data.put("currentUser", currentUser);

                        listener.onResult(data.toString());
                    }
                } catch (Exception e) {
                    JSONObject currentUser = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("errorCode", -233);
                        data.put("errorMsg", e.getMessage());
                        data.put("currentUser", currentUser);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    listener.onResult(data.toString());
                }
            }
        }).start();
    }

    public static void anonyUpgrade(final String loginEmail, final String password, final String repassword, final OnGetResultFromWeb listener) {
        // All three fields are required; a missing one answers at once with -233.
        if (TextUtils.isEmpty(loginEmail) || TextUtils.isEmpty(password) || TextUtils.isEmpty(repassword)) {
            try {
                JSONObject data = new JSONObject();
                data.put("errorCode", -233);
                data.put("errorMsg", "params is empty");
                listener.onResult(data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                XinydUser.UserSession cur_session = null;
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("login_email", loginEmail);
                    params.put("password", password);
                    params.put("repassword", repassword);
                    // Upgrades the current anonymous uid, so CURRENT_USER must not be null.
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                    String result = makeRequest(Constant.platformURL, params, XinydMid.mid("anony_update"));
                    JSONObject resultJsonObject = new JSONObject(result);
                    int retcode = resultJsonObject.getInt("error_code");
                    if (retcode == 0) {
                        String uid = resultJsonObject.getString("uid");
                        XinydUser sessionUser = new XinydUser();
                        String login_email = resultJsonObject.getString("login_email");
                        sessionUser.setUserId(uid);
                        XinydUser.UserSession session = sessionUser.getSession();
                        // register_platform makes getLoginSession replay with platform_user_login
                        // and the new email and password whenever no SID came back.
                        cur_session = getLoginSession(params, XinydMid.mid("register_platform"), 0);
                        session.setSID(cur_session.getSID());
                        session.setTOKEN(cur_session.getToken());
                        session.setUID(cur_session.getUID());
                        session.setUNAME(cur_session.getUNAME());

                        sessionUser.setUserType(XinydUserType.TYPE_NORMAL);
                        sessionUser.setEmail(login_email);
                        sessionUser.setVisiable(1);
                        sessionUser.setPassword(password);
                        sessionUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                        UserDBManager.insertUser(Constant.activity, sessionUser);
                        Constant.CURRENT_USER = sessionUser;
                        // The password is cleared on CURRENT_USER right after the database insert.
                        Constant.CURRENT_USER.setPassword("");
                        try {
                            Class.forName("com.appsflyer.AppsFlyerLib");
                            XinydTracking.registerTracking(sessionUser);
                        }catch(ClassNotFoundException e){
                            XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
                        }
                    }
                    // The listener gets the server's error code and message whether or not the
                    // upgrade succeeded.
                    JSONObject data = new JSONObject();
                    data.put("errorCode", resultJsonObject.optInt("error_code"));
                    data.put("errorMsg", resultJsonObject.optString("error_msg", ""));
                    listener.onResult(data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("errorCode", -233);
                        data.put("errorMsg", e.getMessage());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    listener.onResult(data.toString());
                }

            }
        }).start();
    }

    public static void openBrowser (String url) {
        // Opens the URL with ACTION_VIEW; a bad URL or no matching app is only printed.
        try{
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            Constant.activity.startActivity(it);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface OnInitialUniqueOrderListener {
        public void onSuccess(String orderSn);

        public void onFailed(String msg);
    }

    /**
     * 调用 initial_platform_unique_order
     */
    public static void initialUniqueOrder(
            final String platformType,
            final String serverId,
            final String giftbagId,
            final OnInitialUniqueOrderListener listener) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The raw reply goes to onSuccess whatever its error_code, and callers parse
                    // it. onFailed is used only for exceptions, such as a network error or a null
                    // CURRENT_USER.
                    Map<String, String> payload = new HashMap<String, String>();
                    payload.put("os_type", "android");
                    payload.put("pay_user_id", Constant.CURRENT_USER.getUserId());
                    payload.put("server_id", serverId);
                    payload.put("platform_type", platformType);
                    payload.put("giftbag_id", giftbagId);
                    payload.put("package_name", Constant.packageName);

                    JSONObject extra_data = new JSONObject();
                    try {
                        // Uses the channel id and purchase extra as they are currently stored in
                        // Constant.
                        extra_data.put("sdk_id", String.valueOf(Constant.channelID));
                        if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
                            extra_data.put("extra", Constant.purchaseExtra);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    payload.put("extra_data", extra_data.toString());

                    String res = makeRequest(Constant.platformURL, payload, "initial_platform_unique_order");
                    XinydUtils.logE("initial_platform_unique_order res: " + res);

                    if (listener != null) {
                        listener.onSuccess(res);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailed(getWords("getpaymentFailed"));
                    }
                }
            }
        }).start();

    }

    public static void doNewGooglePurchase(String serverId, String giftbagId) {
        // Two steps: create a unique platform order, then start the regular Google purchase with
        // its pay_amount and pay_method_data. onSuccess runs on initialUniqueOrder's worker
        // thread, and buyGoogleGood then starts another thread.
        initialUniqueOrder("google", serverId, giftbagId, new OnInitialUniqueOrderListener() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("error_code", -1) == 0) {

                        String pay_method_data = json.optString("pay_method_data", "");
                        XinydUtils.buyGoogleGood(
                                Constant.activity,
                                false,
                                Constant.channelID,
                                serverId,
                                json.optString("pay_amount", ""),
                                giftbagId,
                                Constant.purchaseExtra,
                                pay_method_data
                        );
                    } else {
                        String msg = json.optString("error_msg", XinydUtils.getWords("getpaymentFailed"));
                        XinydToastUtil.showMessage(Constant.activity, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("getpaymentFailed"));
                }
            }

            @Override
            public void onFailed(String msg) {
                XinydToastUtil.showMessage(Constant.activity, msg);
            }
        });

    }

    /**
     * Bundle 转 HashMap<String, Object>
     * */
    public static Map<String, Object> bundleToHashMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<String, Object>();
        // A null bundle gives null, not an empty map.
        if (bundle == null) {
            map = null;
            return map;
        }
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }

        return map;
    }

}
