/*
 * Holds process-wide SDK configuration and state as public static fields of a final class with no
 * methods. The fields cover request codes for permission and activity results, app IDs and keys
 * for login, payment and sharing services, lookup tables, flags that track startup and purchase
 * progress, and listener objects. Any class reads and writes these fields directly, so every
 * caller in the process shares one copy of each value. Many fields start as an empty string, -1,
 * false or null until code assigns them. The nested ViewIdSetting class holds integer IDs for
 * views that are built in code.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bravalio.platform.android.cn.CNChannel;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.helper.DocumentObject;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.PaymentMethod;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.purchase.GooglePlayPurchaseFragment;
import com.bravalio.platform.android.purchase.WXPurchaseFragment;
import com.bravalio.platform.android.utility.GooglePlayPurchaseHelper;
import com.bravalio.platform.android.utility.OneStorePurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Constant {

    /**
     * The string and the integer are separate constants; only VERSION_INT can be compared
     * numerically, so both need changing together.
     */
    public static final String VERSION = "1.190307.1";
    public static final int VERSION_INT = 8;
    /**
     * Permission request codes run from 0x7000 to 0x7003 (28672 to 28675), and REQUEST_CODE_ALL is
     * 0x7999 (31129). Android hands the code back to the result callback, so each code must differ
     * from the others that the same Activity dispatches on.
     */
    public static final int REQUEST_CODE_READ_PHONE_STATE = 0x7000;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0x7001;
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 0x7002;
    public static final int REQUEST_CODE_GET_ACCOUNTS = 0x7003;
    /**
     * These activity request codes are hex, which hides gaps: 0x205 to 0x20a are 517 to 522, while
     * 0x211 and 0x212 are 529 and 530.
     */
    public static final int REQUEST_CODE_MAFIA_FORUM = 0x209;
    public static final int REQUEST_CODE_ALBUM = 0x205;
    public static final int REQUEST_CODE_CAMERA = 0x206;
    public static final int REQUEST_CODE_ALBUM_MESSAGE = 0x208;
    public static final int REQUEST_CODE_CAMERA_MESSAGE = 0x20a;
    public static final int REQUEST_CODE_ALBUM_FOR_CHAT = 0x207;
    public static final int REQUEST_CODE_LINE_LOGIN = 0x212;
    /**
     * A result code travels through setResult and arrives as resultCode, separate from
     * requestCode. That is why 0x210 (528) can sit among the request codes without clashing with
     * them.
     */
    public static final int RESULT_CODE_MAFIA_FORUM = 0x210;
    public static final int REQUEST_CODE_HELPER = 0x211;
    public static final int REQUEST_CODE_ALL = 0x7999;
    /**
     * These fields are not final, so any code can overwrite them at runtime; the literals here are
     * only their starting values.
     */
    public static String clientID = "";
    public static String clientSecret = "";
    public static String AppsFlyer_Key = "YOUR_APPSFLYER_DEV_KEY";
    public static String base64EncodedPublicKey = "";
    public static String channel = "";
    /**
     * Because this field is static, it keeps whatever Activity was last stored until it is
     * replaced or set back to null.
     */
    public static Activity activity = null;
    public static String channelID = "";
    public static CNChannel CURRENT_CNCHANNEL = null;
    public static String CURRENT_SERVER = "";
    /**
     * This field is created eagerly, so reads get a non-null user object until someone reassigns
     * the field. CURRENT_CNCHANNEL above starts as null and needs a check.
     */
    public static XinydUser CURRENT_USER = new XinydUser();
    public static String deviceID = "";
    public static int gameID = -1;
    public static String ggClientID = "";
    public static String ggClientSecret = "";
    public static String ggRedirectUrl = "";
    public static int showWxWb = -1;
    public static String WbAppId = "";
    public static String WbAppSecret = "";
    public static String WbRedirectUrl = "";
    public static String WxAppId = "";
    public static String WxOrderId = "";
    public static String WxAppSecret = "";
    public static String OneStoreAppId = "";
    public static String OneStoreBase64PublicKey = "";
    public static OneStorePurchase oneStorePurchase = null;
    public static WXPurchaseFragment wxPurchaseFragment = null;
    public static GoogleApiClient googleApiClient = null;
    /**
     * Both lists start as null rather than empty, so callers must check for null before iterating
     * or adding.
     */
    public static ArrayList<Goods> goodsList = null;
    public static ArrayList<Goods> tokenList = null;
    public static String goodsVersion = "";
    /**
     * This is a plain static int starting at 0. The class adds no locking, so updates from several
     * threads are not coordinated here.
     */
    public static int googlePlayPurchaseLockCount = 0;
    /**
     * Button does not override equals, so the set compares by identity. Adding the same button
     * twice stores it once, while two different buttons are both kept.
     */
    public static HashSet<Button> buyButtonSet = new HashSet<>();
    public static String fbAppID = "";
    public static String gameDomain = "";
    public static boolean isNeedFbPurchaseAmountTracking = false;//功能说明：fb统计充值时是否需要统计充值金额
    /**
     * Listener fields like this one start as null. Calling one before it is assigned throws
     * NullPointerException.
     */
    public static Xinyd.FacebookDeferredAppLinkDataFetchedListener facebookDeferredAppLinkDataFetchedListener = null;
    public static boolean is_on = false;
    public static boolean tp_on = false;
    public static boolean noGoogle = false;
    public static boolean first_double_on = false;
    public static String firstChargeId = "";
    /**
     * This field has no initializer, so as a static reference it defaults to null, like
     * paymentAreaList and paymentMethodsList below.
     */
    public static List<Integer> firstChargeIdList;
    public static String firstChargeTip = "";
    public static GooglePlayPurchaseFragment gppf = null;
    public static boolean isInitFinished = false;
    /**
     * The two flags let a caller tell the in-progress state apart from the finished state; both
     * start false.
     */
    public static boolean isGetGamePackageInfoFinished = false;
    public static boolean isGetGamePackageInfoIng = false;
    public static boolean isStartUpFinished = false;
    /**
     * True once startup has finished successfully; read with isStartUpFinished by the threads
     * that wait for startup.
     */
    public static volatile boolean isStartUpSuccessed = false;
    public static boolean isDebugMode = false;
    /**
     * The reference is not final, so code can swap in a whole new list as well as change the
     * contents of this one.
     */
    public static ArrayList<GooglePlayPurchaseHelper> GooglePlayPurchaseHelpers = new ArrayList<>();
    public static boolean googleplayBuyingFlag = false;
    public static String googlePaymentId = "";
    public static String googlePaymentCurrency = "";
    public static boolean isInstalledByAmazon = false;
    public static boolean isOneStore = false;
    public static String lastPickedGoogleAccount = "";
    public static final String deviceIdFileName = "sys.bin";//设备id的存储文件名
    /**
     * Starts as "normal" and is not final, so later code can replace the mode.
     */
    public static String mode = "normal";
    public static String cnChannel_sdkType = "";
    /**
     * Holds Base64 text as a plain, non-final String, so it can be reassigned like the other keys.
     */
    public static String naverBase64PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCDcDt+q0O1C4bGl8pJwfctjnoBOSfSq68Kvb9GrcFAcSH++Bjakvr5KLQ1w1vi51qR/i5gPF4pb4xn76HWPgX0slYyvk6Bzm+1hiyo1SqkLBdEhbviIA9K/Jn4nurM7z8LdvbRvcERp+E3bflc4gTS23uyfJGuZHdUwYyGLnxDDQIDAQAB";
    public static String language = "en_EN";
    public static String resPackageName = "";
    public static String packageName = "";
    /**
     * Both collections default to null because they have no initializer.
     */
    public static List<String> paymentAreaList;
    public static ArrayList<PaymentMethod> paymentMethodsList;
    public static Bitmap platformGameAdPic = null;
    public static String platformGameAdLinkUrl = "";
    /**
     * These fields each hold one current address, while the SparseArrays further down hold URLs
     * keyed by an int.
     */
    public static String platformURL = "";
    public static String backupPlatformURL = "";
    public static String rootPlatformURL = "";
    public static String payURL = "";
    public static int platformID = 0;
    public static PurchaseActivity purchaseActivity = null;
    public static String purchaseExtra = "";
    /**
     * This listener has no initializer, so it defaults to null, the same as the explicit nulls
     * around it.
     */
    public static Xinyd.XydLoginListener mXydLoginListener;
    public static Xinyd.XinydGooglePlayPurchaseListener mXinydGooglePlayPurchaseListener = null;
    public static boolean isFisrtInstall = false;
    public static Xinyd.OnHeadPortraitListener onHeadPortraitListener = null;
    public static int gameCodeOfhead = -1;
    public static AppEventsLogger fbAppEventsLogger = null;
    public static AccessToken fbAccessToken = null;
    public static boolean isFacebookSdkInited = false;
    public static boolean isUpdateFbTokenFailed = false;
    public static boolean isGetUninvitedFriends = true;
    public static boolean isIntoFbLogin = false;
    public static boolean isIntoFbListener = false;
    public static ShareDialog fbShareDialog = null;
    /**
     * This field has no initializer, so it is null until assigned and must be set before Facebook
     * result callbacks use it.
     */
    public static CallbackManager callbackManager;
    public static Xinyd.OnFbShareWithHashTagListener fbShareListener = null;
    /**
     * Unlike most String fields here, this one defaults to null rather than "".
     */
    public static String updateFbTokenMessage;
    public static String helperTargetTiele = "";
    public static int helperTargetId = -1;
    public static DocumentObject targetDocumentObject;

    public static JSONObject help_system_list = null;
    /**
     * This executor is null by default, so submitting work before it is assigned throws
     * NullPointerException.
     */
    public static ExecutorService singleThreadExecutor;
    public static String googleMode = "";
    public static String serverID = "";
    public static String googleID = "";
    public static String googleName = "";
    public static GoogleLoginHelper.GoogleLoginListener onGoogleLoginListener;
    /**
     * Created empty, so callers can append results without a null check.
     */
    public static JSONArray pingResultArray = new JSONArray();
    public static Xinyd.OnRequestPermissionListener onRequestPermissionListener = null;
    public static boolean isRefusedOnce = false;
    public static int refusedCode = -1;
    /**
     * 0x12451 is 74833, one above the decimal 74832 of
     * GOOGLE_PLAY_GAMES_ACHIEVEMENT_ACTIVITY_REQUEST_CODE, so the two codes are adjacent but
     * distinct.
     */
    public final static int GOOGLE_PLAY_GAME_STRT_RESOLUTION_FOR_RESULT_REQUEST_CODE = 0x12451;
    public static Xinyd.OnCloseHelperActivityListener onCloseHelperActivityListener;
    public static Xinyd.OnCloseMafiaForumActivityListener onCloseMafiaForumActivityListener = null;
    public static Xinyd.TpBindListener googleBindListener = null;
    public static final int NAVER_REQUEST_CODE = 0x5b25;
    public static Xinyd.OnGetMessageImageListener onGetMessageImageListener = null;
    public static Xinyd.OnSelectChatImageListener onSelectChatImageListener = null;
    /**
     * The final keyword fixes only the reference. The list contents can still change, and
     * ArrayList adds no synchronization of its own.
     */
    public static final ArrayList<String> messageImageSavePaths = new ArrayList<>();
    public static String AttributeLang = "";
    /**
     * Gives the file name as a relative name only; it names no directory.
     */
    public static String AttributeLangFileName = "attribute_lang.txt";
    public final static int GOOGLE_PLAY_GAMES_ACHIEVEMENT_ACTIVITY_REQUEST_CODE = 74832;
    public static String lineChannelID = "";
    public static String twitterAppKey = "";
    public static String twitterAppSecret = "";
    public static Xinyd.OnTwitterShareListener onTwitterShareListener = null;
    public static String VKChannelID = "";
    public static String MircorEndUrl = "";
    public static Xinyd.OnClosePayViewListener onClosePayViewListener;
    public static boolean isNewPay = false;
    /**
     * This code is written in decimal and is not final; 532 is 0x214, so it does not collide with
     * REQUEST_CODE_LINE_LOGIN at 0x212 (530).
     */
    public static int REQUEST_CODE_INSTAGRAM_SHARE = 532;
    public static Xinyd.InstagramShareListener instagramShareListener = null;
    public static boolean shouldOpenRechargeView = false;//当前是否打开了充值界面

    /**
     * Each outer map holds an inner String-to-String map. words is keyed by String, while banktips
     * and protocolTitles are keyed by Integer. HashMap is not synchronized, so concurrent writers
     * need outside coordination.
     */
    public final static HashMap<String, HashMap<String, String>> words = new HashMap<>();
    public final static HashMap<Integer, HashMap<String, String>> banktips = new HashMap<>();
    public final static HashMap<Integer, HashMap<String, String>> protocolTitles = new HashMap<>();

    /**
     * SparseArray maps int keys without boxing them. get returns null for a key that was never
     * put, so a missing entry shows up as null rather than as "".
     */
    public final static SparseArray<String> platformURLs = new SparseArray<>();
    public final static SparseArray<String> backupPlatformURLs = new SparseArray<>();
    public final static SparseArray<String> rootPlatformURLS = new SparseArray<>();
    public final static SparseArray<String> payURLs = new SparseArray<>();
    public static TextView debugText;

	/**
	 * This inner class is not static, but its fields are compile-time constants, so they are read
	 * as Constant.ViewIdSetting.NAME without any instance. The values are positive ints for setId,
	 * and no two constants in this class share a value.
	 */
	public class ViewIdSetting {
        /*充值界面开始*/
        /**
         * 关闭按钮
         */
        public static final int ID_IMAGEBUTTON_CLOSE = 0x1001;
        /**
         * 头部的TextView的标题
         */
        public static final int ID_TEXTVIEW_PURCHASE_TYPE = 0x1002;
        /**
         * 头部的扭蛋和积分兑换的箭头
         */
        public static final int ID_IMAGEVIEW_ARROW = 0x1003;
        /**
         * 非官方渠道页面的第一个ListView
         */
        public static final int ID_AREA_LISTVIEW = 0x1004;
        /**
         * id为0x1005的为RMB的小区域的ListView
         */
        public static final int ID_PURCHASE_LISTVIEW = 0x1005;

        /**
         * Fragment父布局
         */
        public static final int ID_FRAGMENT_PARENT_LAYOUT = 0x2001;
        /*充值界面结束*/


        /*公告界面开始*/
        /**
         * 头部布局，包含标题和导航
         */
        public static final int FORUM_TITLE_LAYOUT = 0x800;
        /**
         * 底部布局，包含返回按钮
         */
        public static final int FORUM_BOTTOM_LAYOUT =0x801;
        /**
         * 默认为空，添加瀑布流中的内容
         */
        public static final int FORUM_BODY_LAYOUT = 0x802;
        /*公告界面结束*/

        /**
         * 切换账号按钮
         */
        public static final int NAVIGATE_DROP_IMG = 0x12;
        /**
         * 导航的主要布局
         */
        public static final int NAVIGATE_HAVEUSER_LINEARLAYOUT= 0x13;
        /**
         * LOGO图
         */
        public static final int NAVIGATE_LOGOIMAGE= 0x15;
        /**
         * 账户列表
         */
        public static final int NAVIGATE_ACCOUNT_LISTVIEW = 0x14;

        /**
         * 登录悬浮框按钮
         */
        public static final int NAVIGATE_ICON = 0x10;
        /**
         * 登录悬浮框文字
         */
        public static final int NAVIGATE_TEXTVIEW = 0x11;

        /**
         * Facebook悬浮按钮布局
         */
        public static final int FACEBOOK_WINDOW_MIDDLE_RELATIVELAYOUT=0x401;
        /**
         * Facebook悬浮按钮菜单
         */
        public static final int FACEBOOK_WINDOW_IV1=0x402;
        /**
         * Facebook悬浮按钮文字
         */
        public static final int FACEBOOK_WINDOW_TV2=0x403;
        /**
         * Facebook悬浮按钮文字布局
         */
        public static final int FACEBOOK_WINDOW_TV1LINEARLAYOUT=0x404;
        /**
         * 关闭Facebook悬浮框标志
         */
        public static final int FACEBOOK_WINDOW_ISTARTGETICNO=0x405;
        /**
         * 钻石图标
         */
        public static final int FACEBOOK_WINDOW_DIAMOND_IMAGEVIEW2=0x406;

        /**
         * 登录窗口第一个布局
         */
        public static final int LOGIN_WINDOW_LL1= 0x101;
        /**
         * 登录窗口第二个布局
         */
        public static final int LOGIN_WINDOW_LL2= 0x102;
        /**
         * 登录窗口back按钮
         */
        public static final int LOGIN_WINDOW_BACK= 0x103;

        /**
         * 注册窗口第一个布局
         */
        public static final int REGIST_WINDOW_LL1= 0x201;
        /**
         * 注册窗口第二个布局
         */
        public static final int REGIST_WINDOW_LL2= 0x202;
        /**
         * 注册窗口back按钮
         */
        public static final int REGIST_WINDOW_BACK= 0x203;

        /**
         * 点赞主页背景
         */
        public static final int MF_LIKES_BACKGROUND = 0x900;

        /**
         * 点赞主页标题背景
         */
        public static final int MF_LIKES_TITLE_BACKGROUND = 0x901;

        /**
         * 点赞主页任务背景
         */
        public static final int MF_LIKES_TASK_BACKGROUND = 0x902;

        /**
         * 点赞主页任务标题背景
         */
        public static final int MF_LIKES_TASK_TITLE_BACKGROUND = 0x903;

        /**
         * 点赞主页任务内容区域
         */
        public static final int MF_LIKES_TASK_CONTENT = 0x904;

        /**
         * 点赞主页FB图标
         */
        public static final int MF_LIKES_FB_LOGO = 0x905;
        /**
         * 点赞主页任务内容
         */
        public static final int MF_LIKES_TASK_CONTENT_TEXT = 0x906;
        /**
         * 点赞主页礼物背景
         */
        public static final int MF_LIKES_GIFT_BACKGROUND = 0x907;
        /**
         * 点赞主页礼物图片
         */
        public static final int MF_LIKES_GIFT_IMAGE = 0x908;
        /**
         * 点赞主页进度条
         */
        public static final int MF_LIKES_PROGRESS = 0x909;

        /**
         * 点赞主页关闭按钮
         */
        public static final int MF_LIKES_BACK_BUTTON = 0x200;

        /**
         * 点赞主页切换StallNumber
         */
        public static final int MF_LIKES_STALL_NUMBER = 0x910;

        /**
         * 点赞主页RewardTitle
         */
        public static final int MF_LIKES_REWARD_TITLE = 0x911;

        /**
         * 点赞主页RewardContent
         */
        public static final int MF_LIKES_REWARD_CONTENT = 0x912;

        /**
         * 点赞主页DialogBackground
         */
        public static final int MF_LIKES_DIALOG_BACKGROUND = 0x913;

        /**
         * 点赞主页DialogText1
         */
        public static final int MF_LIKES_DIALOG_TEXT1 = 0x914;

        /**
         * 点赞主页DialogText2
         */
        public static final int MF_LIKES_DIALOG_TEXT2 = 0x915;

        /**
         * 点赞主页DialogText3
         */
        public static final int MF_LIKES_DIALOG_TEXT3 = 0x916;

        /**
         * 点赞主页DialogText4
         */
        public static final int MF_LIKES_DIALOG_TEXT4 = 0x917;

        /**
         * 点赞主页DialogList
         */
        public static final int MF_LIKES_DIALOG_LIST = 0x918;

        /**
         * 奖励图片
         */
        public static final int VIEW_HOLDER_REWARD_IMG = 0x919;

        /**
         * 充值列表项购买按钮
         */
        public static final int ID_PURCHASE_ACTITITY_ITEM_BUY_BUTTON = 0x5001;

        /**
         * 银行充值主界面
         */
        public static final int BANK_PURCHASE_MAIN_LAYOUT = 0x2101;



        /**
         * OneCode 充值主界面
         */
        public static final int ONECODE_ONLY_PURCHASE_MAIN_LAYOUT = 0x7101;


        /**
         * NgaBank充值界面
         */
        public static final int NgaBANK_NAMETEXT = 0x1015;

        /**
         * The ID numbers in this NgaBank group are not in field order. The email EditText is
         * 0x1019, the phone TextView is 0x1018, and the phone EditText is 0x1020 (4128), so the
         * next ID must be picked by value.
         */
        public static final int NgaBANK_NAMEEDITTEXT = 0x1016;

        public static final int NgaBANK_emailIdTEXT = 0x1017;

        public static final int NgaBANK_emailIdEDITTEXT = 0x1019;

        public static final int NgaBANK_PhoneTEXT = 0x1018;

        public static final int NgaBANK_PhoneEDITTEXT =0x1020;

        /**
         * The card fields fill 0x1011 to 0x1014, just below the NgaBank group, so there is no room
         * between the two groups.
         */
        public static final int ID_CARDIDTEXT =0x1011;

        public static final int ID_CARDIDEDITTEXT =0x1013;

        public static final int ID_CARDPWDTEXT =  0x1012;

        public static final int ID_CARDPWDEDITTEXT=0x1014;


        /*功能：登录主界面共用常量定义*/
        public static final int LOGIN_VIEW_FIRST_LOGIN_LOGO = 0x3000;
        /**
         * The login screen IDs run without gaps from 0x3000 to 0x3013. A new ID here should take
         * 0x3014 to avoid reusing a value.
         */
        public static final int LOGIN_VIEW_FIRST_LOGIN_PHONE_NUMBER_VIEW = 0x3001;
        public static final int LOGIN_VIEW_FIRST_LOGIN_NEXT_STEP_BUTTON = 0x3002;
        public static final int LOGIN_VIEW_FIRST_LOGIN_MORE_LOGIN_TEXT = 0x3003;

        public static final int LOGIN_VIEW_BIND_PHONE_NUMBER_BIND_PHONE_TEXT = 0x3004;
        public static final int LOGIN_VIEW_BIND_PHONE_NUMBER_UPGRADE_ACCOUNT_TEXT = 0x3005;
        public static final int LOGIN_VIEW_BIND_PHONE_NUMBER_LOGIN_BUTTON = 0x3006;


        public static final int LOGIN_VIEW_CHOOSE_ACCOUNT_LOGO = 0x3007;
        public static final int LOGIN_VIEW_CHOOSE_ACCOUNT_ACCOUNT_VIEW = 0x3008;

        public static final int LOGIN_VIEW_VERIFICATION_CODE_PROMPT_TEXT = 0x3009;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_PHONE_NUMBER_TEXT = 0x300a;
        /**
         * There are six separate views, one for each verification code digit, at 0x300b to 0x3010.
         */
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_1 = 0x300b;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_2 = 0x300c;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_3 = 0x300d;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_4 = 0x300e;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_5 = 0x300f;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_VERIFICATION_CODE_VIEW_6 = 0x3010;
        public static final int LOGIN_VIEW_VERIFICATION_CODE_USER_AGREEMENT_TEXT_1 = 0x3011;

        /**
         * These are the last two values in the login range, 0x3012 and 0x3013.
         */
        public static final int LOGIN_VIEW_LOGIN_SUCCESS_ACCOUNT_VIEW = 0x3012;
        public static final int LOGIN_VIEW_LOGIN_SUCCESS_WELCOME_VIEW = 0x3013;

    }
}
