/*
 * onCreate builds the whole screen in code. It then loads and filters the goods on a worker thread
 * and, back on the UI thread, publishes them and lists every payment method. A tap on an area
 * refills the method list from Constant.paymentMethodsList. A tap on a method swaps the fragment
 * container to that method's payment fragment and sets the title. The shared methods list ties the
 * method adapter to the click handler, while the Constant statics carry state to and from the
 * payment fragments.
 */
package com.bravalio.platform.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.PaymentMethod;
import com.bravalio.platform.android.purchase.AmazonPurchaseFragment;
import com.bravalio.platform.android.purchase.BankPurchaseFragment;
import com.bravalio.platform.android.purchase.CardPaymethedFragment;
import com.bravalio.platform.android.purchase.GooglePlayPurchaseFragment;
import com.bravalio.platform.android.purchase.PaymentBaseFragment;
import com.bravalio.platform.android.purchase.VirtualBankPurchaseFragment;
import com.bravalio.platform.android.purchase.WXPurchaseFragment;
import com.bravalio.platform.android.purchase.WebPurchaseFragment;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydPurchaseUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Recharge screen, opened by Xinyd.doPurchase with the extras isNeedToken, token and package_id.
 * It registers itself as Constant.purchaseActivity, which the payment fragments build their views
 * with, loads the goods (XinydUtils.setTokenList) into Constant.goodsList, and shows the payment
 * areas (Constant.paymentAreaList, the first one being all methods), the methods of the chosen area
 * and, in the fragment container, the chosen method's fragment with its "credit" goods. Closing it
 * tells Constant.onClosePayViewListener.
 */
