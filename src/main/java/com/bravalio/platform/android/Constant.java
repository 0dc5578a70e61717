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

/**
 * Holds the SDK's shared state as plain static fields with no synchronization, so every value here
 * is visible to, and can be changed by, any thread. Only the fields marked final keep their
 * reference, and the final collections can still have their contents changed.
 */
public final class Constant {

    /**
     * VERSION and VERSION_INT are separate constants, so changing one does not change the other.
     */
    public static final String VERSION = "1.190307.1";
    public static final int VERSION_INT = 8;
    /**
     * These permission request codes all share the 0x70 high byte, so they form one block that is
     * kept apart from the smaller activity request codes below.
     */
    public static final int REQUEST_CODE_READ_PHONE_STATE = 0x7000;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0x7001;
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 0x7002;
    public static final int REQUEST_CODE_GET_ACCOUNTS = 0x7003;
    public static final int REQUEST_CODE_MAFIA_FORUM = 0x209;
    public static final int REQUEST_CODE_ALBUM = 0x205;
    public static final int REQUEST_CODE_CAMERA = 0x206;
    public static final int REQUEST_CODE_ALBUM_MESSAGE = 0x208;
    public static final int REQUEST_CODE_CAMERA_MESSAGE = 0x209;
    public static final int REQUEST_CODE_ALBUM_FOR_CHAT = 0x207;
    public static final int REQUEST_CODE_LINE_LOGIN = 0x212;
    public static final int RESULT_CODE_MAFIA_FORUM = 0x210;
    public static final int REQUEST_CODE_HELPER = 0x211;
    public static final int REQUEST_CODE_ALL = 0x7999;
    /**
     * The empty strings and -1 values are defaults that stay in place until the fields are
     * assigned elsewhere, so code reading them must accept those defaults.
     */
    public static String clientID = "";
    public static String clientSecret = "";
    public static String AppsFlyer_Key = "YOUR_APPSFLYER_DEV_KEY";
    public static String base64EncodedPublicKey = "";
    public static String channel = "";
    public static Activity activity = null;
    public static String channelID = "";
    public static CNChannel CURRENT_CNCHANNEL = null;
    public static String CURRENT_SERVER = "";
    /**
     * Starts as a non-null empty user rather than null, so reads of CURRENT_USER do not need a
     * null check.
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
     * Both goods lists start as null rather than empty, so callers must tell "not loaded" apart
     * from "no goods".
     */
    public static ArrayList<Goods> goodsList = null;
    public static ArrayList<Goods> tokenList = null;
    public static String goodsVersion = "";
    public static int googlePlayPurchaseLockCount = 0;
    /**
     * HashSet holds each button at most once, so adding the same button again has no effect.
     */
    public static HashSet<Button> buyButtonSet = new HashSet<>();
    public static String fbAppID = "";
    public static String gameDomain = "";
    public static boolean isNeedFbPurchaseAmountTracking = false;//功能说明：fb统计充值时是否需要统计充值金额
    public static Xinyd.FacebookDeferredAppLinkDataFetchedListener facebookDeferredAppLinkDataFetchedListener = null;
    public static boolean is_on = false;
    public static boolean tp_on = false;
    public static boolean noGoogle = false;
    public static boolean first_double_on = false;
    public static String firstChargeId = "";
    /**
     * There is no initializer, so this list, like the payment lists below, stays null until it is
     * assigned.
     */
    public static List<Integer> firstChargeIdList;
    public static String firstChargeTip = "";
    public static GooglePlayPurchaseFragment gppf = null;
    public static boolean isInitFinished = false;
    public static boolean isGetGamePackageInfoFinished = false;
    public static boolean isGetGamePackageInfoIng = false;
    public static boolean isStartUpFinished = false;
    public static boolean isDebugMode = false;
    /**
     * The list is created eagerly, so adding helpers never needs a null check. The list is not
     * synchronized.
     */
    public static ArrayList<GooglePlayPurchaseHelper> GooglePlayPurchaseHelpers = new ArrayList<>();
    public static boolean googleplayBuyingFlag = false;
    public static String googlePaymentId = "";
    public static String googlePaymentCurrency = "";
    public static boolean isInstalledByAmazon = false;
    public static boolean isOneStore = false;
    public static String lastPickedGoogleAccount = "";
    /**
     * Fixed file name, so the stored device id can be found again on later launches.
     */
    public static final String deviceIdFileName = "sys.bin";//设备id的存储文件名
    public static String mode = "normal";
    public static String cnChannel_sdkType = "";
    /**
     * Base64 key text kept as a mutable static, so it can be replaced at runtime like the other
     * configuration values.
     */
    public static String naverBase64PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCDcDt+q0O1C4bGl8pJwfctjnoBOSfSq68Kvb9GrcFAcSH++Bjakvr5KLQ1w1vi51qR/i5gPF4pb4xn76HWPgX0slYyvk6Bzm+1hiyo1SqkLBdEhbviIA9K/Jn4nurM7z8LdvbRvcERp+E3bflc4gTS23uyfJGuZHdUwYyGLnxDDQIDAQAB";
    public static String language = "en_EN";
    public static String resPackageName = "";
    public static String packageName = "";
    public static List<String> paymentAreaList;
    public static ArrayList<PaymentMethod> paymentMethodsList;
    public static Bitmap platformGameAdPic = null;
    public static String platformGameAdLinkUrl = "";
    public static String platformURL = "";
    public static String backupPlatformURL = "";
    public static String rootPlatformURL = "";
    public static String payURL = "";
    public static int platformID = 0;
    public static PurchaseActivity purchaseActivity = null;
    public static String purchaseExtra = "";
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
    public static CallbackManager callbackManager;
    public static Xinyd.OnFbShareWithHashTagListener fbShareListener = null;
    public static String updateFbTokenMessage;
    public static String helperTargetTiele = "";
    public static int helperTargetId = -1;
    public static DocumentObject targetDocumentObject;

