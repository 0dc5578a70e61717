/*
 * Purchase fragment for the IWXAPI payment SDK. createOrder sends the usual order form plus
 * pay_method_data carrying the goods' third product id. handleOrder turns the returned prepay
 * fields into a PayReq and sends it through the registered API. The goods list and tips are kept
 * here as well as in the base adapter, so refreshFirstDouble() can later redraw the same data
 * after dropping the charged goods. handleOrder runs on the click's worker thread, not the UI
 * thread.
 */
package com.bravalio.platform.android.purchase;

import android.text.TextUtils;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydPurchaseUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.weixin.WeixinFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPurchaseFragment extends PaymentBaseFragment{

	/**
	 * Copies of the constructor arguments, kept for the no-argument refreshFirstDouble.
	 */
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private String tips;
	/**
	 * api and req are created only by the two-argument constructor through initData; the
	 * no-argument constructor leaves them null.
	 */
	private IWXAPI api;

	private PayReq req;
	/**
	 * Goods of the last handled order, used by refreshFirstDouble.
	 */
	private Goods good;
	

	public WXPurchaseFragment(){

	}

	public WXPurchaseFragment(ArrayList<Goods> goodsList, String tips){
		super(goodsList,tips);
		this.goodsList = goodsList;
		this.tips = tips;
		initData();
	}

	private void initData() {
		// Registers the app id with the SDK using Constant.activity as context; a single PayReq is
		// reused for every order.
		api = WXAPIFactory.createWXAPI(Constant.activity, null);
		api.registerApp(WeixinFunction.APP_ID);
		req = new PayReq();
	}

	@Override
	public String createOrder(Goods good) throws IOException {
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("pay_amount", String.valueOf(good.getPay_amount()));
		post.put("uid", Constant.CURRENT_USER.getUserId());
		post.put("game_id", String.valueOf(Constant.gameID));
		post.put("server_id", Constant.CURRENT_SERVER);
		post.put("payment_id", String.valueOf(good.getPayment_id()));
		post.put("currency_name",XinydPurchaseUtils.getPaymentMethodWithPaymentID(good.getPayment_id()).getCurrency_name());
		post.put("product_id", String.valueOf(good.getProduct_id()));
		JSONObject game_data = new JSONObject();
		try {
			game_data.put("sdk_id", String.valueOf(Constant.channelID));
			if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
				game_data.put("extra", Constant.purchaseExtra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.put("game_data", game_data.toString());
		JSONObject extra_data = new JSONObject();
		try {
			extra_data.put("channel", Constant.channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.put("extra_data", extra_data.toString());
		JSONObject pay_method_data = new JSONObject();
		try {
			pay_method_data.put("third_product_id", good.getExtra());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post.put("pay_method_data", pay_method_data.toString());
		return XinydUtils.makeRequest(Constant.platformURL, post, XinydMid.mid("create_order"));
	}

	@Override
	public void handleOrder(String res,Goods good) {
		// The goods is remembered before parsing, so refreshFirstDouble can act on it even when
		// the response fails.
		this.good = good;
		XinydUtils.logE("res11111 : "+res);
		try {
			JSONObject result = new JSONObject(res);
			int errorCode = result.getInt("error_code");
			// A nonzero error_code ends the method without any message.
			if (errorCode == 0) {
				String initialRes;

				//初始订单号
				Constant.WxOrderId = result.getString("order_sn");
				// The order number is kept in Constant.WxOrderId and recorded in
				// ExtraOrderDBManager before the pay request is built.
				ExtraOrderDBManager.insertExtraOrder(Constant.WxOrderId);

				//下订单获取到的预支付id
				initialRes = result.optString("initial_res");
				XinydUtils.logE("initialRes: "+ initialRes);
				// initial_res is itself a JSON string holding the prepay fields; if it is absent
				// or not JSON, the JSONException goes to the catch below.
				JSONObject extra = new JSONObject(initialRes);
				String prepayId = extra.optString("prepayid");
				XinydUtils.logE("prepayId: "+ prepayId);
				XinydUtils.logE("prepayid: "+extra.optString("prepayid"));
				// Without a prepay id no request is sent and a network-error toast is shown.
				if (TextUtils.isEmpty(prepayId)) {
					XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
				} else {
					req.appId = WeixinFunction.APP_ID;
					req.partnerId = extra.optString("partnerid");
					req.prepayId  = prepayId;
					// packageValue is the fixed string Sign=WXPay; the other fields are copied
					// from initial_res, and optString gives empty strings for missing keys.
					req.packageValue = "Sign=WXPay";
					req.nonceStr= extra.optString("noncestr");
					req.timeStamp= extra.optString("timestamp");
					req.sign= extra.optString("sign");
					api.sendReq(req);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
			SDKLog.writeLogTOFile("JSONException - WXPurchaseFragment:handleOrder "+res, 2);
		}

	}
	
	/**
	 * In first-double mode the last ordered goods is removed through removeChargeID, then the base
	 * class redraws the stored list and tips; the base method itself skips the redraw unless
	 * first-double mode is on.
	 */
	public void refreshFirstDouble(){
		if(Constant.first_double_on&&good!=null){//首充双倍
			XinydPurchaseUtils.removeChargeID(good);
		}
		refreshFirstDouble(goodsList, tips);
	}
}
