/*
 * Handles the server reply to a unique-order request. On error_code 0 it reads the product id and
 * order number and starts GooglePayThread; otherwise it toasts an error message.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

import org.json.JSONObject;

class UniqueOrderListener implements XinydUtils.OnInitialUniqueOrderListener {
	@Override
	public void onSuccess(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A missing error_code reads as -1, a failure. Error_code 0 with third_product_id p1
			// and order_sn o9 starts a purchase of p1 for o9.
			int errorCode = json.optInt("error_code", -1);
			if (errorCode == 0) {
				// A missing data object throws into the catch, which shows the localized
				// payment-failed text; missing fields inside it become empty strings.
				JSONObject data = json.getJSONObject("data");
				String SKU = data.optString("third_product_id", "");
				String orderId = data.optString("order_sn", "");

				new GooglePayThread(this, SKU, orderId).start();

			} else {
				XinydToastUtil.showMessage(Constant.activity,
						json.optString("error_msg", XinydUtils.getWords("getpaymentFailed")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("getpaymentFailed"));
		}

	}

	@Override
	public void onFailed(String errorMsg) {
		XinydToastUtil.showMessage(Constant.activity, errorMsg);
	}
}
