/*
 * Runs one in-app order through the local order database and the Google Play billing helper as a
 * background task. doInBackground reads the stored order by its order number and branches on its
 * status. Status 2 is sent to the platform server for delivery. Status 0 or 1 sets up IabHelper
 * and queries owned items, then either consumes an owned purchase or starts a new purchase flow.
 * The purchase callback records status 1 and consumes, and the consume callback records status 2;
 * each then calls completeGoogleOrder, which marks status 3 once the server accepts. All outcomes
 * go to the shared listener in Constant, and the callbacks share the waiting dialog, the helper
 * and the callback flags.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.db.MissingOrderDBManager;
import com.bravalio.platform.android.google.IabHelper;
import com.bravalio.platform.android.google.IabResult;
import com.bravalio.platform.android.google.Inventory;
import com.bravalio.platform.android.google.Purchase;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.Order;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one order number. The constructors only record data and register the
 * instance; nothing reaches billing until the task is executed. The three listener fields stay
 * null until doInBackground assigns them.
 */
public class GooglePlayPurchaseHelper extends AsyncTask<Void, Void, Void>{
	
	/**
	 * Assigned in doInBackground before startSetup, because the setup callback passes it straight
	 * to queryInventoryAsync.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null; //查询已拥有商品的回调
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;//购买完成的回调
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = null;  //消费完成的回调
	
	private Goods goods;
	/**
	 * Stays -1 unless the Goods constructor sets it. The purchase and consume callbacks copy it
	 * into the order records they create.
	 */
	private int product_id = -1;
	private String uid = "";
	/**
	 * Request code passed to every purchase and subscription flow launched here.
	 */
	public final static int RC_REQUEST = 10001;
	private Activity activity = null;
	/**
	 * When set, the constructor writes a status-0 order. An owned subscription then relaunches the
	 * subscription flow, and when nothing is owned a purchase may start outside the purchase
	 * activity.
	 */
	private boolean isDirectBuying = false;
	/**
	 * Selects the subscription flow and the "subs" order type. Subscriptions skip consumption and
	 * go straight to completeGoogleOrder.
	 */
	private boolean isSubscribe = false;
	/**
	 * Chooses which server path completeGoogleOrder takes.
	 */
	private boolean isNewComplete = false;
	/**
	 * Set on entry to the purchase callback and never reset. A watchdog thread reads it 30 seconds
	 * after launch, but only to decide whether to write a log line.
	 */
	private boolean isIntoPurchaseFinishedListener = false;
	private boolean isIntoConsumeFinishedListener = false;
	private String SKU = "";
	private String orderId = "";
	/**
	 * Shown from UI-thread runnables, and checked and dismissed on every failure and success path
	 * below.
	 */
	private Dialog waitingDialog = null; //转圈圈
	
	private IabHelper mHelper = null;
	
	/**
	 * Used for a make-up run of an order that should already be in the database, so it writes no
	 * order itself.
	 */
	public GooglePlayPurchaseHelper(Activity activity, String SKU,
			String orderId, String uid) {
		this.activity = activity;
		this.SKU = SKU;
		this.orderId = orderId;
		this.uid = uid;
		// Registers the instance in the shared list in Constant before any work starts.
		Constant.GooglePlayPurchaseHelpers.add(this);
		// goods is still null at this point, including when called from the Goods constructor,
		// which assigns goods only after this constructor returns.
		SDKLog.writeLogTOFile("GooglePlayPurchaseHelper make up purchase: {"
				+ "good:" + this.goods + ","
				+ "uid:" + uid+ ","
				+ "GooglePlayPurchaseHelper:["+this.toString()+"]}", 0);
	}
	
	public GooglePlayPurchaseHelper(Activity activity, String SKU,
			String orderId, String uid, boolean isDirectBuying,
			boolean isSubscribe, boolean isNewComplete) {
		this(activity, SKU, orderId, uid);
		this.isDirectBuying = isDirectBuying;
		this.isSubscribe = isSubscribe;
		this.isNewComplete = isNewComplete;
		// Seven-argument Order: third argument is the status (0 here) and fourth the product id
		// (-1), matching how the callbacks build orders.
		if (isDirectBuying) {
			OrderDBManager.updateOrder(activity, new Order(uid,
					orderId, 0, -1, "", SKU, isSubscribe ? "subs" : ""));
			SDKLog.writeLogTOFile("GooglePlayPurchaseHelper directBuying: {"
					+ "good:" + this.goods + ","
					+ "uid:" + uid+ ","
					+ "GooglePlayPurchaseHelper:["+this.toString()+"]}", 0);
		}
		
	}

