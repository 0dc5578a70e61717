/*
 * Runs Amazon in-app purchases and makes sure each paid receipt is reported to the platform
 * server. amazonPay asks the server for an order, stores its number in the shared static
 * amazonOrderSn, sets isPurchase and starts an Amazon purchase for the returned SKU. The listener
 * registered by initAmazonPay gets the result, saves the receipt in the local order database with
 * status 2 and passes it to completeAmazonOrder. completeAmazonOrder reports it on a background
 * thread and, on success, confirms fulfillment and moves the order to status 3. amazonPayResume
 * requests purchase updates, so stored receipts still below status 3 are reported again.
 */
package com.bravalio.platform.android.amazon;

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
import com.bravalio.platform.android.model.AmazonOrder;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.ExtraOrderDBManager;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AmazonPurchasing {
	
	/**
	 * Set just before a purchase starts and cleared once the completion request gets a reply;
	 * while it is true, purchase-update results are dropped.
	 */
	public static boolean isPurchase = false;
	/**
	 * Order number of the purchase now in progress, replaced by every successful amazonPay call
	 * and read later by the purchase callback and completeAmazonOrder.
	 */
	public static String amazonOrderSn = "";
	
	public static void initAmazonPay() {
		
		// Purchase, update and user-data results only reach this listener, so this must run, with
		// Constant.activity already set, before amazonPay or amazonPayResume.
		PurchasingService.registerListener(Constant.activity, new PurchasingListener() {
			
			@Override
			public void onUserDataResponse(UserDataResponse arg0) {
				XinydUtils.logE("====onUserDataResponse====");
			}
			
			@Override
			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
				XinydUtils.logE("====onPurchaseUpdatesResponse====");
				final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
				switch (status) {
					case SUCCESSFUL:
						// Complete any stored orders that have not been finished yet
						if(isPurchase)
							return;
						XinydUtils.logE("onPurchaseUpdatesResponse successful");
						UserData userData = response.getUserData();
						final String amazonUserID = userData.getUserId();
						final String amazonUserMarketPlace = userData.getMarketplace();
						XinydUtils.logE("onPurchaseResponse amazonUserID: "+amazonUserID);
						XinydUtils.logE("onPurchaseResponse amazonUserMarketPlace: "+amazonUserMarketPlace);

						List<Receipt> receipts = response.getReceipts();
						// A receipt is reported again only if the local database already has it
						// and its status is below 3, so status 2 is resent, status 3 is skipped,
						// and receipts with no stored row are skipped.
						for(Receipt receipt : receipts) {
							final String receiptId = receipt.getReceiptId();
							XinydUtils.logE("onPurchaseResponse receipt: "+receipt.toString());

							AmazonOrder order = AmazonOrderDBManager.getOrder(Constant.activity, receiptId);
							if(order != null && order.getStatus() < 3) {
								// Uses the order number saved with the receipt rather than
								// amazonOrderSn, because amazonOrderSn holds only the current
								// purchase's number.
								completeAmazonOrder(order, receipt.toString(), order.getOrder_sn(), receiptId, amazonUserID, amazonUserMarketPlace);
							}
						}

						break;
					case FAILED:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
					case NOT_SUPPORTED:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
					default:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
				}
			}
			
			@Override
			public void onPurchaseResponse(PurchaseResponse response) {
				XinydUtils.logE("====onPurchaseResponse====");
				final PurchaseResponse.RequestStatus status = response.getRequestStatus();
				switch (status) {
					case SUCCESSFUL:
						// Provide the content that the user paid for
						XinydUtils.logE("onPurchaseUpdatesResponse successful");
						UserData userData = response.getUserData();
						final String amazonUserID = userData.getUserId();
						final String amazonUserMarketPlace = userData.getMarketplace();
						XinydUtils.logE("onPurchaseResponse amazonUserID: "+amazonUserID);
						XinydUtils.logE("onPurchaseResponse amazonUserMarketPlace: "+amazonUserMarketPlace);
						Receipt receipt = response.getReceipt();
						final String receiptId = receipt.getReceiptId();
						XinydUtils.logE("onPurchaseResponse receipt: "+receipt.toString());

						// The order is stored with status 2 before the server call, so if
						// completion fails or the app stops, the update path finds it below 3 and
						// retries it.
						AmazonOrder order = new AmazonOrder(receiptId, amazonUserID, amazonUserMarketPlace, 2, amazonOrderSn);
						AmazonOrderDBManager.insertOrder(Constant.activity, order);
						completeAmazonOrder(order, receipt.toString(), amazonOrderSn, receiptId, amazonUserID, amazonUserMarketPlace);

						break;
					case FAILED:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
					case INVALID_SKU:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
					case NOT_SUPPORTED:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
					default:
						XinydUtils.logE("onPurchaseUpdatesResponse failed");
						break;
				}
			}
			
			@Override
			public void onProductDataResponse(ProductDataResponse response) {
				XinydUtils.logE("====ProductDataResponse====");
			}
		});
	}

	/**
	 * The server reply must have error_code 0 and a "data" object; a missing SKU or order number
	 * becomes an empty string, while unparsable JSON or a missing "data" object falls into the
	 * catch and shows the generic failure message.
	 */
	public static void amazonPay(String serverId, String giftbagId){
		XinydUtils.initialUniqueOrder("amazon", serverId, giftbagId, new XinydUtils.OnInitialUniqueOrderListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject data = new JSONObject(result);
					int error_code = data.optInt("error_code", -1);
					if (error_code == 0) {
						JSONObject json = data.getJSONObject("data");
						String SKU = json.optString("third_product_id", "");
						amazonOrderSn = json.optString("order_sn", "");

						// Set before the purchase call, so any update result that arrives in the
						// meantime is ignored by the SUCCESSFUL branch of
						// onPurchaseUpdatesResponse.
						isPurchase = true;
						PurchasingService.purchase(SKU);
					} else {
						final String errorMsg = data.optString("error_msg", XinydUtils.getWords("getpaymentFailed"));
						XinydToastUtil.showMessage(Constant.activity, errorMsg);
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
		});
	}

	public static void amazonPayResume(){
		//先获取用户信息
		XinydUtils.logE("onResume: call getUserData");
		PurchasingService.getUserData();
		//然后获取它所有的订单信息
		XinydUtils.logE("onResume: getPurchaseUpdates");
		// Passing false asks only for updates since the previous request, not the full history;
		// the results arrive in onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(false);
	}

	/**
	 * Runs on a new thread because makeRequest does network I/O and returns nothing to the caller;
	 * the outcome is seen only through the database, the fulfillment call and a toast.
	 */
	public static void completeAmazonOrder(final AmazonOrder amazonOrder, final String purchase, final String orderSn, final String receiptId, final String userId, final String amazonUserMarketPlace) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, String> payload = new HashMap<String, String>();
					payload.put("purchase", purchase);
					payload.put("order_sn", orderSn);
					payload.put("receipt_id", receiptId);
					payload.put("user_id", userId);
					payload.put("amazonUserMarketPlace", amazonUserMarketPlace);

					payload.put("is_sandbox", Constant.purchaseExtra);
					String url = Constant.platformURL;
					String res = XinydUtils.makeRequest(url, payload,"complete_amazon_order_new");
					XinydUtils.logE("complete_amazon_order_new res: "+res);
					// Cleared as soon as any reply arrives, whether it succeeded or failed; if
					// makeRequest throws, the catch is reached first and the flag stays set.
					isPurchase=false;
					JSONObject data = new JSONObject(res);
					int error_code = data.optInt("error_code", -1);
					if (error_code == 0) {
						// Only a zero error_code confirms fulfillment to Amazon and moves the
						// order to status 3; any other result leaves the stored status unchanged,
						// so a later purchase update retries it.
						PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
						amazonOrder.setStatus(3);
						AmazonOrderDBManager.updateOrder(Constant.activity, amazonOrder);
						ExtraOrderDBManager.insertExtraOrder(amazonOrderSn);
					} else {
						final String errMsg = data.optString("error_msg", XinydUtils.getWords("getpaymentFailed"));
						// The toast is posted to the UI thread because this code runs on the
						// worker thread.
						Constant.activity.runOnUiThread(new Runnable() {
							public void run() {
								if(isPurchase) {
									XinydToastUtil.showMessage(Constant.activity, errMsg);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
