/*
 * Holds per-channel SDK settings in string and boolean maps filled from a server JSON object.
 * initParams must run first because it creates both maps, and the getters and putters dereference
 * them. It records the mode and currency name and defaults isLandscape to true. It then copies
 * only the keys the given mode needs. The login listener is stored alongside, independent of the
 * maps.
 */
package com.bravalio.platform.android.model;

import android.util.Log;

import com.bravalio.platform.android.Xinyd;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * China-Channel SDK的参数类，为各渠道SDK的特殊参数存储服务
 */
public class CNChannelParams {
    public static final String TAG = "CNChannelParams";
    private Xinyd.XydLoginListener loginListener = null;
    private HashMap<String, String> strings = null;
    private HashMap<String, Boolean> booleans = null;
    public CNChannelParams() {

    }

    /**
     * 根据不同的模式，传入不同的参数，初始化结构体。
     * json是服务端信息
     * mode是需要初始化的SDK类型
     * @param json
     * @param mode
     */
    public void initParams(JSONObject json, String mode) {
        // Each call builds fresh maps, so values added earlier through putString or putBoolean are
        // discarded when it runs again.
        strings = new HashMap<String, String>();
        booleans = new HashMap<String, Boolean>();
        booleans.put("isLandscape", true); // 默认取支持横屏设置
        strings.put("sdk_type", mode);
        // optString gives an empty string, never null, when the key is absent. The same holds for
        // each channel key below.
        strings.put("currencyName", json.optString("currency_name"));
        // Switching on a String throws NullPointerException when mode is null. A mode that is not
        // listed keeps only sdk_type, currencyName and isLandscape.
        switch (mode) {
            case "hw":{
                strings.put("cpId", json.optString("cp_id"));
                strings.put("appId", json.optString("app_id"));
                strings.put("payPubKey", json.optString("pay_public_key"));
                break;
            }
            case "xiaomi":{
                strings.put("appId", json.optString("app_id"));
                strings.put("appKey", json.optString("app_key"));
                break;
            }
            case "amigo":{
                strings.put("apiKey", json.optString("api_key"));
                break;
            }
            case "uc":{
                strings.put("gameId", json.optString("game_id"));
                break;
            }
            // qihoo and vivo take nothing beyond the common entries, but unlike an unknown mode
            // they log no error.
            case "qihoo":{
                break;
            }
            case "vivo":{
                break;
            }
            case "tencent":{
                strings.put("paymentID", json.optString("payment_id"));
                break;
            }
            case "oppo":{
                strings.put("appSecret", json.optString("app_secret"));
                break;
            }
            default:{
                Log.e(TAG, "no such CNChannel mode as " + mode);
            }
        }
    }

    public String getString(String key) {
        return this.strings.get(key);
    }

    public void putString(String key, String value) {
        this.strings.put(key, value);
    }

    /**
     * Unboxes the stored Boolean, so a key that was never put throws NullPointerException.
     * isLandscape is always present after initParams.
     */
    public boolean getBoolean(String key) {
        return this.booleans.get(key);
    }

    public void putBoolean(String key, boolean value) {
        this.booleans.put(key, value);
    }

    public void setLoginListener(Xinyd.XydLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public Xinyd.XydLoginListener getLoginListener() {
        return this.loginListener;
    }

}