	/**
	 * New purchase from a Goods item: the SKU comes from goods.getExtra() and the product id from
	 * the goods. The order is written before execution so doInBackground finds it.
	 */
	public GooglePlayPurchaseHelper(Activity activity, Goods goods,
			String orderId,
			String uid)
	{
		this(activity,
			 goods.getExtra(),// SKU
			 orderId,
			 uid
		);
		
		this.goods = goods;
		this.product_id = goods.getProduct_id();
		
		// Writes the order before the task runs; otherwise doInBackground would find no order and
		// report "Can not find this order".
		OrderDBManager.updateOrder(activity, new Order(uid,
				orderId,
				this.product_id,
				this.SKU)); // 构造order对象,商品对应，用户对应，还有订单号
		
		SDKLog.writeLogTOFile("GooglePlayPurchaseHelper new purchase: {"
				+ "good:" + this.goods + ","
				+ "uid:" + uid +","
				+ "GooglePlayPurchaseHelper:["+this.toString()+"]}", 0);
	}

	@Override
	public String toString() {
		String str = "";		
		str += "activity : ";
		// Compares by reference against the two activities held in Constant, so any other activity
		// instance shows as unknown.
		if(this.activity == Constant.activity){
			str += " main activity,";
		}else if(this.activity == Constant.purchaseActivity){
			str += " purchase activity,";
		}else{
			str += " unknown activity,";
		}
		
		str += "SKU : "+this.SKU+ ",orderID : "+this.orderId;
		return str;
	}

	
	
