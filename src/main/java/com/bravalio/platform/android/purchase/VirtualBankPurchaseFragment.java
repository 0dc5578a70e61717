/*
 * Handles create-order responses for a payment method whose result is text. On success it records
 * the order number and shows the server's initial_res text in a dialog; otherwise it toasts the
 * server's error message.
 */
package com.bravalio.platform.android.purchase;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualBankPurchaseFragment extends PaymentBaseFragment {

	public VirtualBankPurchaseFragment() {
		super();
	}

	public VirtualBankPurchaseFragment(ArrayList<Goods> goodsList, String tips) {
		super(goodsList, tips);
	}

	/**
	 * All handling is posted to the UI thread, because this is called from the worker thread and
	 * it builds a dialog and toasts.
	 */
	@Override
	public void handleOrder(final String res,final  Goods good) {
		XinydUtils.logE("create order result:" + res);
		Constant.purchaseActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject orderObject = new JSONObject(res);
					
					// getInt throws when error_code is missing or not a number, which ends in the
					// network-error toast, as does a response that is not JSON.
					int error_code = orderObject.getInt("error_code");
					XinydUtils.logE(orderObject.toString());
					if(error_code == 0){
						// order_sn is stored before the dialog opens; the OK button has no
						// listener, so it only dismisses the dialog.
						ExtraOrderDBManager.insertExtraOrder(orderObject.getString("order_sn"));
						String initial_res = orderObject.getString("initial_res");
						AlertDialog.Builder dialog = new AlertDialog.Builder(Constant.purchaseActivity);
						dialog.setMessage(initial_res).setPositiveButton(XinydUtils.getWords("ok"), null).show();
					}else{
						String msg = orderObject.optString("error_msg");
						// An empty or missing error_msg falls back to the initial_order_failed
						// wording.
						XinydToastUtil.showMessage(Constant.purchaseActivity, TextUtils.isEmpty(msg)?XinydUtils.getWords("initial_order_failed"):msg);
					}
				} catch (JSONException e) {
					XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
				}
			}
		});
		
	}

}
