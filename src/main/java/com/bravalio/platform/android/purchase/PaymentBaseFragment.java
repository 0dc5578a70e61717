/*
 * Base fragment for the purchase screen. It builds a full-screen list of goods in code, and each
 * row's price button creates an order on the platform server and passes the raw response to the
 * subclass's handleOrder. A click shows a loading dialog and runs createOrder on a new worker
 * thread. The dialog is then dismissed through the purchase activity's UI thread, and handleOrder
 * is called still on that worker thread, so subclasses post to the UI thread themselves where
 * needed. The goods list and tips text live in the inner adapter and are swapped by the refresh
 * methods, while buy buttons of payment type 1 are gathered in the shared Constant.buyButtonSet.
 */
package com.bravalio.platform.android.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydPurchaseUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentBaseFragment extends Fragment {
	/**
	 * Set true when onCreateView hands out the list; subclasses reset it when they replace the
	 * list with another screen, as WebPurchaseFragment does.
	 */
	protected boolean isInnerListViewShowing=false;
	protected RelativeLayout layout=null;
	protected ListView innerListView=null;
	protected InnerListViewAdapter adapter = null;
	/**
	 * Loading dialog shown while an order request is in flight; a new one is created on every buy
	 * click.
	 */
	protected Dialog waitingDialog = null;//loading
	
	public PaymentBaseFragment(){
		super();
		// Each construction, including the one through the two-argument constructor, empties the
		// shared set that getView fills with payment type 1 buy buttons.
		Constant.buyButtonSet.clear();
	}
	
	/**
	 * Builds the whole view tree up front with the purchase activity as context, so onCreateView
	 * only has to return it.
	 */
	public PaymentBaseFragment(ArrayList<Goods> goodsList,String tips){
		this();
		layout=new RelativeLayout(Constant.purchaseActivity);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.rgb(242, 242, 242));
		innerListView=new ListView(Constant.purchaseActivity);
		innerListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		innerListView.setDivider(new ColorDrawable(Color.rgb(136,136,136)));
		innerListView.setDividerHeight(1);
		// A transparent selector and cache hint mean tapping a row draws no highlight; rows are
		// split by one-pixel grey dividers.
		innerListView.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		innerListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		adapter = new InnerListViewAdapter(goodsList,tips);
		innerListView.setAdapter(adapter);
		layout.addView(innerListView);
	}
	/**
	 * Posts the order form for one goods item to the platform URL and returns the raw response
	 * body; the currency comes from the payment method matched by payment_id. game_data and
	 * extra_data travel as JSON strings inside the form, and a JSONException while filling them is
	 * only printed. A network failure reaches the click handler as IOException.
	 */
	public String createOrder(Goods good) throws IOException {
		HashMap<String,String> post = new HashMap<String,String>();
		post.put("pay_amount", String.valueOf(good.getPay_amount()));
		post.put("uid", Constant.CURRENT_USER.getUserId());
		post.put("game_id", String.valueOf(Constant.gameID));
		post.put("server_id", Constant.CURRENT_SERVER);
		post.put("payment_id", String.valueOf(good.getPayment_id()));
		post.put("product_id", String.valueOf(good.getProduct_id()));
		post.put("currency_name", XinydPurchaseUtils.getPaymentMethodWithPaymentID(good.getPayment_id()).getCurrency_name());
		JSONObject game_data = new JSONObject();
		try {
			game_data.put("sdk_id", String.valueOf(Constant.channelID));
			// The extra key is left out of game_data entirely when purchaseExtra is null or empty.
			if(!TextUtils.isEmpty(Constant.purchaseExtra)){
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
		return XinydUtils.makeRequest(Constant.platformURL, post, XinydMid.mid("create_order"));
	}
	/**
	 * Both refresh methods swap the adapter's list reference and redraw; they must run on the UI
	 * thread, which refreshFirstDouble arranges.
	 */
	public void refreshGoodsList(ArrayList<Goods> goodsList){
		adapter.goodsList =goodsList;
		adapter.notifyDataSetChanged();
	}
	
	public void refreshGoodsList(ArrayList<Goods> goodsList,String tips){
		adapter.goodsList =goodsList;
		adapter.tips = tips;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing unless first-double mode is on and a purchase activity exists; otherwise it
	 * posts the refresh to that activity's UI thread, since adapter changes must happen there.
	 */
	public void refreshFirstDouble(final ArrayList<Goods> goodsList, final String tips){
		if(Constant.first_double_on&&Constant.purchaseActivity!=null){
			Constant.purchaseActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refreshGoodsList(goodsList, tips);
				}
			});
		}
	}
	
	/**
	 * Called on the click's worker thread with the raw createOrder response and the goods that was
	 * clicked; it is not called when createOrder throws.
	 */
	abstract public void handleOrder(String res, Goods good);
	
	public boolean isInnerListViewShowing(){
		return isInnerListViewShowing;
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Marks the list as visible and returns the layout built in the two-argument constructor
		// instead of inflating one.
		isInnerListViewShowing=true;
		return layout;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Holds the three reusable views of one goods row and is stored as that row view's tag.
	 */
	private class ViewHolder{
		private TextView name=null;
		private TextView detail=null;
		private Button buy=null;
		public ViewHolder(TextView name,TextView detail,Button buy){
			this.name=name;
			this.detail=detail;
			this.buy=buy;
		}
	}
	/**
	 * Adapter with one row per goods plus a trailing tips row; an empty list yields a single
	 * notice row.
	 */
	private class InnerListViewAdapter extends BaseAdapter{
		
		private ArrayList<Goods> goodsList=null;
		private String tips="";
		
		public InnerListViewAdapter(ArrayList<Goods> goodsList,String tips){
			this.goodsList=goodsList;
			this.tips=tips;
		}
		@Override
		public int getCount() {
			// With 3 goods and empty tips the count is 3. With 3 goods and tips it is 4, the last
			// row being the tips row. With no goods it is 1 either way, the notice row. goodsList
			// must not be null here.
			return TextUtils.isEmpty(tips)&&goodsList.size()!=0? goodsList.size():goodsList.size()+1;
		}

		@Override
		public Goods getItem(int position) {
			// Returns a blank Goods when the list is null or empty, so the single notice row still
			// has an item at position 0.
			return goodsList==null||goodsList.size()==0?new Goods(""):goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder=null;
			// A recycled tips row is a bare TextView without a tag, so the null-tag check builds a
			// fresh goods row instead of casting it.
			if(convertView==null||convertView.getTag()==null){
				RelativeLayout baseLayout=new RelativeLayout(Constant.purchaseActivity);
				// The row is 80dp tall, and the text column fills the space left of the buy button
				// through the LEFT_OF rule on id 20481, the id given to the button below.
				baseLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(Constant.purchaseActivity, 80)));
				LinearLayout layout = new LinearLayout(Constant.purchaseActivity);
				RelativeLayout.LayoutParams layoutparams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutparams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 10), 0, 0, 0);
				layoutparams.addRule(RelativeLayout.LEFT_OF,20481);
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layout.setLayoutParams(layoutparams);
				layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView goodName = new TextView(Constant.purchaseActivity);
				ViewGroup.MarginLayoutParams nameLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				goodName.setLayoutParams(nameLayoutParams);
				goodName.setTextColor(Color.rgb(255, 135, 2));
				goodName.setTextSize(25);
				goodName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				TextView goodDetail = new TextView(Constant.purchaseActivity);
				ViewGroup.MarginLayoutParams detailLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				detailLayoutParams.setMargins(XinydUtils.dip2px(Constant.purchaseActivity, 10), 0, 0, 0);
				goodDetail.setLayoutParams(detailLayoutParams);
				goodDetail.setTextColor(Color.rgb(136, 136, 136));
				XinydUtils.SetTextViewFromLanguage(Constant.purchaseActivity, goodDetail, new int[]{10, 0},new int[]{15, 0});
				// The detail line starts hidden; only the first-double path below may fill it.
				goodDetail.setVisibility(View.GONE);
				layout.addView(goodName);
				layout.addView(goodDetail);
				baseLayout.addView(layout);
				Button buy=new Button(Constant.purchaseActivity);
				RelativeLayout.LayoutParams gbuyLayoutParams=new RelativeLayout.LayoutParams(XinydUtils.dip2px(Constant.purchaseActivity, 120), XinydUtils.dip2px(Constant.purchaseActivity,45));
				gbuyLayoutParams.setMargins(0, 0, XinydUtils.dip2px(Constant.purchaseActivity, 10), 0);
				gbuyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				gbuyLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				buy.setLayoutParams(gbuyLayoutParams);
				buy.setId(20481);
				buy.setSingleLine();
				StateListDrawable drawableLetfBottom = new StateListDrawable();
				// The pressed state is added before enabled because a StateListDrawable uses the
				// first matching state; both images are looked up by name in
				// Constant.resPackageName.
				drawableLetfBottom.addState(new int[] { android.R.attr.state_pressed }, Constant.purchaseActivity.getResources().getDrawable(Constant.purchaseActivity.getResources().getIdentifier("purchase_buy_selected", "drawable", Constant.resPackageName)));
				drawableLetfBottom.addState(new int[] { android.R.attr.state_enabled }, Constant.purchaseActivity.getResources().getDrawable(Constant.purchaseActivity.getResources().getIdentifier("purchase_buy", "drawable", Constant.resPackageName)));
				buy.setBackgroundDrawable(drawableLetfBottom);
				baseLayout.addView(buy);
				
				convertView=baseLayout;
				viewHolder = new ViewHolder(goodName, goodDetail, buy);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			// With no goods, the button is hidden and the change-payment notice is shown in the
			// name field at size 15.
			if(goodsList.size()==0){
				viewHolder.buy.setVisibility(View.GONE);
				XinydUtils.logE("no goods here");
				viewHolder.name.setText(XinydUtils.getWords("plzchangeanotherway"));
				viewHolder.name.setTextSize(15);
			}else{
				// A position equal to the list size is the trailing tips row. It is built as a new
				// TextView each time and returned in place of the goods row; Thai text is green at
				// size 20, other languages orange at size 10.
				if(position==goodsList.size()){
					TextView tv = new TextView(getActivity());
					ViewGroup.LayoutParams params1 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(params1);
					switch (Constant.language) {
					case "th_TH":
						tv.setTextColor(Color.rgb(0, 128, 0));
						tv.setTextSize(20);
						break;
					default:
						tv.setTextColor(Color.rgb(255, 135, 2));
						tv.setTextSize(10);
						break;
					}
					tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					tv.setPadding(XinydUtils.dip2px(getActivity(), 10), XinydUtils.dip2px(getActivity(), 10), 0, XinydUtils.dip2px(getActivity(), 10));
					tv.setText(tips);
					convertView = tv;
				}else{
					// The button is made visible again because a recycled view may come from the
					// empty-list notice, which hid it.
					viewHolder.buy.setVisibility(View.VISIBLE);
					Goods goodsvalue = goodsList.get(position);
					// In first-double mode the name and detail are filled by showFirstDouble;
					// otherwise the plain product name is shown and the detail is hidden.
					if(Constant.first_double_on){//首充双倍
						XinydPurchaseUtils.showFirstDouble(goodsvalue, viewHolder.name, viewHolder.detail);
					}else{
						viewHolder.name.setText(goodsvalue.getProduct_name());
						viewHolder.detail.setVisibility(View.GONE);
					}
					XinydUtils.SetTextViewFromLanguage(Constant.purchaseActivity, viewHolder.name, new int[]{15, 0},new int[]{25, 0});
					viewHolder.buy.setText(goodsvalue.getDisplay_price());
					XinydUtils.SetTextViewFromLanguage(Constant.purchaseActivity, viewHolder.buy, new int[]{10, 0},new int[]{13, 0});
					// The goods is kept on the button so the click handler reads the item bound to
					// that button at click time, even after the view has been recycled for another
					// row.
					viewHolder.buy.setTag(goodsvalue);
					viewHolder.buy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							int paymentType = XinydPurchaseUtils.getPaymentMethodWithPaymentID(((Goods) v.getTag()).getPayment_id()).getPayment_type();
							// Payment type 1 locks the buy buttons before the request; in this
							// code they are unlocked only when createOrder throws IOException.
							if(paymentType==1){
								XinydGoogleUtils.lockBuyButtons();
							}
							XinydUtils.logE("paymentType:" + paymentType);
							waitingDialog = XinydUtils.createLoadingDialog(Constant.purchaseActivity, XinydUtils.getWords("loading"));
							if(waitingDialog != null && !waitingDialog.isShowing()){
								waitingDialog.show();
							}
							// The network request runs off the UI thread, on a new thread started
							// for each click.
							new Thread(){
								@Override
								public void run() {
									// Gives the worker thread a Looper so code run from
									// handleOrder can create Looper-bound objects; Looper.loop at
									// the end then keeps the thread processing that queue.
									Looper.prepare();
									try {
										String res = createOrder((Goods) v.getTag());
										SDKLog.writeLogTOFile("PaymentBaseFragment:createOrder  "+res+","+((Goods) v.getTag()).toString(), 0);
										// The dialog is dismissed on the UI thread before
										// handleOrder runs, so the loading state has ended when
										// the subclass reacts.
										Constant.purchaseActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(waitingDialog != null && waitingDialog.isShowing()){
													waitingDialog.dismiss();
												}
											}
										});
										handleOrder(res, (Goods) v.getTag());
									} catch (IOException e) {
										XinydGoogleUtils.unlockBuyButtons();
										e.printStackTrace();
									}
									Looper.loop();
								}
							}.start();
						}
					});
					// Only payment type 1 buttons join the shared set, and the set is created
					// first when the shared field is null.
					if(XinydPurchaseUtils.getPaymentMethodWithPaymentID(goodsvalue.getPayment_id()).getPayment_type()==1){
						if(Constant.buyButtonSet==null){
							Constant.buyButtonSet=new HashSet<Button>();
						}
						if(Constant.buyButtonSet!=null){
							Constant.buyButtonSet.add(viewHolder.buy);
						}
					}
				}
			}
			return convertView;
		}
		
	}
}
