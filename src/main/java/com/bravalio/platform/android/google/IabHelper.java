package com.bravalio.platform.android.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * In-app billing v3 helper used by GooglePlayPurchaseHelper. The connection to Google Play's
 * billing service is not built yet: startSetup reports a setup failure (billing unavailable), and
 * every later call reports that the helper is not set up. Nothing is ever bought or consumed.
 * Results reach the listeners on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/** Helper-side error: a call was made before a successful setup. */
	public static final int IABHELPER_NOT_SET_UP = -1000;

	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable: not connected");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final IabResult result = notSetUp("queryInventory");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onQueryInventoryFinished(result, null);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		reportPurchaseFailure(notSetUp("launchPurchaseFlow"), listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		reportPurchaseFailure(notSetUp("launchSubscriptionPurchaseFlow"), listener);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = notSetUp("consume");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		});
	}

	/**
	 * Returns true only when the result belongs to a purchase flow this helper started; none can
	 * be started before setup succeeds.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void reportPurchaseFailure(final IabResult result, final OnIabPurchaseFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIabPurchaseFinished(result, null);
				}
			}
		});
	}

	private IabResult notSetUp(String operation) {
		logDebug("Illegal state for operation (" + operation + "): IAB helper is not set up.");
		return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up: " + operation);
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
