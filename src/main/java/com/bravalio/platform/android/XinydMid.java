/*
 * Maps request names to the numeric message ids sent to the XinydSDK server, keeping one id table
 * per protocol version. When the class loads, the static initializer fills two HashMaps from name
 * to id and stores them in sdk_mids under the XydMidVersion keys. The name constants are the map
 * keys. mid() looks a name up in the V_150730_E table and returns 0 when the name is null or has
 * no entry. Nothing in the class changes the tables after the initializer runs.
 */
package com.bravalio.platform.android;

import android.util.SparseArray;

import com.bravalio.platform.android.utility.XinydDebug;

import java.util.HashMap;

/**
 * Xinyd Message Interface Defined, for sending message to XinydSDK server, to different types of protocal.
 */
public final class XinydMid {

    /**
     * Tag passed to XinydDebug.log when mid() fails to find a name.
     */
    private static final String TAG = "XinydMid";

    /**
     * Id tables keyed by the XydMidVersion ints; each value maps one of the name strings below to
     * its numeric id. Only the static block writes to it, and mid() reads it.
     */
    private static SparseArray<HashMap<String, Integer>> sdk_mids = new SparseArray<HashMap<String, Integer>>();

    /**
     * The string values are what the HashMaps are keyed by, so mid() must be given exactly one of
     * these strings. Changing a constant's text changes only the key, not the id it maps to.
     */
    public static final String PLATFORM_USER_LOGIN = "platform_user_login";
    public static final String REGISTER_PLATFORM = "register_platform";
    public static final String TP_USER_LOGIN = "tp_user_login";
    public static final String ANONY_LOGIN = "anony_login";
    public static final String ANONY_UPDATE = "anony_update";
    public static final String TP_ANONY_UPDATE = "tp_anony_update";
    public static final String GET_CREATE_PLAYER = "get_create_player";
    public static final String UPDATE_PLAYED_SERVER = "update_played_server";
    public static final String RECORD_REG_ID = "record_reg_id";
    public static final String GET_PAYMENT_INFO = "get_payment_info";
    public static final String GET_PAYMENT_METHOD_LIST = "get_payment_method_list";
    public static final String GET_PRODUCT_PRICE_INFO = "get_product_price_info";
    public static final String CREATE_ORDER = "create_order";
    public static final String COMPLETE_GOOGLE_ORDER = "complete_google_order";
    public static final String COMPLETE_IOS_ORDER = "complete_ios_order";
    public static final String COMPLETE_OFFER_SERVICE = "complete_offer_service";
    public static final String CHECK_ORDER_STATUS = "check_order_status";
    public static final String TP_USER_BIND = "tp_user_bind";
    public static final String GET_USER_TP_INFO = "get_user_tp_info";
    public static final String GET_FB_TOKEN = "get_fb_token";
    public static final String UPDATE_THIRD_TOKEN = "update_third_token";
    public static final String GET_UID_BY_TP_USER_ID = "get_uid_by_tp_user_id";
    public static final String SEND_INFORMATION_TO_WEBSITE = "send_information_to_website";
    public static final String REPORT_CONNECT_ERROR = "report_connect_error";
    public static final String GET_GAME_PACKAGE_INFO = "get_game_package_info";
    public static final String GET_LIST_OF_HELP_SYSTEM = "get_list_of_help_system";
    public static final String GET_CONTENT_OF_HELP_SYSTEM = "get_content_of_help_system";
    public static final String ASK_WHAT_KIND_OF_INFORMATION = "ask_what_kind_of_informatiom";
    public static final String SEND_PING_RESULT = "send_ping_result";
    public static final String COMPLETE_AMAZON_ORDER = "complete_amazon_order";
    public static final String COMPLETE_ONESTORE_ORDER = "complete_onestore_order";
    public static final String UNBIND_TP_USER = "unbind_tp_user";
    public static final String GET_PAY_AMOUNT_LIST = "get_pay_amount_list";
    public static final String TENCENT_PAY = "tencent_pay";
    public static final String QUERY_PLAYER_INFOS = "query_player_infos";

