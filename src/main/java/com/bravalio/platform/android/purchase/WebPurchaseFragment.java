/*
 * Purchase fragment for web payments. A successful create-order response carries a redirect URL in
 * initial_res; the order number is recorded, and the list is replaced in the activity by a
 * WebViewFragment loading that URL. Failures show the server's message or a default toast.
 */
package com.bravalio.platform.android.purchase;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPurchaseFragment extends PaymentBaseFragment {
	
	

	public WebPurchaseFragment(){
		
	}
	
	public WebPurchaseFragment(ArrayList<Goods> goodsList,String tips){
		super(goodsList,tips);
	}

	/**
	 * Replaces the fragment in container 8193 with a WebViewFragment tagged Purchase; any
	 * exception from the transaction is only printed.
	 */
	public void changeFragmentForWebPurchase(String url){
		try{
			FragmentManager fm=Constant.purchaseActivity.getSupportFragmentManager();
			FragmentTransaction transaction=fm.beginTransaction();
			Fragment fragment=new WebViewFragment(url,Constant.purchaseActivity);
			transaction.replace(8193, fragment,"Purchase");
			transaction.commit();
		}catch (Exception e){
			e.printStackTrace();
		}
		// Cleared after the swap attempt, so isInnerListViewShowing reports the list as no longer
		// shown.
		isInnerListViewShowing=false;
	}
	
	@Override
	public void handleOrder(String res, Goods good) {
		XinydUtils.logE("create order result:" + res);
		try {
			JSONObject orderObject = new JSONObject(res);

			int error_code = orderObject.getInt("error_code");
			XinydUtils.logE(orderObject.toString());
			if (error_code == 0) {
				String redirect_url = orderObject.optString("initial_res");
				XinydUtils.logE(redirect_url);
				// order_sn is required: getString throws when it is missing, so the network-error
				// toast appears and no web page opens.
				ExtraOrderDBManager.insertExtraOrder(orderObject.getString("order_sn"));
				changeFragmentForWebPurchase(redirect_url);
			} else {
				String msg = orderObject.optString("error_msg");
				XinydToastUtil.showMessage(Constant.purchaseActivity, TextUtils.isEmpty(msg) ? XinydUtils.getWords("initial_order_failed") : msg);
			}
		} catch (JSONException e) {
			XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
		}
	}
}
