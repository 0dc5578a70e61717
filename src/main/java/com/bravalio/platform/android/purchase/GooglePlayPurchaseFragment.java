/*
 * Receives the create_order response for a tapped goods and either starts the billing flow through
 * XinydGoogleUtils or unlocks the buy buttons and shows an error toast. The fragment keeps its own
 * copy of the goods list and tips so refreshFirstDouble can redraw the rows with the same data the
 * parent was built with.
 */
package com.bravalio.platform.android.purchase;

import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play payment fragment: after create_order it hands the store SKU and the order number to
 * XinydGoogleUtils.initGooglePlay, which runs the billing flow.
 */
public class GooglePlayPurchaseFragment extends PaymentBaseFragment {
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private String tips = "";

	/**
	 * Leaves the goods list empty and tips blank, so refreshFirstDouble then redraws with no rows.
	 */
	public GooglePlayPurchaseFragment() {
		super();
	}

	public GooglePlayPurchaseFragment(ArrayList<Goods> goodsList, String tips) {
		super(goodsList, tips);
		this.goodsList = goodsList;
		this.tips = tips;
	}

	/**
	 * Redraws the rows after a delivered purchase changed the first-charge-double list; the parent
	 * posts to the UI thread, so worker threads may call it.
	 */
	public void refreshFirstDouble() {
		refreshFirstDouble(goodsList, tips);
	}

	/**
	 * The SKU is initial_res.third_product_id when the server sends one, else the good's extra.
	 * Any failure unlocks the buy buttons that the click locked.
	 */
	@Override
	public void handleOrder(String res, Goods good) {
		try {
			JSONObject orderObject = new JSONObject(res);
			// getInt throws when error_code is absent, which lands in the catch and is handled
			// like a network error.
			int error_code = orderObject.getInt("error_code");
			XinydUtils.logE(orderObject.toString());
			if (error_code == 0) {
				// getString throws when order_sn is missing even with error_code 0, again ending
				// in the network-error path.
				String orderSn = orderObject.getString("order_sn");
				String sku = "";
				JSONObject initial_res = orderObject.optJSONObject("initial_res");
				if (initial_res != null) {
					// optString gives an empty string for a missing key, which the check below
					// then replaces with the good's extra.
					sku = initial_res.optString("third_product_id");
				}
				if (TextUtils.isEmpty(sku)) {
					sku = good.getExtra();
				}
				// The flag is set before initGooglePlay is called, so it is already true while the
				// billing flow starts.
				Constant.googleplayBuyingFlag = true;
				XinydGoogleUtils.initGooglePlay(Constant.purchaseActivity, sku, orderSn, good, Constant.CURRENT_USER.getUserId());
			} else {
				XinydGoogleUtils.unlockBuyButtons();
				String msg = orderObject.optString("error_msg");
				// A missing error_msg reads as an empty string and falls back to the
				// initial_order_failed text.
				XinydToastUtil.showMessage(Constant.purchaseActivity, TextUtils.isEmpty(msg) ? XinydUtils.getWords("initial_order_failed") : msg);
			}
		} catch (JSONException e) {
			XinydGoogleUtils.unlockBuyButtons();
			XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
			SDKLog.writeLogTOFile("JSONException - GooglePlayPurchaseFragment:handleOrder " + res, 2);
		}
	}
}