    public static final String GET_ITEM_LIST = "get_item_list";
    public static final String GET_SERVER_LIST = "get_server_list";
    public static final String CREATE_ORDER_FOR_WEB = "create_order_for_web";
    public static final String GET_PAYMENT_GOOGLE_ORDER = "get_payment_google_order";
    public static final String GET_CREATE_TEN = "get_create_ten";
    public static final String OPERATE_AFTER_UPGRADE = "operate_after_upgrade";
    public static final String RECORD_PUSH_INFO = "record_push_info";
    public static final String UPDATE_AVATAR = "update_avatar";
    public static final String GET_GIFT_BAGLIST = "get_gift_baglist";
    public static final String NEW_FB_FEED = "new_fb_feed";
    public static final String COMPLETE_FEED = "complete_feed";
    public static final String GET_TP_USER_INFO = "get_tp_user_info";
    public static final String DEAL_APP_REQUESTS = "deal_app_requests";
    public static final String GET_PACKAGE_INFO = "get_package_info";
    public static final String INSERT_IOS_TOKEN = "insert_ios_token";
    public static final String IS_FACEBOOK_FRIENDS = "is_facebook_friends";

    public static final String AUTO_LOGIN = "auto_login";
    public static final String CREATE_SUBSCRIBE_ORDER = "create_subscribe_order";
    public static final String COMPLETE_GOOGLE_SUBSCIBE = "complete_google_subscibe";
    public static final String CHECK_ORDER_STATUS_FOR_WXPAY = "check_order_status_for_wxpay";

    public static final String RECORD_PUSH_DATA = "record_push_data";
    public static final String RECORD_SHARE_DATA = "record_share_data";
    public static final String BATCH_REQUEST = "batch_request";
    public static final String GET_GAME_SERVER_IP_AND_PORT = "get_game_server_ip_and_port";
    public static final String GET_PLAYER_INFO_BY_TP_USER_ID = "get_player_info_by_tp_user_id";

    public static final String GET_RESOURCE = "get_resource";
    public static final String CNCHANNEL_PAY = "cn_channel_pay";
    public static final String GET_HELPER_INFORMATION = "get_helper_information";
    public final static String SEND_QUESTION_TO_OFFICIAL_WEBSITE = "send_question_to_official_website";
    public final static String GET_HELPER_QandA = "get_helper_qanda";

    public final static String CNCHANNEL_LOGIN = "cn_channel_login";

    public final static String IS_ALLOWED_UPDATE = "is_allowed_upload";


