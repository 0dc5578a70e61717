/*
 * Sends analytics events to AppsFlyer for login, registration, player creation, reaching level
 * ten, tutorial completion, purchases, invites and caller-named events. initTracking sets up the
 * AppsFlyerLib singleton with the dev key, a conversion listener that only logs, and uninstall
 * tracking. Each event method builds a HashMap of parameters and calls trackEvent with
 * Constant.activity as the context. Most of them also add Constant.channel under PARAM_10. Null or
 * empty inputs are mostly left out of the map rather than rejected. Exceptions inside the event
 * methods are caught and logged, so a failed event does not propagate to the caller.
 */
package com.bravalio.platform.android;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class XinydTracking {

    private final static String TAG = "XinydTracking";

    /**
     * Passed to AppsFlyerLib.init in initTracking as the dev key.
     */
    private final static String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Event names for events that have no AppsFlyer standard type; createPlayerTracking sends
     * XYD_CREATE_PLAYER.
     */
    private class XinydTrackingEvent {
        public static final String XYD_CREATE_PLAYER = "xyd_create_player";

    }

    /**
     * Configures the AppsFlyerLib singleton that all the event methods use, and hands
     * gcm_sender_id on for uninstall tracking. Unlike the event methods, this has no try/catch, so
     * any exception from the SDK reaches the caller.
     */
    public static void initTracking(Context context, String gcm_sender_id) {
        // Every callback only writes a log line through XinydUtils.logE. The conversion and
        // attribution maps are neither read nor kept.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionFailure(String s) {
                XinydUtils.logE("onInstallConversionFailure: "+s);
            }

            // @WorkerThread declares that this callback is expected off the main thread, so any
            // code added here must not touch the UI.
            @WorkerThread
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                XinydUtils.logE("onInstallConversionDataLoaded");
            }

            @Override
            public void onAttributionFailure(String s) {
                XinydUtils.logE("onAttributionFailure: "+s);
            }

            @WorkerThread
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                XinydUtils.logE("onAppOpenAttribution");
            }
        };

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, context);

        AppsFlyerLib.getInstance().enableUninstallTracking(gcm_sender_id);
    }

    /**
     * Sends LOGIN with the user id as PARAM_1, the user type as PARAM_2 and the channel as
     * PARAM_10. With a null user the map stays empty, and the event is still sent but without even
     * the channel.
     */
    public static void loginTracking(XinydUser xinyduser) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            if(xinyduser!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_1,xinyduser.getUserId());
                eventValue.put(AFInAppEventParameterName.PARAM_2,xinyduser.getUserType());
                eventValue.put(AFInAppEventParameterName.PARAM_10,Constant.channel);
            }
            AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.LOGIN,eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "login Tracking exception", 8);
        }
    }

    /**
     * Same parameter layout as loginTracking, sent as COMPLETE_REGISTRATION. A null user also
     * produces an event with no parameters.
     */
    public static void registerTracking(XinydUser xinyduser) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            if(xinyduser!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_1, xinyduser.getUserId());
                eventValue.put(AFInAppEventParameterName.PARAM_2, xinyduser.getUserType());
                eventValue.put(AFInAppEventParameterName.PARAM_10,Constant.channel);
            }
            AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.COMPLETE_REGISTRATION,eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "register Tracking exception", 8);
        }

    }

    /**
     * Sends the custom xyd_create_player event. Each null argument is left out of PARAM_1 to
     * PARAM_4, while the channel is always added. For example, with only uid and server_id set,
     * the map holds PARAM_1, PARAM_2 and PARAM_10.
     */
    public static void createPlayerTracking(String uid, String server_id, String player_id, String player_name) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            if(uid!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_1,uid);
            }
            if(server_id!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_2,server_id);
            }
            if(player_id!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_3,player_id);
            }
            if(player_name!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_4,player_name);
            }
            eventValue.put(AFInAppEventParameterName.PARAM_10,Constant.channel);
            AppsFlyerLib.getInstance().trackEvent(Constant.activity,XinydTrackingEvent.XYD_CREATE_PLAYER,eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "createPlayer Tracking exception", 8);
        }

    }

    /**
     * Sends LEVEL_ACHIEVED with LEVEL fixed at the boxed Integer 10, whatever the arguments are.
     * The other fields follow createPlayerTracking's layout plus vip as PARAM_5, each left out
     * when null.
     */
    public static void playerLevelTenTracking(String uid, String server_id, String player_id, String player_name, String vip) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.LEVEL, 10);
            if(uid!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_1,uid);
            }
            if(server_id!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_2,server_id);
            }
            if(player_id!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_3,player_id);
            }
            if(player_name!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_4,player_name);
            }
            if(vip!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_5,vip);
            }
            eventValue.put(AFInAppEventParameterName.PARAM_10,Constant.channel);
            AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.LEVEL_ACHIEVED,eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "playerLevelTen Tracking exception", 8);
        }
    }

    /**
     * Same fields as playerLevelTenTracking but without LEVEL, sent as TUTORIAL_COMPLETION.
     */
    public static void playerCompleteTutorial(String uid, String server_id, String player_id, String player_name, String vip) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            if(uid!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_1,uid);
            }
            if(server_id!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_2,server_id);
            }
            if(player_id!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_3,player_id);
            }
            if(player_name!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_4,player_name);
            }
            if(vip!=null) {
                eventValue.put(AFInAppEventParameterName.PARAM_5,vip);
            }
            eventValue.put(AFInAppEventParameterName.PARAM_10,Constant.channel);
            AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.TUTORIAL_COMPLETION,eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "playerLevelTen Tracking exception", 8);
        }
    }

    /**
     * revenue is stored as given, even when null or empty. productName, productId and uid are
     * dropped when TextUtils.isEmpty is true for them, meaning null or "". Currency is always USD,
     * so revenue is reported as a USD amount.
     */
    public static void purchaseTracking(String revenue, String productName, String productId, String uid) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
            if(!TextUtils.isEmpty(productName)){
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, productName);
            }
            if(!TextUtils.isEmpty(productId)){
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId);
            }
            eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");

            if(!TextUtils.isEmpty(uid)) {
                eventValue.put(AFInAppEventParameterName.PARAM_1,uid);
            }

            eventValue.put(AFInAppEventParameterName.PARAM_10,Constant.channel);

            AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.PURCHASE,eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "purchase Tracking exception", 8);
        }
    }

    /**
     * Unlike the other builders, uid and friendname are put with no null checks. HashMap accepts
     * null values, so a null argument ends up as a null entry in the map instead of being left
     * out.
     */
    public static void inviteTracking(String uid, String friendname) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put(AFInAppEventParameterName.PARAM_1, uid);
            eventValue.put(AFInAppEventParameterName.PARAM_2, friendname);
            eventValue.put(AFInAppEventParameterName.PARAM_10, Constant.channel);
            AppsFlyerLib.getInstance().trackEvent(Constant.activity, AFInAppEventType.INVITE, eventValue);
        } catch (Exception e) {
            XinydDebug.log(TAG, "invite Tracking exception", 8);
        }
    }

    /**
     * Sends an event with the caller's own map; a null or empty eventName sends nothing and logs
     * nothing. The channel is written into extras itself, so the caller's map is changed and must
     * be mutable. An unmodifiable map, or a null extras, throws inside the try, and then only the
     * three log lines result.
     */
    public static void tracking(String eventName, Map<String, Object> extras) {
        if((eventName!=null&&!"".equals(eventName))) {
            XinydUtils.logE("af tracking eventName: "+eventName);
            try {
                extras.put(AFInAppEventParameterName.PARAM_10, Constant.channel);
                AppsFlyerLib.getInstance().trackEvent(Constant.activity, eventName, extras);
                XinydUtils.logE(eventName+" tracking end");
            } catch (Exception e) {
                XinydDebug.log(TAG, "user define Tracking exception", 8);
                XinydDebug.log(TAG, "eventName:"+(eventName==null?"":eventName), 8);
                XinydDebug.log(TAG, "extras:"+(extras==null?"":extras), 8);
            }
        }
    }

    /**
     * If the JSON has no non-empty "revenue", each value is sent under af_param_1, af_param_2 and
     * so on in key-iteration order, and the keys themselves are dropped. For example,
     * {"lv":"5","srv":"3"} iterated as lv then srv becomes af_param_1=5 and af_param_2=3. If a
     * revenue is present, a PURCHASE event is sent with only revenue, USD and channel, ignoring
     * eventName and every other field.
     */
    public static void tracking(String eventName, String extrasContent) {
        try {
            Map<String, Object> eventValue = new HashMap<>();
            // Malformed or null extrasContent throws here. The outer catch only prints the stack
            // trace, so no event is sent.
            JSONObject jsonObject = new JSONObject(extrasContent);
            if(TextUtils.isEmpty(jsonObject.optString("revenue",""))){
                int i = 1;
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    // getString turns numbers and booleans into their text form, so every
                    // parameter value sent is a String.
                    String value = jsonObject.getString(key);
                    eventValue.put("af_param_"+i, value);
                    i++;
                }
                // Here the channel is added only when it is non-empty, whereas the revenue branch
                // below adds it unconditionally.
                if(!TextUtils.isEmpty(Constant.channel)) {
                    eventValue.put(AFInAppEventParameterName.PARAM_10, Constant.channel);
                }
                // Short event aliases map to the standard AppsFlyer event types
                switch (eventName){
                    // A null eventName makes the string switch throw NullPointerException, which
                    // the outer catch swallows, so nothing is sent.
                    case "af_level":
                        AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.LEVEL_ACHIEVED,eventValue);
                        break;
                    case "af_login":
                        AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.LOGIN,eventValue);
                        break;
                    case "af_tutorial":
                        AppsFlyerLib.getInstance().trackEvent(Constant.activity, AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
                        break;
                    case "af_invite":
                        AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.INVITE,eventValue);
                        break;
                    case "af_regist":
                        AppsFlyerLib.getInstance().trackEvent(Constant.activity,AFInAppEventType.COMPLETE_REGISTRATION,eventValue);
                        break;

                    // Any other name is passed to trackEvent unchanged, with the same af_param_N
                    // map.
                    default:
                        XinydUtils.logE("af tracking ----> "+eventName);
                        AppsFlyerLib.getInstance().trackEvent(Constant.activity,eventName,eventValue);
                        break;
                }
            }else {
                // optString returns the revenue as text, so the amount is sent as a String and not
                // as a number.
                eventValue.put(AFInAppEventParameterName.REVENUE,jsonObject.optString("revenue",""));
                eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
                eventValue.put(AFInAppEventParameterName.PARAM_10, Constant.channel);
                AppsFlyerLib.getInstance().trackEvent(Constant.activity, AFInAppEventType.PURCHASE, eventValue);

            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