    public static JSONObject help_system_list = null;
    /**
     * There is no initializer, so the executor is null until it is assigned and must be set before
     * any task is submitted.
     */
    public static ExecutorService singleThreadExecutor;
    public static String googleMode = "";
    public static String serverID = "";
    public static String googleID = "";
    public static String googleName = "";
    public static GoogleLoginHelper.GoogleLoginListener onGoogleLoginListener;
    /**
     * A shared, non-final JSONArray that is appended to in place, so results build up until the
     * array is replaced.
     */
    public static JSONArray pingResultArray = new JSONArray();
    public static Xinyd.OnRequestPermissionListener onRequestPermissionListener = null;
    public static boolean isRefusedOnce = false;
    public static int refusedCode = -1;
    public final static int GOOGLE_PLAY_GAME_STRT_RESOLUTION_FOR_RESULT_REQUEST_CODE = 0x12451;
    public static Xinyd.OnCloseHelperActivityListener onCloseHelperActivityListener;
    public static Xinyd.OnCloseMafiaForumActivityListener onCloseMafiaForumActivityListener = null;
    public static Xinyd.TpBindListener googleBindListener = null;
    public static final int NAVER_REQUEST_CODE = 0x5b25;
    public static Xinyd.OnGetMessageImageListener onGetMessageImageListener = null;
    public static Xinyd.OnSelectChatImageListener onSelectChatImageListener = null;
    /**
     * The reference is final but the list is mutable, so saved paths build up across calls unless
     * they are removed.
     */
    public static final ArrayList<String> messageImageSavePaths = new ArrayList<>();
    public static String AttributeLang = "";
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
     * This request code is neither final nor in the hex style of the others, so it can be
     * reassigned at runtime.
     */
    public static int REQUEST_CODE_INSTAGRAM_SHARE = 532;
    public static Xinyd.InstagramShareListener instagramShareListener = null;
    public static boolean shouldOpenRechargeView = false;//当前是否打开了充值界面

    /**
     * These lookup maps are final but not synchronized, so concurrent loading and reading need
     * outside coordination.
     */
    public final static HashMap<String, HashMap<String, String>> words = new HashMap<>();
    public final static HashMap<Integer, HashMap<String, String>> banktips = new HashMap<>();
    public final static HashMap<Integer, HashMap<String, String>> protocolTitles = new HashMap<>();

    /**
     * SparseArray maps int keys to values without boxing. get() returns null for a missing key, so
     * a lookup with an unregistered id yields null rather than a default URL.
     */
    public final static SparseArray<String> platformURLs = new SparseArray<>();
    public final static SparseArray<String> backupPlatformURLs = new SparseArray<>();
    public final static SparseArray<String> rootPlatformURLS = new SparseArray<>();
    public final static SparseArray<String> payURLs = new SparseArray<>();
    public static TextView debugText;
}
