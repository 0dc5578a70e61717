/*
 * Holds the signed-in account in memory: an id, the current login type, a session, and per-type
 * third-party entries keyed by the XinydUserType constants, plus a set of linked types that is
 * used for counting. Callers fill it through the add, set and update methods. getEmail then reads
 * the entry that matches the current user_type, loads it through UserDBManager on first access and
 * caches it. For normal accounts it falls back to the session's URL-decoded user name. clearAll
 * resets every field and empties the shared session object in place, and show dumps the whole
 * state to the debug log.
 */
package com.bravalio.platform.android.model;

import android.util.SparseArray;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * 用户实体
 *
 */
public class XinydUser {
    /**
     * Used as the log tag for every XinydDebug call in this file, including the one in the inner
     * UserSession constructor.
     */
    private static final String TAG = "XinydUser";

    /**
     * These are the values setVisiable takes; a new user starts as VISABLE through the isVisiable
     * initializer.
     */
    public static final int INVISABLE = 0;
    public static final int VISABLE = 1;

    // 系统自身 ID
    private String user_id = "";
    // USER 类型 (第三方 || 注册)
    private int user_type = 0;

    // 用户是否可见
    private int isVisiable =  VISABLE;
    // 用户类型信息
    private Set<Integer> user_types = new HashSet<Integer> ();

    // 用户 session
    private UserSession user_session = new UserSession();
    // 最終ログイン時間
    private Long last_login_time;
    // 第三方用户表 (类型 -> 用户)
    private SparseArray<XinydTpUser> tp_user_map = new SparseArray<XinydTpUser>();

    /**
     * ユーザID
     * @param userId
     */
    public void setUserId(String userId){
        this.user_id = userId;
    }

    public String getUserId(){
        return this.user_id;
    }


    /**
     * ユーザーのタイプ設定
     * @param userType XinydUserType の値
     */
    public void setUserType(int userType){
        this.user_type = userType;
    }

    public int getUserType(){
        return this.user_type;
    }

    /**
     * 第三方ユーザー情報を追加する (既にある場合は何もしない)
     * @param tpUserType 第三方 类型
     * @param tpUserId   第三方 ID
     * @param tpData     第三方提供のデータ
     */
    public void addTpUser(int tpUserType, String tpUserId, String tpData){
        // SparseArray.get with a null default returns null both when the key is absent and when
        // null was stored, so a type mapped to null can still be filled later by this method.
        if(tp_user_map.get(tpUserType, null) == null){
            XinydTpUser tp_user = new XinydTpUser(tpUserId, tpData);
            tp_user_map.put(tpUserType, tp_user);
            // Anonymous entries go into the map but never into user_types, so getTpAccountSize and
            // getTpAccount do not count them; setEmail is the only path here that adds
            // TYPE_ANONYMOUS to the set.
            if(tpUserType != XinydUserType.TYPE_ANONYMOUS){
                user_types.add(tpUserType);
            }
        }
    }

    /**
     * 第三方ユーザー情報を追加する (既にある場合は何もしない)
     * @param tpUserType 第三方 类型
     * @param tpUser 第三方ユーザー
     */
    public void addTpUser(int tpUserType, XinydTpUser tpUser){
        // Follows the same rule as the id/data overload but stores the given object itself; a null
        // tpUser is stored as it is and, unless anonymous, its type is still added to user_types,
        // which show later reports as a missing entity.
        if(tp_user_map.get(tpUserType, null) == null){
            tp_user_map.put(tpUserType, tpUser);
            if(tpUserType != XinydUserType.TYPE_ANONYMOUS){
                user_types.add(tpUserType);
            }
        }
    }

    /**
     * 第三方ユーザー情報を上書きする
     * @param tpUserType 第三方 类型
     * @param tpUserId   第三方 ID
     * @param tpData     第三方提供のデータ
     */
    public void updateTpUser(int tpUserType, String tpUserId, String tpData){
        // Replaces any existing entry unconditionally and leaves user_types untouched, so a type
        // first created here sits in the map but is not counted by getTpAccountSize.
        XinydTpUser tp_user = new XinydTpUser(tpUserId, tpData);
        tp_user_map.put(tpUserType, tp_user);
    }

    /**
     * 最終ログイン時間を設定する
     * @param time 最終ログイン時間
     */
    public void setLastLoginTime(Long time){
        this.last_login_time = time;
    }

