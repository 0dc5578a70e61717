package com.bravalio.platform.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;

/**
 * Recharge screen. It registers itself as Constant.purchaseActivity, which the payment fragments
 * build their views with, and holds the fragment container (ID_FRAGMENT_PARENT_LAYOUT). The
 * header, the area and payment-method lists and the choice of payment fragment are not built yet,
 * so the screen stays empty and nothing can be bought from it. Closing it tells
 * Constant.onClosePayViewListener.
 */
public class PurchaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constant.purchaseActivity = this;
		FrameLayout fragmentParent = new FrameLayout(this);
		fragmentParent.setId(Constant.ViewIdSetting.ID_FRAGMENT_PARENT_LAYOUT);
		setContentView(fragmentParent);
	}

	/**
	 * Flows started with this activity (Google 10001, OneStore 531) return here and go on to the
	 * SDK's own result handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Xinyd.xinydOnActivityResult(requestCode, resultCode, data);
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Constant.purchaseActivity == this) {
			Constant.purchaseActivity = null;
		}
		if (isFinishing() && Constant.onClosePayViewListener != null) {
			Constant.onClosePayViewListener.onClosed();
		}
	}
}