	/**
	 * 在转圈圈
	 */
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground. For any activity other than
		// Constant.purchaseActivity the dialog reference is cleared. For the purchase activity,
		// the posted runnable creates and shows a new loading dialog only when a dialog object
		// already exists and is not showing.
		if (this.activity != Constant.purchaseActivity) {
			this.waitingDialog = null;
		} else if (this.activity.equals(Constant.purchaseActivity)) {
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					if ((waitingDialog == null)
							|| (waitingDialog.isShowing()))
						return;
					waitingDialog = XinydUtils.createLoadingDialog(activity,
							XinydUtils.getWords("processing"));
					waitingDialog.show();
				}
			});
		}
		super.onPreExecute();
	}

	/**
	 * Branches on the stored order status. A missing order, a negative status, or a status of 3 or
	 * more gives -1. Status 2 goes to the server. Status 0 or 1 enters billing. In the billing
	 * branch this returns as soon as startSetup is called, and the rest of the flow continues in
	 * the listeners.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		final Order order = OrderDBManager.getOrderBySn(activity, orderId);//获取数据库中对应的订单
		if (order == null) {
			if (Constant.mXinydGooglePlayPurchaseListener != null) {
				Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
						"Can not find this order");
			}
		} else {
			final int status = order.getOrderStatus();
			// Example: status 3 (already delivered) or -1 stops here. Status 2 takes the server
			// branch. Status 0 or 1 falls through to billing.
			if ((status >= 3) || (status < 0)) {
				if (Constant.mXinydGooglePlayPurchaseListener != null) {
					Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
							"Order status is illegal");
				}
			} else if (status == 2) {
				// Status 2 means consumption was recorded but delivery was not confirmed, so the
				// stored purchase JSON, order number and store order id are resent.
				final Map<String, String> payload = new HashMap<String, String>();
				payload.put("purchase", order.getPurchaseData());
				payload.put("order_sn", order.getOrderSn());
				payload.put("tradeseq", order.getTradeseq());
				try {
					String r = XinydUtils.makeRequest(Constant.platformURL, payload,
							XinydMid.mid("complete_google_order"));
					int retcode = new JSONObject(r).getInt("error_code");
					int loop = 1;
					XinydUtils.logE("order_sn:" + order.getOrderSn() + "r:"+r);
					SDKLog.writeLogTOFile("GooglePlayPurchaseHelper doInBackground: start consumed order"
							+ "{order_sn:"+ order.getOrderSn()+","
								+ "r:"+r+"}", 0);
					
					// One request plus up to two retries. If every reply is non-zero, loop goes
					// 1→2→3 and three requests are made in total.
					while (retcode != 0 && loop <= 2) { // 重试2次
						r = XinydUtils.makeRequest(Constant.platformURL, payload,
								XinydMid.mid("complete_google_order"));
						retcode = new JSONObject(r).getInt("error_code");
						loop++;
						XinydUtils.logE("order_sn:" + order.getOrderSn() + "r:"+r);
					}
					
					// On failure the order keeps status 2, so a later run of this task sends it
					// again.
					if (retcode != 0) { //请求失败
						SDKLog.writeLogTOFile("GooglePlayPurchaseHelper doInBackground: consumed order fail"
								+ "{r:"+r+"}", 1);
						XinydPurchaseUtils.complain(activity, XinydUtils.getWords("offerFailed"));
						if (Constant.mXinydGooglePlayPurchaseListener != null)
							Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
									"Can not offer items");
						if ((waitingDialog != null)
								&& (waitingDialog.isShowing()))
							waitingDialog.dismiss();
					}else { //请求成功,提示充值完成，更新数据
						// Removes the missing-order record keyed by the store order id, then sets
						// status 3. A repeat run will then see an illegal status instead of
						// delivering twice.
						MissingOrderDBManager.getInstance_2(activity).deletePurchasedInfo(order.getTradeseq());
						SDKLog.writeLogTOFile("GooglePlayPurchaseHelper doInBackground: consumed order success"
								+ "{order_sn:"+ order.getOrderSn()+","
									+ "r:"+r+"}", 0);
						OrderDBManager.updateOrderStatus(activity, orderId, 3);
						XinydPurchaseUtils.complain(activity, XinydUtils.getWords("offerSuccess"));
						if (Constant.mXinydGooglePlayPurchaseListener != null)
							Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(1,
									"offer Success");
						if ((waitingDialog != null)
								&& (waitingDialog.isShowing()))
							waitingDialog.dismiss();
					}
				} catch (IOException e) {
					e.printStackTrace();
					SDKLog.writeLogToFile("IOException - GooglePlayPurchaseHelper:doInBackground ",
							2, e);
					XinydPurchaseUtils.complain(activity, XinydUtils.getWords("offerException"));
					if (Constant.mXinydGooglePlayPurchaseListener != null)
						Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
								"offer exception");
					if ((waitingDialog != null)
							&& (waitingDialog.isShowing()))
						waitingDialog.dismiss();
				} catch (JSONException e) {
					SDKLog.writeLogToFile("JSONException - GooglePlayPurchaseHelper:doInBackground ",
							2, e);
					XinydPurchaseUtils.complain(activity,
							XinydUtils.getWords("offerException"));
					if (Constant.mXinydGooglePlayPurchaseListener != null) {
						Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
								"offer exception");
					}

					if ((waitingDialog != null)
							&& (waitingDialog.isShowing())) {
						waitingDialog.dismiss();
					}
				}
			} else {
				
				/**
				 * Query inventory - 查询已经拥有的商品
				 * */
				this.mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (mHelper == null) { 
							if (Constant.mXinydGooglePlayPurchaseListener != null)
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
										"IabHelper missed");
							if ((waitingDialog != null)
									&& (waitingDialog.isShowing())) {
								waitingDialog.dismiss();
							}
						}else if (result.isFailure()) {
							String resultString = result.toString();
							SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: QueryInventory fail"
									+ "{result:"+resultString+"}", 1);
							
							XinydPurchaseUtils.complain(activity,
									XinydUtils.getWords("inventoryFailed") + result);
							if (Constant.mXinydGooglePlayPurchaseListener != null)
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
										"inventory failed");
							if ((waitingDialog != null)
									&& (waitingDialog.isShowing())) {
								waitingDialog.dismiss();
							}
							// Clears the shared buying flag, as the setup failure and the purchase
							// callback also do.
							Constant.googleplayBuyingFlag = false;
						} else {
							inventory.getAllPurchases();
							// An owned purchase's developer payload holds the order number that
							// was passed as the payload when its flow was launched.
							Purchase gasPurchase = inventory.getPurchase(SKU);
							
							// 已经拥有这个物品（之前已购）
							if (gasPurchase != null) {
								// have product,need consume first
								Order o = OrderDBManager.getOrderBySn(activity, gasPurchase.getDeveloperPayload());
								// The matching record becomes status 1 with the purchase JSON and
								// store order id. If no record exists, a new status-1 record is
								// built for the current user with product id 0.
								if (o != null) {
									o.setOrderStatus(1);//购买完成
									o.setPurchaseData(gasPurchase.getOriginalJson());
									o.setTradeseq(gasPurchase.getOrderId());
									SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: had Purchased, has order in DB:{ "
											+ o.toString()+"}", 0);
								}else{
									o = new Order(Constant.CURRENT_USER.getUserId(), 
											gasPurchase.getDeveloperPayload(),// developerPayload是我们自己的订单号
											1,   // 当前的订单状态
											0,
											gasPurchase.getOriginalJson(),
											gasPurchase.getOrderId(),// 从Google Play得到的订单号
											isSubscribe ? "subs" : "");
									SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: had Purchased, no order in DB", 0);
								}
								OrderDBManager.updateOrder(activity, o);
								XinydUtils.logE("have product,start consuming");
								SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: had Purchased,start consume"
										+ "{gasPurchase:"+gasPurchase.toString()+"}", 0);
								// Owned subscriptions are never consumed. Only direct buying
								// relaunches the flow; otherwise the listener stops after logging.
								if (isSubscribe) {
									if (isDirectBuying) {
										mHelper.launchSubscriptionPurchaseFlow(activity, SKU,
												RC_REQUEST,
												mPurchaseFinishedListener, orderId);
									}
								} else {
									// Consumes the owned item; the result arrives in
									// mConsumeFinishedListener, which moves the order to status 2
									// and on to the server.
									mHelper.consumeAsync(inventory.getPurchase(SKU),
											mConsumeFinishedListener);
								}
								
								SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished return, go to OnConsumeFinishedListener", 0);
								// Watchdog: sleeps 30 seconds and only writes a log line if the
								// consume callback has not been entered. It does not cancel or
								// retry anything.
								new Thread(){
									public void run() {
										try {
											sleep(30000L);
											if(!isIntoConsumeFinishedListener){
												SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: had Purchased,start consume, after 30s don't into OnConsumeFinishedListener", 0);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							} else {
								// Nothing owned, outside the purchase activity and not direct
								// buying: the order is set to status 4 and no purchase is started.
								if (activity != Constant.purchaseActivity && !isDirectBuying) {
									Order order = OrderDBManager.getOrderBySn(activity, orderId);
									if (order != null) {
										order.setOrderStatus(4);
										OrderDBManager.updateOrder(activity, order);
									}
								} else {
									// Before buying, an order already at status 1 or higher stops
									// the flow, so one order number is not charged twice. Lookup
									// exceptions are ignored and the purchase goes ahead.
									try {
										Order order = OrderDBManager.getOrderBySn(activity,
												orderId);
										if ((order != null) && (order.getOrderStatus() >= 1)) {
											SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: find old order and stop purchasing"
													+ "{activity:" + Constant.purchaseActivity
													+ ",SKU:" + SKU + ",RC_REQUEST:" + RC_REQUEST
													+ ",orderId:" + orderId + "}", 0);
											return;
										}
									} catch (Exception ignored) {
									}
									XinydUtils.logE("no product,start purchasing");
									
									// 开启了购买
									try {
										SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: no Purchased, start purchase"
												+ "{activity:" + Constant.purchaseActivity
												+ ",SKU:0" + SKU + ",RC_REQUEST:" + RC_REQUEST
												+ ",orderId:" + orderId + "}", 0);
										// orderId is passed as the developer payload, which the
										// callbacks use to find the order again. The result goes
										// to mPurchaseFinishedListener.
										if (isSubscribe) {
											XinydUtils.logE("=======buy subscribe==========");
											mHelper.launchSubscriptionPurchaseFlow(activity, SKU,
													RC_REQUEST, mPurchaseFinishedListener, orderId);
										} else {
											mHelper.launchPurchaseFlow(activity, SKU, RC_REQUEST,
													mPurchaseFinishedListener, orderId);
										}
										SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: no Purchased, onQueryInventoryFinished return, go to OnIabPurchaseFinishedListener ", 0);
										new Thread() {
											public void run() {
												try {
													sleep(30000L);
													if (!isIntoPurchaseFinishedListener)
														SDKLog.writeLogTOFile("IabHelper.onQueryInventoryFinished: no Purchased,start Purchase, after 30s don't into OnIabPurchaseFinishedListener， orderId:{" + orderId + "}", 0);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}.start();
									} catch (Exception e) {
										SDKLog.writeLogToFile("Exception - GooglePlayPurchaseHelper:OnIabPurchaseFinishedListener.", 2, e);
									}
									// Runs after a launch whether or not it threw, but not after
									// the early return for an order already at status 1 or more.
									XinydGoogleUtils.unlockBuyButtons();
								}
							}
						}
					}
				};
				
				// Callback for when a purchase is finished
				mPurchaseFinishedListener  = new IabHelper.OnIabPurchaseFinishedListener() {
					// Records a matching purchase, then consumes it or completes a subscription.
					// The failure check at the end runs independently of that block.
					public void onIabPurchaseFinished(IabResult result,
							Purchase purchase) {
						// Marked before anything else so the 30-second watchdog sees the callback
						// arrived.
						isIntoPurchaseFinishedListener = true;
						SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener:get call back, result: "+result.toString(), 0);
						XinydUtils.logE("purchase finished");
						Constant.googleplayBuyingFlag = false;

						// Same dialog handling as in onPreExecute; it applies only in the purchase
						// activity.
						if (activity.equals(Constant.purchaseActivity)) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if ((waitingDialog == null)
											|| (waitingDialog.isShowing()))
										return;
									waitingDialog = XinydUtils.createLoadingDialog(
											activity,
											XinydUtils.getWords("processing"));
									waitingDialog.show();
								}
							});
						}
						
						// Only a purchase for this helper's SKU in purchase state 0 is recorded. A
						// null purchase, or one for another SKU, leaves the database untouched,
						// and only the failure check below applies.
						if ((purchase != null)
								&& (purchase.getSku() != null)
								&& (purchase.getSku().equals(SKU))
								&& (purchase.getPurchaseState() == 0)) {
							// Looked up by the purchase's payload rather than this.orderId, so the
							// record updated is the one whose order number travelled with the
							// purchase.
							Order order = OrderDBManager.getOrderBySn(activity,
									purchase.getDeveloperPayload());
							
							if (order == null) {
								order = new Order(
										uid, purchase.getDeveloperPayload(), 1,
										product_id, purchase.getOriginalJson(),
										purchase.getOrderId(),
										isSubscribe ? "subs" : "");
								OrderDBManager.updateOrder(activity, order);
							}else{
								order.setOrderStatus(1);
								order.setPurchaseData(purchase.getOriginalJson());
								order.setTradeseq(purchase.getOrderId());
								OrderDBManager.updateOrder(activity, order);
							}
							
							// Keeps payload, store order id and JSON in the missing-order store.
							// That store is cleared by store order id once the server confirms
							// delivery. Exceptions are only printed, so consumption still
							// proceeds.
							try {
								MissingOrderDBManager.getInstance_2(activity).insertPurchasedInfo(
										purchase.getDeveloperPayload(),
										purchase.getOrderId(),
										purchase.getOriginalJson());
							} catch (Exception e) {
								e.printStackTrace();
							}

							SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener: Purchase finished"
									+ "{purchase:" + purchase.toString() + ","
										+ "order:[user_id:"+order.getUserId()+","
										+ "order_sn:"+order.getOrderSn()+","
										+ "product_id"+order.getProductId() + "]}" ,0);
							if (mHelper == null) {
								SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener: Purchase finished"
										+ "mHelper is null,can't start consume", 1);
								XinydPurchaseUtils.complain(activity,
										XinydUtils.getWords("purchaseFailed"));
								if (Constant.mXinydGooglePlayPurchaseListener != null)
									Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
											"IabHelper missed");
								if ((waitingDialog != null)
										&& (waitingDialog.isShowing()))
									waitingDialog.dismiss();
							} else {
								XinydUtils.logE("start consuming");
								SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener: start consume"
										+ "{purchase:" + purchase.toString() + ","
											+ "order:[user_id:"+order.getUserId()+","
											+ "order_sn:"+order.getOrderSn()+","
											+ "product_id"+order.getProductId() + "]}" ,0);
								// Subscriptions skip consumption. The payload, store order id and
								// JSON go straight to completeGoogleOrder; the local orderId here
								// shadows the field.
								if (isSubscribe) {
									XinydUtils.logE("-------------> isSubscribe: "
											+ isSubscribe);
									String orderId = purchase
											.getDeveloperPayload();
									String tradeseq = purchase.getOrderId();
									String purchaseData = purchase
											.getOriginalJson();
									completeGoogleOrder(orderId, purchaseData,
											tradeseq);
								} else {
									// Consumables are consumed first; the server call happens in
									// the consume callback.
									mHelper.consumeAsync(purchase,
											mConsumeFinishedListener);
								}
								SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener return, go to OnConsumeFinishedListener",0);
								// Watchdog like the one after the inventory query. It only logs,
								// and since the flag is never reset, it stays quiet once any
								// consume callback has run on this instance.
								new Thread(){
									public void run() {
										try {
											sleep(30000L);
											if(!isIntoConsumeFinishedListener){
												SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener:start consume, after 30s don't into OnConsumeFinishedListener",0);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						}
						// Runs whether or not the block above recorded a purchase, so a failed
						// result always reports -1 and shows purchaseFailed.
						if (result.isFailure()) {
							SDKLog.writeLogTOFile("IabHelper.OnIabPurchaseFinishedListener:  Purchase failed"
									+"{result:"+result.toString()+"}", 0);
							XinydPurchaseUtils.complain(activity,
									XinydUtils.getWords("purchaseFailed"));
							if (Constant.mXinydGooglePlayPurchaseListener != null) {
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
										"Purchase failed");
							}
							if ((waitingDialog != null)
									&& (waitingDialog.isShowing()))
								waitingDialog.dismiss();
						}
					}
				};
				
				// The same instance is passed back to consumeAsync on a retry, so count persists
				// across attempts for this helper.
				this.mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
					// Number of failed consume results seen by this listener.
					int count = 0;

					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						isIntoConsumeFinishedListener = true;
						SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener:get call back", 0);
						XinydUtils.logE("consume finished");
						
						if (mHelper == null) {
							SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener:mHelper is null,can't start consume",1);
							if (Constant.mXinydGooglePlayPurchaseListener != null)
								Constant.mXinydGooglePlayPurchaseListener
										.onGooglePlayPurchaseComplete(-1,
												"IabHelper missed");
							if ((waitingDialog != null)
									&& (waitingDialog.isShowing()))
								waitingDialog.dismiss();
						} else {
							String orderId, tradeseq, purchaseData;
							
							// Status 2 is stored before the server call. If delivery then fails or
							// the app stops, a later run of this task with status 2 resends it.
							if (result.isSuccess()) {
								SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener:consume result is success, result:{"+result.toString()+"}",2);
								SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener:consume result is success, result response: "+(result == null ? "null" : result.getResponse() + ", result message: " + result.getMessage()),2);
								orderId = purchase.getDeveloperPayload();
								tradeseq = purchase.getOrderId();
								purchaseData = purchase.getOriginalJson();

								// 消费成功，订单状态改为2
								Order order = OrderDBManager.getOrderBySn(activity, orderId);
								// When no record exists, a new status-2 order is written with an
								// empty type. The local order stays null, so the detailed success
								// log below is skipped.
								if (order == null) {
									SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result isSuccess: no order in DBManager",0);
									OrderDBManager.updateOrder(activity,
											new Order(uid, orderId, 2,
													product_id, purchase
															.getOriginalJson(),
													purchase.getOrderId(), "")); 
								} else {
									SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result isSuccess: had order in DBManager",0);
									order.setOrderStatus(2);
									order.setPurchaseData(purchaseData);
									order.setTradeseq(tradeseq);
									OrderDBManager.updateOrder(activity, order);
								}
								if(order!=null){
									SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener Success:{order:[user_id:"+order.getUserId()+","
											+ "order_sn:"+order.getOrderSn()+","
											+ "product_id"+order.getProductId()+","
											+ "purchase_data"+order.getPurchaseData()+","
											+ "tradeseq"+order.getTradeseq()+"]}",0);
								}
								completeGoogleOrder(orderId, purchaseData,tradeseq);
								
							} else {
								// Example: the first failure makes count 1 and retries
								// consumeAsync, or, for a subscription, completes directly. A
								// second failure makes count 2, records status 2 anyway and calls
								// completeGoogleOrder.
								count++;
								SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener:consume result is false, result:{"+result.toString()+"}",2);
								SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener:consume result is false. result response: "+(result == null ? "null" : result.getResponse() + ", result message: " + result.getMessage()),2);
								XinydPurchaseUtils.complain(activity,
										XinydUtils.getWords("consumeFailed"));
								if(count<=1){
									if(isSubscribe){
										XinydUtils.logE("-------------> isSubscribe: "+isSubscribe);
										orderId = purchase.getDeveloperPayload();
										tradeseq = purchase.getOrderId();
										purchaseData = purchase.getOriginalJson();
										completeGoogleOrder(orderId, purchaseData, tradeseq);
									}else{
										mHelper.consumeAsync(purchase, this);
									}
								}else{
									orderId = purchase.getDeveloperPayload();
									tradeseq = purchase.getOrderId();
									purchaseData = purchase.getOriginalJson();
									Order order = OrderDBManager.getOrderBySn(activity, orderId);
									if (order == null) {
										SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result is false: no order in DBManager",0);
										OrderDBManager.updateOrder(activity,
												new Order(uid, orderId, 2,
														product_id, purchase
																.getOriginalJson(),
														purchase.getOrderId(), "")); 
									} else {
										SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result is false: had order in DBManager",0);
										order.setOrderStatus(2);
										order.setPurchaseData(purchaseData);
										order.setTradeseq(tradeseq);
										OrderDBManager.updateOrder(activity, order);
									}
									if(order!=null){
										SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result is false:{order:[user_id:"+order.getUserId()+","
												+ "order_sn:"+order.getOrderSn()+","
												+ "product_id"+order.getProductId()+","
												+ "purchase_data"+order.getPurchaseData()+","
												+ "tradeseq"+order.getTradeseq()+"]}",0);
									}
									completeGoogleOrder(orderId, purchaseData,tradeseq);
								}

								// Sent on every failed result, including a first failure whose
								// retry is still pending. The listener can therefore receive -1
								// before a later success.
								if (Constant.mXinydGooglePlayPurchaseListener != null)
									Constant.mXinydGooglePlayPurchaseListener
											.onGooglePlayPurchaseComplete(-1,
													"consume failed");
								if ((waitingDialog != null)
										&& (waitingDialog.isShowing())) {
									waitingDialog.dismiss();
								}
							}

							if ((waitingDialog != null)
									&& (waitingDialog.isShowing()))
								waitingDialog.dismiss();
						}
					}
				};
				
				// Set up the helper
				this.mHelper = new IabHelper(activity,
						Constant.base64EncodedPublicKey);
				this.mHelper.enableDebugLogging(Constant.isDebugMode); // SDK的调试模式
				
				// Setup is started only after all three listeners are assigned, because its
				// callback chains into the inventory query, then the purchase, then the consume
				// listener.
				this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						XinydUtils.logE("startSetup result: " + result.toString());
						XinydUtils.logE("startSetup result: " + result.getResponse());

						// A setup failure ends the flow: -1 to the listener, dialog dismissed,
						// buying flag cleared, and setupFailed shown.
						if (!result.isSuccess()) {
							XinydUtils.logE("IabHelper.OnIabSetupFinishedListener: IabResult setup fail"+"{result:"+result.toString()+"}");
							SDKLog.writeLogTOFile("IabHelper.OnIabSetupFinishedListener: IabResult setup fail"+"{result:"+result.toString()+"}",0);
							if (Constant.mXinydGooglePlayPurchaseListener != null)
								Constant.mXinydGooglePlayPurchaseListener
										.onGooglePlayPurchaseComplete(-1,
												"IabHelper startSetup failed");
							if ((waitingDialog != null)
									&& (waitingDialog.isShowing()))
								waitingDialog.dismiss();
							Constant.googleplayBuyingFlag = false;
							XinydPurchaseUtils.complain(activity,
									XinydUtils.getWords("setupFailed"));
						} else if (mHelper == null) {
							SDKLog.writeLogTOFile("IabHelper.OnIabSetupFinishedListener: "+"{result:"+result.toString()+",mHelper:"+mHelper.toString()+"}",0);
							if (Constant.mXinydGooglePlayPurchaseListener != null) {
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1,
										"IabHelper missed");
							}
							if ((waitingDialog != null)
									&& (waitingDialog.isShowing())) {
								waitingDialog.dismiss();
							}
						} else {
							// An exception from starting the query is only logged; no listener is
							// told and the dialog is left as it is.
							try {
								mHelper.queryInventoryAsync(mGotInventoryListener);
							} catch (Exception e) {
								SDKLog.writeLogToFile("Exception - GooglePlayPurchaseHelper:QueryInventoryFinishedListener", 2, e);
							}
						}
					}
				});
				
			}
		}
		return null;
	}

    /**
     * Runs on the UI thread when doInBackground returns. In the billing branch that is right after
     * startSetup, so this dismissal does not wait for the billing callbacks.
     */
    @Override
    protected void onPostExecute(Void result) {
		if ((waitingDialog != null) && (waitingDialog.isShowing()))
			this.waitingDialog.dismiss();
		super.onPostExecute(result);
    }
		
	
	public String getOrderId() {
		return orderId;
	}
	
	/**
	 * Null until doInBackground reaches the billing branch; the status-2 and error branches never
	 * create a helper.
	 */
	public IabHelper getmHelper() {
		return mHelper;
	}
	
	/**
	 * Delivers a purchase to the platform server. On success it removes the missing-order record,
	 * sets status 3, refreshes Constant.gppf when present and reports 1. It is called from both
	 * the purchase and consume callbacks, with the order number taken from the purchase payload.
	 */
	public void completeGoogleOrder(final String orderId, final String purchaseData, final String tradeseq){
		XinydUtils.logE("completeGoogleOrder orderId: "+orderId);
		XinydUtils.logE("completeGoogleOrder purchaseData: "+purchaseData);
		XinydUtils.logE("completeGoogleOrder tradeseq: "+tradeseq);
		XinydUtils.logE("isNewComplete: "+isNewComplete);
		// This path sends a single request on a plain thread with no retry. On failure it shows
		// the server's error_msg, or the localized default, and the order keeps its earlier
		// status.
		if(isNewComplete){ //新接口
			new Thread(new Runnable() {
				public void run() {
					Map<String, String> payload = new HashMap<String, String>();
					payload.put("os_type", "android");
					payload.put("purchase", purchaseData);
					payload.put("order_sn", orderId);
					payload.put("tradeseq", tradeseq);
					try {
						String res = XinydUtils.makeRequest(Constant.platformURL, payload, "complete_google_order_new");
						XinydUtils.logE("complete res: "+res);
						JSONObject rJsonObject = new JSONObject(res);
						int retcode = rJsonObject.getInt("error_code");
						
						if (retcode != 0) {
							// optString falls back to the localized text when the reply has no
							// error_msg.
							XinydToastUtil.showMessage(activity, rJsonObject.optString("error_msg",XinydUtils.getWords("initial_order_failed")));
						}else{
							MissingOrderDBManager.getInstance_2(activity).deletePurchasedInfo(tradeseq);
							OrderDBManager.updateOrderStatus(activity, orderId, 3);
							SDKLog.writeLogTOFile("GooglePlayPurchaseHelper:"
									+ "OnConsumeFinishedListener result is false: " +
											"updateOrderStatus{orderId1:"
											+ orderId+",status:"+3+"}",0);
							
							if (Constant.gppf != null) Constant.gppf.refreshFirstDouble();
							
							XinydPurchaseUtils.complain(activity, XinydUtils.getWords("offerSuccess"));
							if (Constant.mXinydGooglePlayPurchaseListener != null) {
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(1, "offer success");
							}
						}
						SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result is " +
								"false COMPLETE_GOOGLE_ORDER:{res:"+res.toString()+"}",0);
					} catch (IOException e) {
						SDKLog.writeLogToFile("IOException - GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false COMPLETE_GOOGLE_ORDER",2, e);
						XinydToastUtil.showMessage(activity,XinydUtils.getWords("initial_order_failed"));
					} catch (JSONException e) {
						SDKLog.writeLogToFile("JSONException - GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false COMPLETE_GOOGLE_ORDER",2, e);
						XinydToastUtil.showMessage(activity,XinydUtils.getWords("initial_order_failed"));
					}
					
				}
			}).start();
		}else{
			// This path uses an AsyncTask whose request name depends on isSubscribe. It sends one
			// request plus up to three retries: loop 1, 2 and 3 each retry, so four requests at
			// most.
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {
					String res = "";
					Map<String, String> payload = new HashMap<String, String>();
					payload.put("os_type", "android");
					payload.put("purchase", purchaseData);
					payload.put("order_sn", orderId);
					payload.put("tradeseq", tradeseq);
					try {
						res = XinydUtils.makeRequest(Constant.platformURL, payload, isSubscribe?XinydMid.mid("complete_google_subscibe"):XinydMid.mid("complete_google_order"));
						int retcode = new JSONObject(res).getInt("error_code");
						int loop = 1;
						while (retcode != 0 && loop <= 3) { // 重试3次
							res = XinydUtils.makeRequest(Constant.platformURL, payload, isSubscribe?XinydMid.mid("complete_google_subscibe"):XinydMid.mid("complete_google_order"));
							retcode = new JSONObject(res).getInt("error_code");
							loop++;
						}
						SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener result is " +
								"false COMPLETE_GOOGLE_ORDER:{res:"+res.toString()+"}",0);
					} catch (IOException e) {
						SDKLog.writeLogToFile("IOException - GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false COMPLETE_GOOGLE_ORDER",2, e);
						try {
							if (isNewComplete) {
								res = XinydUtils.makeRequest(Constant.platformURL, payload, "complete_google_order_new");
							}else{
								res = XinydUtils.makeRequest(Constant.platformURL, payload, isSubscribe?XinydMid.mid("complete_google_subscibe"):XinydMid.mid("complete_google_order"));
							}
							int retcode = new JSONObject(res).getInt("error_code");
							int loop = 1;
							while (retcode != 0 && loop <= 3) { // 重试3次
								res = XinydUtils.makeRequest(Constant.platformURL, payload, isSubscribe?XinydMid.mid("complete_google_subscibe"):XinydMid.mid("complete_google_order"));
								retcode = new JSONObject(res).getInt("error_code");
								loop++;
							}
						} catch (Exception e2) {
							SDKLog.writeLogToFile("IOException2 - GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false COMPLETE_GOOGLE_ORDER",2, e);
						}
					} catch (JSONException e) {
						SDKLog.writeLogToFile("JSONException - GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false COMPLETE_GOOGLE_ORDER",2, e);
						try {
							res = XinydUtils.makeRequest(Constant.platformURL, payload, isSubscribe?XinydMid.mid("complete_google_subscibe"):XinydMid.mid("complete_google_order"));
							int retcode = new JSONObject(res).getInt("error_code");
							int loop = 1;
							while (retcode != 0 && loop <= 3) { // 重试3次
								res = XinydUtils.makeRequest(Constant.platformURL, payload, isSubscribe?XinydMid.mid("complete_google_subscibe"):XinydMid.mid("complete_google_order"));
								retcode = new JSONObject(res).getInt("error_code");
								loop++;
							}
						} catch (Exception e2) {
							SDKLog.writeLogToFile("JSONException2 - GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false COMPLETE_GOOGLE_ORDER",2, e);
						}
					}
					
					// Holds the last reply body, or "" when no request returned. onPostExecute's
					// parse of "" throws and becomes the offerException outcome.
					return res;
				}
				
				// Runs on the UI thread. A non-zero error_code shows error_msg (or offerFailed)
				// and reports -1. Zero clears the missing-order record and sets status 3. The
				// finally block dismisses the dialog in every outcome.
				protected void onPostExecute(String result) {
					try {
						JSONObject json = new JSONObject(result);
						int retcode = json.getInt("error_code");
						String msg = json.optString("error_msg", XinydUtils.getWords("offerFailed"));
						if (retcode != 0) {
							SDKLog.writeLogTOFile("GooglePlayPurchaseHelper:OnConsumeFinishedListener result is false: " +
										"COMPLETE_GOOGLE_ORDER{res:"+result.toString()+"}",1);
							XinydPurchaseUtils.complain(activity, msg);
							if (Constant.mXinydGooglePlayPurchaseListener != null) {
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1, "offer failed");
							}
						}else{
							MissingOrderDBManager.getInstance_2(activity).deletePurchasedInfo(tradeseq);
							OrderDBManager.updateOrderStatus(activity, orderId, 3);
							SDKLog.writeLogTOFile("GooglePlayPurchaseHelper:"
									+ "OnConsumeFinishedListener result is false: " +
											"updateOrderStatus{orderId1:"
											+ orderId+",status:"+3+"}",0);
							
							// goods is non-null only when the Goods constructor created this
							// helper, so make-up and direct-buy runs skip removeChargeID.
							if (Constant.first_double_on && goods != null) {
								XinydPurchaseUtils.removeChargeID(goods);
							}
							if (Constant.gppf != null) Constant.gppf.refreshFirstDouble();
							
							XinydPurchaseUtils.complain(activity, XinydUtils.getWords("offerSuccess"));
							if (Constant.mXinydGooglePlayPurchaseListener != null) {
								Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(1, "offer success");
							}
						}
					} catch (JSONException e) {
						SDKLog.writeLogToFile("JSONException - GooglePlayPurchaseHelper:OnConsumeFinishedListener " +
								"updateOrderStatus",2, e);
						// Reached when the reply is not JSON or has no integer error_code, for
						// example when both request rounds failed and the result is "".
						XinydPurchaseUtils.complain(activity, XinydUtils.getWords("offerException"));
						if (Constant.mXinydGooglePlayPurchaseListener != null) {
							Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1, "offer failed");
						}
					}finally{
						if ((waitingDialog != null) && (waitingDialog.isShowing()))
							waitingDialog.dismiss();
					}
				};
			}.execute();
		}
		
	}
}