    /**
     * 最終ログイン時間
     * @return
     */
    public Long getLastLoginTime(){
        return this.last_login_time;
    }


    /**
     * パスワードを通常ユーザーのデータとして保存する
     * @param pwd
     */
    public void setPassword(String pwd){
        // The argument is stored exactly as passed in; this method applies no transformation to
        // it.
        String md5_pwd = pwd;
        XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_NORMAL, null);
        // Without a normal entry, one is created with an empty id, which getEmail treats as absent
        // and replaces with the session user name.
        if(tp_user == null){
            tp_user_map.put(XinydUserType.TYPE_NORMAL, new XinydTpUser("", md5_pwd));
            user_types.add(XinydUserType.TYPE_NORMAL);
        }else{
            tp_user.setTpData(md5_pwd);
        }
    }

    /**
     * 通常ユーザーのパスワード (無い場合は空文字)
     * @return
     */
    public String getPassword(){
        XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_NORMAL, null);
        return tp_user == null ? "" : tp_user.getTpData();
    }

    /**
     * Facebook ユーザー ID (無い場合は空文字)
     * @return
     */
    public String getFacebookUserId() {
        XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_FACEBOOK, null);
        return tp_user != null ? tp_user.getTpUserId() : "" ;
    }

    /**
     * ユーザ セッション
     * @return
     */
    public UserSession getSession(){
        return this.user_session;
    }

    /**
     * 通常・匿名ユーザーのメールアドレスを設定する
     * @param email
     */
    public void setEmail(String email){
        // Only normal and anonymous users store the email; for any other user_type the call does
        // nothing, e.g. a TYPE_FACEBOOK user ignores it.
        if(user_type == XinydUserType.TYPE_NORMAL){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_NORMAL, null);
            if(tp_user == null){
                tp_user_map.put(XinydUserType.TYPE_NORMAL, new XinydTpUser(email, ""));
                user_types.add(XinydUserType.TYPE_NORMAL);
            }else{
                tp_user.setTpId(email);
            }

        }else if(user_type == XinydUserType.TYPE_ANONYMOUS){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_ANONYMOUS, null);
            if(tp_user == null){
                tp_user_map.put(XinydUserType.TYPE_ANONYMOUS, new XinydTpUser(email, ""));
                user_types.add(XinydUserType.TYPE_ANONYMOUS);
            }else{
                tp_user.setTpId(email);
            }
        }
    }

    /**
     * 現在のユーザータイプに応じた表示名 (メールアドレス / 第三方の名前)
     * 未ロードの第三方情報は DB から読み込む
     * @return
     */
    public String getEmail(){
        // Every branch follows one pattern: read the entry for the current user_type, else query
        // the database once and cache the result through addTpUser, then return the field holding
        // the display value. Types without a branch (Line, Twitter, VK, Amazon) and failed lookups
        // end at the final return "".
        if(user_type == XinydUserType.TYPE_NORMAL){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_NORMAL, null);
            if(tp_user == null){
                // The database result may be null; addTpUser still records it, so the next call
                // queries the database again because get returns null for a stored null.
                tp_user = UserDBManager.selectTpUser(Constant.activity, user_id, String.valueOf(XinydUserType.TYPE_NORMAL), this);
                addTpUser(XinydUserType.TYPE_NORMAL, tp_user);
            }
            if(tp_user != null){
                String uname = tp_user.getTpUserId();
                if( uname == null || "".equals(uname)){
                    if(user_session != null){
                        uname = user_session.SESSION_UNAME;
                        try {
                            uname = URLDecoder.decode(uname,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // This fallback only restores the encoded at sign, so any other
                            // percent escapes stay as they are.
                            uname = uname.replaceAll("%40","@");
                            e.printStackTrace();
                        }
                    }
                }
                return uname;
            }else{
                // With no normal entry even after the database lookup, the session name is decoded
                // and returned in the same way.
                if(user_session != null){
                    String uname = user_session.SESSION_UNAME;
                    try {
                        uname = URLDecoder.decode(uname,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        uname = uname.replaceAll("%40","@");
                    }
                    return uname;
                }
            }
        }else if(user_type == XinydUserType.TYPE_GOOGLE){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_GOOGLE, null);
            if(tp_user == null){
                tp_user = UserDBManager.selectTpUser(Constant.activity,user_id, String.valueOf(XinydUserType.TYPE_GOOGLE), this);
                addTpUser(XinydUserType.TYPE_GOOGLE, tp_user);
            }
            if(tp_user != null){
                try {
                    // Third-party data holds a JSON object whose "name" member is the display
                    // value; a non-JSON string or a missing "name" throws, gets logged, and the
                    // method ends with "".
                    JSONObject tp_user_data = new JSONObject(tp_user.getTpData());
                    return tp_user_data.getString("name");
                } catch (Exception e) {
                    XinydDebug.log(TAG, "第三方数据 json 解析出错", 1);
                }
            }
        }else if(user_type == XinydUserType.TYPE_FACEBOOK){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_FACEBOOK, null);
            if(tp_user == null){
                tp_user = UserDBManager.selectTpUser(Constant.activity,user_id, String.valueOf(XinydUserType.TYPE_FACEBOOK), this);
                addTpUser(XinydUserType.TYPE_FACEBOOK, tp_user);
            }
            if(tp_user != null){
                try {
                    JSONObject tp_user_data = new JSONObject(tp_user.getTpData());
                    return tp_user_data.getString("name");
                } catch (Exception e) {
                    XinydDebug.log(TAG, "第三方数据 json 解析出错", 1);
                }
            }
        }else if(user_type == XinydUserType.TYPE_ANONYMOUS){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_ANONYMOUS, null);
            if(tp_user == null){
                tp_user = UserDBManager.selectTpUser(Constant.activity,user_id, String.valueOf(XinydUserType.TYPE_ANONYMOUS), this);
                addTpUser(XinydUserType.TYPE_ANONYMOUS, tp_user);
            }
            if(tp_user != null){
                // Returns the id, which setEmail fills with the email for anonymous users.
                return tp_user.getTpUserId();
            }
        }else if(user_type == XinydUserType.TYPE_WEIBO){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_WEIBO, null);
            if(tp_user == null){
                tp_user = UserDBManager.selectTpUser(Constant.activity, user_id, String.valueOf(XinydUserType.TYPE_WEIBO), this);
                addTpUser(XinydUserType.TYPE_WEIBO, tp_user);
            }
            if(tp_user != null){
                try {
                    JSONObject tp_user_data = new JSONObject(tp_user.getTpData());
                    return tp_user_data.getString("name");
                } catch (Exception e) {
                    XinydDebug.log(TAG, "第三方数据 json 解析出错", 1);
                }
            }
        }else if(user_type == XinydUserType.TYPE_WEIXIN){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_WEIXIN, null);
            if(tp_user == null){
                tp_user = UserDBManager.selectTpUser(Constant.activity, user_id, String.valueOf(XinydUserType.TYPE_WEIXIN), this);
                addTpUser(XinydUserType.TYPE_WEIXIN, tp_user);
            }
            if(tp_user != null){
                try {
                    JSONObject tp_user_data = new JSONObject(tp_user.getTpData());
                    return tp_user_data.getString("name");
                } catch (Exception e) {
                    XinydDebug.log(TAG, "第三方数据 json 解析出错", 1);
                }
            }
        }else if(user_type == XinydUserType.TYPE_MOBILE){
            XinydTpUser tp_user = tp_user_map.get(XinydUserType.TYPE_MOBILE, null);
            if(tp_user == null){
                tp_user = UserDBManager.selectTpUser(Constant.activity, user_id, String.valueOf(XinydUserType.TYPE_MOBILE), this);
                addTpUser(XinydUserType.TYPE_MOBILE, tp_user);
            }
            if(tp_user != null){
                // Mobile accounts keep their display value in the data field, not in the id.
                return tp_user.getTpData();
            }
        }

        return "";
    }

    /**
     * ユーザー情報をクリアする
     */
    public void clearAll(){
        // A type of 0 equals TYPE_ANONYMOUS, so after clearing, getEmail takes the anonymous
        // branch and looks up that entry in the database.
        this.user_id = "";
        this.user_type = 0;
        // The session is emptied in place rather than replaced, so a reference obtained earlier
        // from getSession sees the cleared values too.
        this.user_session.clearSession();
        this.tp_user_map.clear();
        this.user_types.clear();
        this.last_login_time = null;
    }

    /**
     * 第三方ユーザ情報を取得する
     * @param tpUserType
     * @return
     */
    public XinydTpUser getTpUser(int tpUserType){
        return tp_user_map.get(tpUserType, null);
    }

    /**
     * ユーザ Session
     * @param session
     */
    public void setSession(UserSession session) {
        // The argument must be non-null: its UID is logged before the assignment, so null throws
        // and the previous session stays in place.
        XinydUtils.logE("setSession --------> UID:"+session.getUID());
        this.user_session = session;
    }

    /**
     * 現在のユーザ情報の簡単な文字列
     * @return
     */
    public String toString(){
        // Counts map entries, which can differ from getTpAccountSize: anonymous entries from
        // addTpUser and entries made only by updateTpUser are in the map but not in user_types.
        StringBuilder sb = new StringBuilder();
        sb.append("UserInfo:[")
                .append("uid:").append(this.user_id)
                .append(",user_type:").append(this.user_type).append(",")
                .append("tp_account_num:").append(tp_user_map.size())
                .append("]");
        return sb.toString();
    }

    /**
     * アカウントの表示ステータスを設定する
     * @param value 1：可見  0：不可見
     */
    public void setVisiable(int value){
        this.isVisiable = value;
    }

    /**
     * アカウントの表示ステータスを取得する
     * @return
     */
    public int getVisiable(){
        return this.isVisiable;
    }

    /**
     * 第三方アカウントの数を取得
     * @return count of TP account
     */
    public int getTpAccountSize(){
        // Counts user_types, not the map, so anonymous and update-only entries are excluded.
        return user_types.size();
    }

    /**
     * 第三方アカウントの類型一覧
     * @return
     */
    public Set<Integer> getTpAccount(){
        // Returns the live set rather than a copy, so changes made by the caller change this
        // user's state.
        return user_types;
    }

    public void setUniqueFlg(){

    }


    /**
     * 現在のユーザー情報をログに出力する
     */
    public void show(){

        // Logs nothing when the debug mode is 1; any other mode prints the full dump.
        if(XinydDebug.getDebugMode() == 1){
            return;
        }
        try {
            XinydDebug.log(TAG, "___start___debug:___CURRENT USER INFO____", 7);
            XinydDebug.log(TAG, "user type:  " + user_type, 7);
            XinydDebug.log(TAG, "user id:  " + user_id, 7);
            XinydDebug.log(TAG, "user tp size:  " + getTpAccountSize(), 7);
            XinydDebug.log(TAG, "user last login:  " + last_login_time, 7);
            XinydDebug.log(TAG, "user session:  " + user_session.toString(), 7);

            // Walks user_types and looks each key up in the map; a type can be in the set with a
            // null entry (e.g. a failed database lookup cached by getEmail), hence the null check.
            if (getTpAccountSize() > 0) {
                XinydDebug.log(TAG, "user have tp account", 7);
                Iterator<Integer> i = getTpAccount().iterator();
                while (i.hasNext()) {
                    Integer key = i.next();
                    XinydDebug.log(TAG, "tp user type:  " + key, 7);
                    XinydTpUser tpUser = getTpUser(key);
                    if (tpUser == null) {
                        XinydDebug.log(TAG, "tp user entity not exists!!", 7);
                    } else {
                        XinydDebug.log(TAG, "tp user id:  " + tpUser.getTpUserId(), 7);
                        XinydDebug.log(TAG, "tp user data:  " + tpUser.getTpData(), 7);
                    }
                }
            }
            XinydDebug.log(TAG, "___end___debug:___CURRENT USER INFO____", 7);
        }catch (Exception e){
            XinydDebug.log(TAG, "a exception occur when show user", 1);
        }
    }

    /**
     * ユーザー Session
     */
    public class UserSession{

        // SID session ID
        private String SESSION_SID = "";
        // UID ユーザーID
        private String SESSION_UID = "";
        // UNAME ユーザー名
        private String SESSION_UNAME = "";
        // TOKEN
        private String SESSION_TOKEN = "";

        public UserSession(){}

        /**
         * 将 Session json string 复原成结构体
         * @param json
         */
        public UserSession(String json){
            // A null or empty string leaves all four fields at "". A malformed string fails in the
            // JSONObject constructor before any setter runs, so the fields also stay "".
            if(json != null && !"".equals(json)){
                try{
                    XinydDebug.log(TAG,"create session from json string",1);
                    JSONObject session = new JSONObject(json);
                    // optString returns the given default for absent keys, so partial JSON fills
                    // only the keys it contains.
                    setSID(session.optString("SID",""));
                    setUID(session.optString("UID",""));
                    setUNAME(session.optString("UNAME",""));
                    setTOKEN(session.optString("TOKEN",""));
                }catch (Exception e){
                    XinydDebug.log(TAG,"create session from db failed",1);
                    e.printStackTrace();
                }
            }
        }


        public void setSID(String sid){
            this.SESSION_SID = sid;
        }

        public void setUID(String uid){
            this.SESSION_UID = uid;
        }

        public void setUNAME(String name){
            this.SESSION_UNAME = name;
        }

        public void setTOKEN(String token){
            this.SESSION_TOKEN = token;
        }

        public String getSID(){
            return this.SESSION_SID;
        }

        public String getUID(){
            return this.SESSION_UID;
        }

        public String getUNAME(){
            return this.SESSION_UNAME;
        }

        public String getToken(){
            return this.SESSION_TOKEN;
        }

        /**
         * sessionClear
         */
        public void clearSession(){
            this.SESSION_SID = "";
            this.SESSION_UID = "";
            this.SESSION_UNAME = "";
            this.SESSION_TOKEN = "";
        }

        /**
         * Writes the same four keys, SID, UID, UNAME and TOKEN, that the String constructor reads.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{")
                    .append("\"SID\":").append("\"").append(this.SESSION_SID).append("\",")
                    .append("\"UID\":").append("\"").append(this.SESSION_UID).append("\",")
                    .append("\"UNAME\":").append("\"").append(this.SESSION_UNAME).append("\",")
                    .append("\"TOKEN\":").append("\"").append(this.SESSION_TOKEN).append("\"")
                    .append("}");
            return  sb.toString();
        }
    }

    /**
     * Third-party user information
     */
    public class XinydTpUser{

        // Third-party user ID
        private String tp_user_id = "";
        // Third-party data
        private String tp_data = "";

        public XinydTpUser(){

        }

        /**
         * Values are kept as given; getEmail checks the id for null before using the session
         * fallback.
         */
        public XinydTpUser(String user_id, String user_data){
            this.tp_user_id = user_id;
            this.tp_data = user_data;
        }

        /**
         * Sets id and data
         * @param tpUserId
         * @param tpData
         */
        public void setTpUser(String tpUserId, String tpData){
            this.tp_user_id = tpUserId;
            this.tp_data = tpData;
        }

        /**
         * Sets id
         * @param tpUserId
         */
        public void setTpId(String tpUserId){
            this.tp_user_id = tpUserId;
        }

        /**
         * Sets data
         * @param tpData
         */
        public void setTpData(String tpData){
            this.tp_data = tpData;
        }

        public String getTpUserId(){
            return this.tp_user_id;
        }

        public String getTpData(){
            return this.tp_data;
        }

        public String toString(){
            StringBuilder buf = new StringBuilder();
            buf.append("{")
                    .append("\"TpUser\":{")
                    .append("\"tp_user_id\":").append("\"").append(this.tp_user_id).append("\",")
                    .append("\"tp_user_data\":").append("\"").append(this.tp_data).append("\"}");
            return buf.toString();
        }
    }

    /**
     * User type
     */
    public class XinydUserType{

        // Anonymous user
        public static final int TYPE_ANONYMOUS = 0;
        // Facebook
        public static final int TYPE_FACEBOOK = 1;
        // Google
        public static final int TYPE_GOOGLE = 2;
        // Email 注册
        public static final int TYPE_NORMAL = 3;
        // Weibo
        public static final int TYPE_WEIBO = 4;

        // WeChat
        public static final int TYPE_WEIXIN = 5;

        // Line
        public static final int TYPE_LINE = 6;
        // Twitter
        public static final int TYPE_TWITTER = 7;
        // vk
        public static final int TYPE_VK = 8;
        // Amazon
        public static final int TYPE_AMAZON = 9;

        /**
         * Values 6 to 9 have no branch in getEmail, so users of those types get an empty string
         * from it, while this type has its own branch.
         */
        public static final int TYPE_MOBILE = 10;
    }
}
