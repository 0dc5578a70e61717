/*
 * Runs an Amazon in-app purchase on top of the Google Play purchase fragment. Once the platform
 * server answers a buy with an order number, this class registers itself as the Amazon purchasing
 * listener and starts the purchase for the goods' SKU. A successful purchase response is saved as
 * a local Amazon order record, then reported to the platform on a background thread with up to
 * three attempts. On success, Amazon is told the receipt is fulfilled, and the local record, goods
 * list and extra-order store are updated on the UI thread. The pending order number and goods wait
 * in fields between handleOrder and onPurchaseResponse, so a later handleOrder overwrites them.
 */
package com.bravalio.platform.android.purchase;

import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.AmazonOrder;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydPurchaseUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchaseFragment extends GooglePlayPurchaseFragment implements PurchasingListener{
	/**
	 * Same list as the one handed to the parent, kept here so it can be passed to
	 * refreshFirstDouble after a completed order; the no-argument constructor leaves it empty.
	 */
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private String tips  = "";
	/**
	 * Order number from the server's order reply; while it is still empty when a purchase
	 * succeeds, onPurchaseResponse tries to create an order itself.
	 */
	private String tempOrderSN = "";
	/**
	 * Goods of the purchase in progress, read later by onPurchaseResponse for fallback order
	 * creation and charge-ID removal.
	 */
	private Goods tempGoods = null;
	
	public AmazonPurchaseFragment() {
		super();
	}
		
	public AmazonPurchaseFragment(ArrayList<Goods> goodsList, String tips) {
		super(goodsList, tips);
		this.goodsList = goodsList;
		this.tips = tips;
	}

	/**
	 * Handles the server's order reply on the UI thread: error_code 0 starts the Amazon purchase,
	 * any other code shows the server's error_msg or a fallback text, and an unparsable reply
	 * shows a network error.
	 */
	@Override
	public void handleOrder(final String res, final Goods goods) {
		Constant.purchaseActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// The buy click locked the buttons (payment type 1) until its order is answered.
				XinydGoogleUtils.unlockBuyButtons();
				try
    	        {
    	            JSONObject orderObject = new JSONObject(res);
    	            int error_code = orderObject.getInt("error_code");
    	            XinydUtils.logE(orderObject.toString());
    	            if(error_code == 0)
    	            {
    	            	tempOrderSN = orderObject.getString("order_sn");
    	            	
                		// Registration must come before purchase so the purchase result is
                		// delivered to this instance's onPurchaseResponse.
                		PurchasingService.registerListener(Constant.purchaseActivity, AmazonPurchaseFragment.this);
                		// The goods' extra field is used as the Amazon SKU.
                		String sku = goods.getExtra();
                		tempGoods = goods;
                		SDKLog.writeLogTOFile("AmazonPurchaseFragment handleOrder: {order_sn:"+tempOrderSN+",good:"+tempGoods+",sku"+sku+"}",0);
                    	// Returns without a result; the outcome arrives asynchronously in
                    	// onPurchaseResponse.
                    	PurchasingService.purchase(sku);
    	            }
    	            else
    	            {
    	            	String msg = orderObject.optString("error_msg");
    	            	XinydToastUtil.showMessage(Constant.purchaseActivity, !TextUtils.isEmpty(msg) ? msg : XinydUtils.getWords("initial_order_failed"));
    	            	return;
    	            }
    	        }
    	        catch(JSONException e)
    	        {
    	        	XinydToastUtil.showMessage(Constant.purchaseActivity, XinydUtils.getWords("networkError"));
    	        	SDKLog.writeLogTOFile("JSONException - AmazonPurchaseFragment:handleOrder "+res,2);
    	        	return;
    	        }
			}
		});
	}

	/**
	 * Product data, purchase updates and user data responses are not used; these empty bodies only
	 * satisfy PurchasingListener.
	 */
	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
	}

	/**
	 * Shows a loading dialog, then either completes a SUCCESSFUL purchase with the platform or
	 * reports failure for every other status.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		// A new dialog is created on each response and replaces whatever the field held.
		waitingDialog = XinydUtils.createLoadingDialog(Constant.purchaseActivity, XinydUtils.getWords("loading"));
    	if(!waitingDialog.isShowing()){
    		waitingDialog.show();
    	} 
    	SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse: {PurchaseResponse:"+purchaseResponse.toString()+",status:"+status+"}",0);
		switch (status) {
        case SUCCESSFUL:
        {
        	UserData userData = purchaseResponse.getUserData();
        	final String amazonUserID = userData.getUserId();
        	final String amazonUserMarketPlace = userData.getMarketplace();
        	
        	final Receipt receipt = purchaseResponse.getReceipt();
        	XinydUtils.logE("amazon receipt toString:"+receipt.toString());
        	XinydUtils.logE("amazon receipt toJSON toString:"+receipt.toJSON().toString());
        	XinydUtils.logE("amazon userID:"+amazonUserID);
        	SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse: SUCCESSFUL {receipt:"+receipt.toString()+",amazonUserMarketPlace"+amazonUserMarketPlace+",amazon userID:"+amazonUserID+"}",0);
        	
        	// If no order number arrived from handleOrder, an order is created synchronously here;
        	// on IOException the number stays empty and the flow continues with it.
        	if(TextUtils.isEmpty(tempOrderSN) && tempGoods != null){	
        		try {
        			 tempOrderSN = createOrder(tempGoods);
        			 SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse: SUCCESSFUL {tempOrderSN:"+tempOrderSN+"}",0);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	
        	// The receipt is stored locally with status 2 before the server is contacted; it
        	// becomes 3 only after the server accepts it.
        	final AmazonOrder order = new AmazonOrder(receipt.getReceiptId(), amazonUserID, amazonUserMarketPlace, 2, tempOrderSN);
        	AmazonOrderDBManager.insertOrder(Constant.purchaseActivity, order);
        	SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse: SUCCESSFUL {order:[user_id:"+order.getUser_id()+",order_sn:"+order.getOrder_sn()+",receipt_id"+order.getReceipt_id()+",market_place"+order.getMarket_place()+"]}",0);
        	
        	// Network calls run off the UI thread; every UI change below goes back through
        	// runOnUiThread.
        	new Thread(){
				@Override
				public void run() {
					try {
						HashMap<String, String> payload =  new HashMap<String, String>();
						payload.put("purchase", receipt.toString());
						payload.put("order_sn", tempOrderSN);
						payload.put("receipt_id", receipt.getReceiptId());
						payload.put("user_id", amazonUserID);
						payload.put("amazonUserMarketPlace", amazonUserMarketPlace);
						String r = XinydUtils.makeRequest(Constant.platformURL,
								payload, XinydMid.mid("complete_amazon_order"));
						int retcode=new JSONObject(r).getInt("error_code");
						// One first request plus at most two retries: if every reply is nonzero,
						// loop goes 1, 2, 3 and the while stops after the third request.
						int loop = 1;
						XinydUtils.logE("order_sn:"+tempOrderSN+",r:"+r);
						// retry up to two more times
						while(retcode != 0 && loop <= 2) {
							r= XinydUtils.makeRequest(Constant.platformURL,payload, XinydMid.mid("complete_amazon_order"));
							retcode =new JSONObject(r).getInt("error_code");
							loop++;
							XinydUtils.logE("order_sn:"+tempOrderSN+",r:"+r);
						}
						// Reached after the retry loop whatever its result, so the dialog closes
						// on both success and failure here.
						Constant.purchaseActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(waitingDialog != null && waitingDialog.isShowing()){  
									waitingDialog.dismiss();  
								}
							}
						});
						// After three failed attempts the receipt is not fulfilled and the local
						// record keeps status 2.
						if(retcode != 0) {
							Constant.purchaseActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									XinydPurchaseUtils.complain(Constant.purchaseActivity, XinydUtils.getWords("offerFailed"));
								}
							});
							SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse: COMPLETE_AMAZON_ORDER{r:"+r.toString()+"}",1);
						} else {
							// Amazon is told of fulfillment only after the platform has accepted
							// the order.
							PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
							order.setStatus(3);
							SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse: updateOrderStatus{orderId:"+order.getOrder_sn()+",receipt:"+receipt.getReceiptId()+",status:3}", 0);
							
							Constant.purchaseActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Persists status 3 to the local order store.
									AmazonOrderDBManager.updateOrder(Constant.purchaseActivity, order);
									// With first_double_on, the bought goods' charge ID is removed
									// before the list is refreshed.
									if(Constant.first_double_on && tempGoods != null){
										XinydPurchaseUtils.removeChargeID(tempGoods);
									}
									// refresh goods list
									refreshFirstDouble(goodsList, tips);
									ExtraOrderDBManager.insertExtraOrder(tempOrderSN);
									XinydPurchaseUtils.complain(Constant.purchaseActivity, XinydUtils.getWords("offerSuccess"));
								}
							});
						}
					} catch (IOException e) {
						e.printStackTrace();
						Constant.purchaseActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								XinydPurchaseUtils.complain(Constant.purchaseActivity, XinydUtils.getWords("offerFailed"));
							}
						});
						SDKLog.writeLogTOFile("JSONException - AmazonPurchaseFragment: onPurchaseResponse",2);
					} catch (JSONException e) {
						Constant.purchaseActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								XinydPurchaseUtils.complain(Constant.purchaseActivity, XinydUtils.getWords("offerFailed"));
							}
						});
						SDKLog.writeLogTOFile("JSONException - AmazonPurchaseFragment: onPurchaseResponse",2);
					}
				}
			}.start();
            
			break;
        }
        // Covers every status other than SUCCESSFUL; nothing is stored or sent to the platform.
        default:
        	if(waitingDialog != null && waitingDialog.isShowing()){  
        		waitingDialog.dismiss();  
        	}
        	XinydPurchaseUtils.complain(Constant.purchaseActivity, XinydUtils.getWords("purchaseFailed"));
        	SDKLog.writeLogTOFile("AmazonPurchaseFragment onPurchaseResponse fail",0);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {
		
	}
}
