/*
 * Setup must bind the service before anything else works: every operation checks mService and
 * reports "not set up" when it is null. Inventory queries and consumes run on a new thread because
 * billing calls block, then post their results to the main-thread Handler. A purchase is split
 * across two calls: launchPurchaseFlow records the request code, item type and listener, and the
 * host activity must pass onActivityResult to handleActivityResult, which answers that listener
 * once. The subscription flag found during setup decides whether subscriptions are queried or may
 * be bought.
 */
package com.bravalio.platform.android.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing v3 helper used by GooglePlayPurchaseHelper: binds Google Play's billing service
 * (IInAppBillingService), queries the owned purchases, runs the purchase flow (the result comes back
 * through handleActivityResult) and consumes. Purchase data is accepted only when its signature
 * verifies with the game's public key (Constant.base64EncodedPublicKey). Every result reaches its
 * listener on the main thread; failures are reported to the listener, never thrown.
 */
public class IabHelper {
	/**
	 * Google Play's success code, package-private so IabResult.isSuccess can compare against it.
	 * The helper's own codes below are negative, so they are kept apart from service responses.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/** Helper-side errors. */
	private static final int IABHELPER_NOT_SET_UP = -1000;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	private static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Off by default, so logDebug stays silent until enableDebugLogging(true) is called.
	 */
	private boolean mDebugLog = false;
	/**
	 * Bound to the main looper, so anything passed to post runs on the UI thread whichever thread
	 * posted it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when the service connects and cleared when it disconnects. Null means setup has not
	 * finished or the connection was lost.
	 */
	private IInAppBillingService mService;
	/**
	 * True only after setup has confirmed that the service supports subscriptions.
	 */
	private boolean mSubscriptionsSupported = false;

	/** The purchase flow waiting for its activity result. */
	private int mRequestCode;
	private String mPurchasingItemType;
	/**
	 * Non-null exactly while a purchase flow waits, and handleActivityResult treats it as the
	 * marker for a pending flow.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context avoids holding an activity, and bindService runs on it.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service of the Play Store; the listener hears whether in-app billing v3 is
	 * supported (billing unavailable when the device has no such service).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Since Android 5 a service intent must name its package explicitly, or binding is
		// refused.
		serviceIntent.setPackage("com.android.vending");
		// Confirms that the Play Store exposes the billing service before trying to bind to it.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// onServiceConnected runs on the main thread, so the support check happens there
				// and its result goes straight to the listener.
				listener.onIabSetupFinished(checkBillingSupported());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A disconnect only drops the reference; nothing here reconnects, so later calls
				// report not set up.
				mService = null;
			}
		};
		// bindService is tried only when a service resolves. The failure is posted, so the
		// listener is always answered after startSetup returns, as on success.
		if (services == null || services.isEmpty() || !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
				}
			});
		}
	}

	private IabResult checkBillingSupported() {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			// One-time items must be supported; any other response code is returned to the
			// listener unchanged.
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error checking for billing v3 support.");
			}
			// Subscriptions are optional, so a refusal here only clears the flag and setup still
			// succeeds.
			mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
					ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
			logDebug("In-app billing v3 supported, subscriptions: " + mSubscriptionsSupported);
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
	}

	/** Lists the owned purchases (one-time items, and subscriptions where supported). */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
				// Subscriptions are queried only after one-time items succeed and only when
				// supported. Both queries fill the same inventory, and the first failing result is
				// what the listener receives.
				if (result.isSuccess() && mSubscriptionsSupported) {
					result = queryPurchases(inventory, ITEM_TYPE_SUBS);
				}
				final IabResult finalResult = result;
				post(new Runnable() {
					@Override
					public void run() {
						// The inventory is null whenever the result failed, so listeners must
						// check the result first.
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory, String itemType) {
		if (mService == null) {
			return notSetUp("queryInventory");
		}
		try {
			// The continuation token is null and never followed, so only the first page of owned
			// items is read.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Purchase data and signatures are paired by index, so lists of unequal length cannot
			// be matched.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response when querying owned items.");
			}
			for (int i = 0; i < dataList.size(); i++) {
				// A single bad signature fails the whole query, and the listener then gets no
				// inventory.
				if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
				}
				// Purchases are keyed by SKU, so a later entry with the same SKU replaces an
				// earlier one.
				inventory.addPurchase(new Purchase(itemType, dataList.get(i)));
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Opens Google Play's purchase screen for the activity's result; extraData is the developer
	 * payload that the purchase carries back.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult failure;
		if (mService == null) {
			failure = notSetUp("launchPurchaseFlow");
		} else if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		} else {
			try {
				// extraData goes to Google Play as the developer payload and returns inside the
				// purchase JSON.
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
				int response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// These are stored before the purchase screen starts, so the activity result
					// that arrives later finds its request code, item type and listener.
					mRequestCode = requestCode;
					mPurchasingItemType = itemType;
					mPurchaseListener = listener;
					logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
					// The outcome arrives in the activity's onActivityResult under requestCode;
					// the listener is not called here.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				failure = new IabResult(response, "Unable to buy item");
			} catch (IntentSender.SendIntentException e) {
				mPurchaseListener = null;
				failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}
		// Every failure reaches the listener synchronously, before this method returns, with no
		// purchase.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Answers the waiting purchase flow from its activity result. Returns true only when the result
	 * belongs to that flow (its request code while a flow waits).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no waiting flow, returns false so the caller can handle the
		// result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before notifying, so a repeated result is ignored and the listener may start a
		// new flow.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Success needs both RESULT_OK and a billing response of 0. RESULT_OK with response 7
			// becomes a failure carrying 7, while RESULT_CANCELED always means user cancelled.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || !verifyPurchase(purchaseData, signature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					try {
						// The item type comes from the launching flow because the result intent
						// does not carry it.
						purchase = new Purchase(mPurchasingItemType, purchaseData);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes a one-time purchase so that its SKU can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(purchase);
				post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		if (mService == null) {
			return notSetUp("consume");
		}
		// Only one-time items can be consumed, so subscriptions are refused before any service
		// call.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		// A missing purchaseToken parses as empty, and this check catches it before the service is
		// asked.
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return response == BILLING_RESPONSE_RESULT_OK
					? new IabResult(response, "Successful consume of sku " + purchase.getSku())
					: new IabResult(response, "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/** True when the signature is the game's key signing these purchase data (SHA1withRSA). */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// A missing key or signature always counts as failed, never as passed.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
			logDebug("Purchase verification failed: missing key or signature.");
			return false;
		}
		try {
			// The key is decoded from base64 as an X.509 public key on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the original JSON string, which is why
			// Purchase keeps that string.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as bad base64 or an invalid key, counts as verification failure.
			logDebug("Purchase verification failed: " + e);
			return false;
		}
	}

	/** RESPONSE_CODE of a billing answer; an answer without one is OK. */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// A numeric code is used as is, so an Integer 6 gives 6. A non-numeric value, such as the
		// String "0", gives IABHELPER_BAD_RESPONSE (-1002).
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private IabResult notSetUp(String operation) {
		logDebug("Illegal state for operation (" + operation + "): IAB helper is not set up.");
		return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up: " + operation);
	}

	private void post(Runnable call) {
		mHandler.post(call);
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