public class PurchaseActivity extends FragmentActivity {
	/**
	 * Header title: it starts as the recharge text and is replaced by the chosen method's name in
	 * showMethod.
	 */
	private TextView title = null;
	/**
	 * Methods of the selected area. It backs MethodAdapter and maps a tapped row back to its
	 * PaymentMethod, so it changes only on the UI thread and always together with
	 * notifyDataSetChanged.
	 */
	private final ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();
	private BaseAdapter methodAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constant.purchaseActivity = this;
		// is_on (doPurchase) turns the first-charge double on for the charge ids in firstChargeId.
		Constant.first_double_on = Constant.is_on;
		XinydPurchaseUtils.getFirstChargeIdList();
		if (Constant.first_double_on) {
			XinydPurchaseUtils.GetResourceTip();
		}
		setContentView(createView());
		// Missing extras give false and null arrays; requestedGoods treats a null array as listing
		// nothing.
		final boolean isNeedToken = getIntent().getBooleanExtra("isNeedToken", false);
		final int[] token = getIntent().getIntArrayExtra("token");
		final int[] packageId = getIntent().getIntArrayExtra("package_id");
		// createLoadingDialog may return null, hence the check; dismissLoadingDialog is handed the
		// same possibly-null reference.
		final Dialog waitingDialog = XinydUtils.createLoadingDialog(this, XinydUtils.getWords("loading"));
		if (waitingDialog != null) {
			waitingDialog.show();
		}
		// setTokenList and the filtering run off the UI thread. Constant.goodsList is assigned,
		// and the method list filled, only back on the UI thread, so the lists stay empty until
		// loading ends.
		new Thread() {
			@Override
			public void run() {
				XinydUtils.setTokenList(PurchaseActivity.this);
				final ArrayList<Goods> goodsList = requestedGoods(isNeedToken, token, packageId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Constant.goodsList = goodsList;
						XinydUtils.dismissLoadingDialog(waitingDialog);
						// Position 0 is the all-methods entry, so loading ends with every method
						// listed and no fragment shown until one is tapped.
						showArea(0);
					}
				});
			}
		}.start();
	}

	/**
	 * The goods that the game asked for: with isNeedToken the token goods (all of them when token
	 * is empty, else those whose product id it lists), and in any case the goods whose product id
	 * package_id lists.
	 */
	private static ArrayList<Goods> requestedGoods(boolean isNeedToken, int[] token, int[] packageId) {
		// With no token list loaded the result is empty, whatever the extras ask for.
		ArrayList<Goods> goodsList = new ArrayList<Goods>();
		if (Constant.tokenList == null) {
			return goodsList;
		}
		for (Goods goods : Constant.tokenList) {
			// Worked example with products 1, 2 and 3 in tokenList: isNeedToken with an empty
			// token array gives all three; isNeedToken with token {1} and package_id {3} gives 1
			// and 3; no isNeedToken with package_id {2} gives only 2. Goods keep tokenList order
			// and appear once even when both tests match.
			boolean isToken = isNeedToken && (token == null || token.length == 0 || contains(token, goods.getProduct_id()));
			if (isToken || contains(packageId, goods.getProduct_id())) {
				goodsList.add(goods);
			}
		}
		return goodsList;
	}

	/**
	 * Linear scan; a null array contains nothing.
	 */
	private static boolean contains(int[] ids, int id) {
		if (ids != null) {
			for (int i : ids) {
				if (i == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Header (close button, title), then the area and method lists beside the fragment container.
	 */
	private View createView() {
		// Layout: a 50dp orange header, then a row where the lists column takes 1 of 4 width parts
		// and the fragment container 3; inside the column, the area list takes 1 of 3 height parts
		// and the method list 2.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		RelativeLayout header = new RelativeLayout(this);
		header.setBackgroundColor(Color.rgb(255, 135, 2));
		Button close = new Button(this);
		close.setId(Constant.ViewIdSetting.ID_IMAGEBUTTON_CLOSE);
		close.setText(XinydUtils.getWords("close"));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() makes isFinishing true, which onDestroy needs before it tells
				// onClosePayViewListener.
				finish();
			}
		});
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		header.addView(close, closeParams);
		title = new TextView(this);
		title.setId(Constant.ViewIdSetting.ID_TEXTVIEW_PURCHASE_TYPE);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		title.setText(XinydUtils.getWords("recharge"));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		header.addView(title, titleParams);
		root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(this, 50)));

		LinearLayout body = new LinearLayout(this);
		LinearLayout lists = new LinearLayout(this);
		lists.setOrientation(LinearLayout.VERTICAL);
		lists.setBackgroundColor(Color.rgb(230, 230, 230));
		// A null area list becomes an empty one, so the adapter always gets a list.
		final List<String> areas = Constant.paymentAreaList == null ? new ArrayList<String>() : Constant.paymentAreaList;
		ListView areaListView = new ListView(this);
		areaListView.setId(Constant.ViewIdSetting.ID_AREA_LISTVIEW);
		areaListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, areas) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 rows are TextViews, which makes the cast hold; only the text
				// colour changes.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(Color.rgb(255, 135, 2));
				return view;
			}
		});
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showArea(position);
			}
		});
		lists.addView(areaListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		ListView methodListView = new ListView(this);
		methodListView.setId(Constant.ViewIdSetting.ID_PURCHASE_LISTVIEW);
		methodAdapter = new MethodAdapter();
		methodListView.setAdapter(methodAdapter);
		methodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes methods directly, which holds because methods only changes
				// together with notifyDataSetChanged in showArea.
				showMethod(methods.get(position));
			}
		});
		lists.addView(methodListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
		body.addView(lists, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		FrameLayout fragmentParent = new FrameLayout(this);
		// showMethod replaces the fragment inside this container by this id.
		fragmentParent.setId(Constant.ViewIdSetting.ID_FRAGMENT_PARENT_LAYOUT);
		body.addView(fragmentParent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
		root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	/**
	 * Lists the methods of the area at this position of Constant.paymentAreaList; position 0 (the
	 * "all" entry) lists every method.
	 */
	private void showArea(int position) {
		methods.clear();
		if (Constant.paymentMethodsList != null) {
			for (PaymentMethod pm : Constant.paymentMethodsList) {
				// Short-circuit: for position 0 paymentAreaList is never read, so the first
				// showArea works even when the area list is null or empty. Any other position
				// keeps the methods whose payment_area contains that area's entry.
				if (position == 0 || pm.getPayment_area().contains(Constant.paymentAreaList.get(position))) {
					methods.add(pm);
				}
			}
		}
		methodAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the method's fragment with its credit goods; the fragment follows the payment type (see
	 * PaymentMethod). An unknown type offers nothing, which shows the "change method" row.
	 */
	private void showMethod(PaymentMethod pm) {
		title.setText(pm.getMethod_name());
		// Only goods of type "credit" for this method are offered.
		ArrayList<Goods> goods = XinydPurchaseUtils.getGoodsListWithPaymentMethodAndGoodType(pm, "credit");
		String tips = pm.getTips();
		PaymentBaseFragment fragment;
		switch (pm.getPayment_type()) {
		case 1:
			// Google (and Amazon) deliveries redraw the first-charge rows of Constant.gppf.
			Constant.gppf = Constant.isInstalledByAmazon ? new AmazonPurchaseFragment(goods, tips) : new GooglePlayPurchaseFragment(goods, tips);
			fragment = Constant.gppf;
			break;
		case 2:
			fragment = new WebPurchaseFragment(goods, tips);
			break;
		case 3:
			JSONObject info = pm.getBank_info();
			BankPurchaseFragment bank = new BankPurchaseFragment(goods, tips);
			// optString returns "" for a missing key, so a bank_info without some entries still
			// builds the fragment, with blank text in those places.
			bank.setEmail(info.optString("email"));
			bank.setFBName(info.optString("FBName"));
			bank.setBankinfoparam1value(info.optString("bankinfoparam1value"));
			bank.setBankinfoparam2value(info.optString("bankinfoparam2value"));
			bank.setBankinfoparam3value(info.optString("bankinfoparam3value"));
			bank.setBankinfoparam4value(info.optString("bankinfoparam4value"));
			bank.setBankinfo1(info.optString("bankinfo1"));
			bank.setBankinfo2(info.optString("bankinfo2"));
			bank.setBankinfo3(info.optString("bankinfo3"));
			bank.setBankinfo4(info.optString("bankinfo4"));
			fragment = bank;
			break;
		case 4:
			fragment = new VirtualBankPurchaseFragment(goods, tips);
			break;
		case 5:
			fragment = new CardPaymethedFragment(goods, tips);
			break;
		case 6:
			// XinydUtils.checkoutWXPayOrder redraws Constant.wxPurchaseFragment after a payment.
			Constant.wxPurchaseFragment = new WXPurchaseFragment(goods, tips);
			fragment = Constant.wxPurchaseFragment;
			break;
		default:
			fragment = new WebPurchaseFragment(new ArrayList<Goods>(), "");
			break;
		}
		// replace with the tag "Purchase" removes whatever payment fragment was shown, so the
		// container holds one at a time.
		getSupportFragmentManager().beginTransaction().replace(Constant.ViewIdSetting.ID_FRAGMENT_PARENT_LAYOUT, fragment, "Purchase").commit();
	}

	/** Rows of the method list: the method's icon and name. */
	private class MethodAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return methods.size();
		}

		@Override
		public PaymentMethod getItem(int position) {
			return methods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a new row with a 30dp icon and the method name.
			LinearLayout row = new LinearLayout(PurchaseActivity.this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(XinydUtils.dip2px(PurchaseActivity.this, 5), XinydUtils.dip2px(PurchaseActivity.this, 5), 0, XinydUtils.dip2px(PurchaseActivity.this, 5));
			ImageView icon = new ImageView(PurchaseActivity.this);
			icon.setImageDrawable(XinydPictureUtils.getDrawableWithPaymentMethod(getItem(position)));
			row.addView(icon, new LinearLayout.LayoutParams(XinydUtils.dip2px(PurchaseActivity.this, 30), XinydUtils.dip2px(PurchaseActivity.this, 30)));
			TextView name = new TextView(PurchaseActivity.this);
			name.setTextColor(Color.BLACK);
			name.setPadding(XinydUtils.dip2px(PurchaseActivity.this, 5), 0, 0, 0);
			name.setText(getItem(position).getMethod_name());
			row.addView(name);
			return row;
		}
	}

	/**
	 * Flows started with this activity (Google 10001, OneStore 531) return here and go on to the
	 * SDK's own result handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Every request code is passed on; if the SDK is not initialized, the exception is
			// only printed.
			Xinyd.xinydOnActivityResult(requestCode, resultCode, data);
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static is cleared only if it still points here, so a newer PurchaseActivity
		// registered in the meantime is kept.
		if (Constant.purchaseActivity == this) {
			Constant.purchaseActivity = null;
		}
		// isFinishing is false when the activity is destroyed in order to be recreated, e.g. on
		// rotation, so the close listener fires only when the screen really closes.
		if (isFinishing() && Constant.onClosePayViewListener != null) {
			Constant.onClosePayViewListener.onClosed();
		}
	}
}
