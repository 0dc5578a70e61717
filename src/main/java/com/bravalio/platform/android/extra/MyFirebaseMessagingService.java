package com.bravalio.platform.android.extra;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        /**
         * 需要发送通知格式如下：
         * {"data":{"default":"default data","html":"test","msgcnt":"3","sound":"1"},"from":"YOUR_SENDER_ID","collapse_key":"do_not_collapse"}
         */
        Map map = remoteMessage.getData();

        // The data map is passed through unchanged. Its "html" or "default" entry must hold JSON
        // for a notification to appear.
        XinydExtra.pushNotification(this,map);
    }

    /**
     * There are two scenarios when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     * Under #2, there are three scenarios when the existing token is changed:
     * A) App is restored to a new device
     * B) User uninstalls/reinstalls the app
     * C) User clears app data
     */
    @Override
    public void onNewToken(String token) {
        try {
            Log.e("xydSDKExtra","FCM New Token: " + token);

            if (!TextUtils.isEmpty(token)) {
                Map<String, String> parameterMap = new HashMap<>();
                parameterMap.put("reg_id", token);
                parameterMap.put("os_type", "android");
                parameterMap.put("package_name",Constant.packageName);
                parameterMap.put("subtype", "fcm");

                int error_code = -1;
                int tried_count = 0;
                // retry only while the response carries no error code
                do {
                    String res = XinydUtils.makeRequest(Constant.platformURL, parameterMap, 65290);
                    // A non-JSON or null response throws here and ends all retries through the
                    // outer catch.
                    JSONObject rJsonObject = new JSONObject(res);
                    error_code = rJsonObject.optInt("error_code", -1);
                    tried_count++;
                }while (error_code != 0 && error_code == -1 && tried_count < 3 );
            }
        } catch (Exception e) {
            Log.e("xydSDKExtra", "Exception occured:"+(e==null?"null":e.getMessage()));
            e.printStackTrace();
        }
    }
}