    static {
        {
            // Each block declares its own local mid_map, so the two versions get separate HashMap
            // instances and a put into one never affects the other.
            HashMap<String, Integer> mid_map = new HashMap<String, Integer>();

            // Ids in the V_B_150730 table differ from the V_150730_E table for many names. For
            // example, CREATE_ORDER is 65473 here but 65294 there, so the table that is read
            // decides the number a request carries.
            mid_map.put(GET_GAME_PACKAGE_INFO, 65305);
            mid_map.put(SEND_INFORMATION_TO_WEBSITE, 65304);
            mid_map.put(ASK_WHAT_KIND_OF_INFORMATION, 65309);
            mid_map.put(CREATE_ORDER, 65473);
            mid_map.put(ANONY_UPDATE, 65474);
            mid_map.put(REGISTER_PLATFORM, 65475);
            mid_map.put(TP_USER_LOGIN, 65476);
            mid_map.put(PLATFORM_USER_LOGIN, 65477);
            mid_map.put(ANONY_LOGIN, 65478);
            mid_map.put(UPDATE_PLAYED_SERVER, 65479);
            mid_map.put(GET_SERVER_LIST, 65480);
            mid_map.put(GET_ITEM_LIST, 65481);
            mid_map.put(TP_ANONY_UPDATE, 65482);
            mid_map.put(CREATE_ORDER_FOR_WEB, 65483);
            mid_map.put(CHECK_ORDER_STATUS, 65485);
            mid_map.put(COMPLETE_IOS_ORDER, 65486);
            mid_map.put(COMPLETE_GOOGLE_ORDER, 65487);
            mid_map.put(GET_PAYMENT_GOOGLE_ORDER, 65489);
            mid_map.put(GET_PAYMENT_INFO, 65490);
            mid_map.put(GET_CREATE_PLAYER, 65491);
            mid_map.put(GET_CREATE_TEN, 65492);
            mid_map.put(OPERATE_AFTER_UPGRADE, 65493);
            mid_map.put(RECORD_REG_ID, 65494);
            mid_map.put(RECORD_PUSH_INFO, 65495);
            mid_map.put(UPDATE_AVATAR, 65496);
            mid_map.put(COMPLETE_OFFER_SERVICE, 65497);
            mid_map.put(GET_GIFT_BAGLIST, 65498);
            mid_map.put(NEW_FB_FEED, 65499);
            mid_map.put(COMPLETE_FEED, 65500);
            mid_map.put(GET_TP_USER_INFO, 65501);
            mid_map.put(DEAL_APP_REQUESTS, 65502);
            mid_map.put(TP_USER_BIND, 65503);
            mid_map.put(GET_PACKAGE_INFO, 65504);
            mid_map.put(INSERT_IOS_TOKEN, 65505);
            mid_map.put(IS_FACEBOOK_FRIENDS, 65506);
            mid_map.put(GET_USER_TP_INFO, 65507);
            mid_map.put(GET_UID_BY_TP_USER_ID, 65508);
            mid_map.put(GET_FB_TOKEN, 65509);
            mid_map.put(GET_PAYMENT_METHOD_LIST, 65510);
            mid_map.put(GET_PAY_AMOUNT_LIST, 65511);
            mid_map.put(UPDATE_THIRD_TOKEN, 65512);
            mid_map.put(GET_PRODUCT_PRICE_INFO, 65513);

            // Stored under key 0 of sdk_mids.
            sdk_mids.put(XydMidVersion.V_B_150730, mid_map);
        }
        {
            // Table for V_150730_E, the one mid() reads. Every name constant declared above has a
            // non-zero entry here, so mid() returns a real id for any of them.
            HashMap<String, Integer> mid_map = new HashMap<String, Integer>();

            mid_map.put(PLATFORM_USER_LOGIN, 65281);
            mid_map.put(REGISTER_PLATFORM, 65282);
            mid_map.put(TP_USER_LOGIN, 65283);
            mid_map.put(ANONY_LOGIN, 65284);
            mid_map.put(ANONY_UPDATE, 65285);
            mid_map.put(TP_ANONY_UPDATE, 65286);
            mid_map.put(GET_CREATE_PLAYER, 65288);
            mid_map.put(UPDATE_PLAYED_SERVER, 65289);
            mid_map.put(RECORD_REG_ID, 65290);
            mid_map.put(GET_PAYMENT_INFO, 65291);
            mid_map.put(GET_PAYMENT_METHOD_LIST, 65292);
            mid_map.put(GET_PRODUCT_PRICE_INFO, 65293);
            mid_map.put(CREATE_ORDER, 65294);
            mid_map.put(COMPLETE_GOOGLE_ORDER, 65295);
            mid_map.put(COMPLETE_IOS_ORDER, 65296);
            mid_map.put(COMPLETE_OFFER_SERVICE, 65297);
            mid_map.put(CHECK_ORDER_STATUS, 65298);
            mid_map.put(TP_USER_BIND, 65299);
            mid_map.put(GET_USER_TP_INFO, 65300);
            mid_map.put(GET_FB_TOKEN, 65301);
            mid_map.put(UPDATE_THIRD_TOKEN, 65302);
            mid_map.put(GET_UID_BY_TP_USER_ID, 65303);
            mid_map.put(SEND_INFORMATION_TO_WEBSITE, 65304);
            // REPORT_CONNECT_ERROR gets 65304, the same id as SEND_INFORMATION_TO_WEBSITE, so the
            // number alone does not tell these two names apart.
            mid_map.put(REPORT_CONNECT_ERROR, 65304);
            mid_map.put(GET_GAME_PACKAGE_INFO, 65305);
            mid_map.put(GET_RESOURCE, 65306);
            mid_map.put(CNCHANNEL_PAY, 65308);
            mid_map.put(ASK_WHAT_KIND_OF_INFORMATION, 65309);
            mid_map.put(GET_HELPER_INFORMATION, 65310);
            mid_map.put(SEND_QUESTION_TO_OFFICIAL_WEBSITE, 65311);
            mid_map.put(GET_HELPER_QandA, 65312);
            mid_map.put(GET_GAME_SERVER_IP_AND_PORT, 65313);
            mid_map.put(SEND_PING_RESULT, 65314);
            mid_map.put(COMPLETE_AMAZON_ORDER, 65315);
            mid_map.put(COMPLETE_ONESTORE_ORDER, 65316);
            mid_map.put(CNCHANNEL_LOGIN, 65317);
            mid_map.put(IS_ALLOWED_UPDATE, 65319);
            mid_map.put(UNBIND_TP_USER, 65320);
            mid_map.put(TENCENT_PAY, 65321);
            mid_map.put(QUERY_PLAYER_INFOS,65322);
            mid_map.put(AUTO_LOGIN,65323);
            mid_map.put(RECORD_SHARE_DATA,65324);
            mid_map.put(RECORD_PUSH_DATA,65325);
            mid_map.put(GET_PLAYER_INFO_BY_TP_USER_ID,65326);
            mid_map.put(GET_LIST_OF_HELP_SYSTEM,65327);
            mid_map.put(GET_CONTENT_OF_HELP_SYSTEM,65328);
            mid_map.put(BATCH_REQUEST,65329);
            mid_map.put(CHECK_ORDER_STATUS_FOR_WXPAY,65330);
            mid_map.put(CREATE_SUBSCRIBE_ORDER,65331);
            mid_map.put(COMPLETE_GOOGLE_SUBSCIBE, 65333);
            // CREATE_ORDER_FOR_WEB gets 65294, the same id as CREATE_ORDER above, so both names
            // produce the same request number.
            mid_map.put(CREATE_ORDER_FOR_WEB, 65294);


            // The names from here down keep the ids they have in the V_B_150730 table
            // (GET_SERVER_LIST is 65480 in both). The names above were given numbers in the 65281
            // to 65333 range instead.
            mid_map.put(GET_SERVER_LIST, 65480);
            mid_map.put(GET_ITEM_LIST, 65481);
            mid_map.put(GET_PAYMENT_GOOGLE_ORDER, 65489);
            mid_map.put(GET_CREATE_TEN, 65492);
            mid_map.put(OPERATE_AFTER_UPGRADE, 65493);
            mid_map.put(RECORD_PUSH_INFO, 65495);
            mid_map.put(UPDATE_AVATAR, 65496);
            mid_map.put(GET_GIFT_BAGLIST, 65498);
            mid_map.put(NEW_FB_FEED, 65499);
            mid_map.put(COMPLETE_FEED, 65500);
            mid_map.put(GET_TP_USER_INFO, 65501);
            mid_map.put(DEAL_APP_REQUESTS, 65502);
            mid_map.put(GET_PACKAGE_INFO, 65504);
            mid_map.put(INSERT_IOS_TOKEN, 65505);
            mid_map.put(IS_FACEBOOK_FRIENDS, 65506);
            mid_map.put(GET_PAY_AMOUNT_LIST, 65511);

            // Stored under key 1 of sdk_mids; this is the entry mid() looks up.
            sdk_mids.put(XydMidVersion.V_150730_E, mid_map);
        }
    }

    /**
     * Version keys for sdk_mids. As compile-time int constants they can be read from the static
     * block and from mid() without an instance of this inner class.
     */
    private class XydMidVersion {
        public static final int V_B_150730 = 0;
        public static final int V_150730_E = 1;
    }

    /**
     * Returns the id that the V_150730_E table holds for a name, or 0 when there is none. For
     * example, mid("create_order") gives 65294, and mid("no_such_name") logs and returns 0.
     */
    public static int mid(String mid_name) {
        // 0 is the fallback result. No table entry uses 0, so a caller can read 0 as "no id
        // found".
        int mid = 0x0;

        // A null name skips the lookup and returns 0 without logging anything.
        if (mid_name != null) {
            try {
                // For an unknown name HashMap.get returns a null Integer, and unboxing it into the
                // int throws NullPointerException. That exception, not an explicit check, is what
                // sends missing names to the catch block and leaves mid at 0.
                mid = sdk_mids.get(XydMidVersion.V_150730_E).get(mid_name);
            } catch (Exception ex) {
                // The exception is printed and logged, then swallowed, so the method still returns
                // 0 rather than throwing.
                ex.printStackTrace();
                XinydDebug.log(TAG, "no mid get", -1);
            }
        }
        return mid;
    }

}
