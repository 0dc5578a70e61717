/*
 * Backs a drop-down account picker in which the first user in the list is the current choice,
 * shown in a separate text view with an icon, and the other users fill the list rows. Row
 * positions are therefore offset by one: row n shows the user at index n+1. Tapping a row's text
 * moves that user to the front and redraws both views. Tapping a row's delete icon stores the row
 * and opens a confirmation view, and deleteUser must be called afterwards to remove that user.
 */
package com.bravalio.platform.android.login.oversea;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.model.XinydUser;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Taken from loginManager on each refreshListView; the row taps reorder it and deleteUser
	 * removes from it, so index 0 is always the account shown in selectedAccountView.
	 */
	private List<XinydUser> userList;
	private TextView selectedAccountView;
	private ImageView expandListImage;
	private ListView listView;
	private LoginManager loginManager;
	private ViewManager viewManager;
	/**
	 * Row position from the last delete tap, read by deleteUser; it is only valid after a delete
	 * icon has been tapped.
	 */
	private int deletePosition;
	
	AccountAdapter(Activity activity, LoginManager loginManager, ViewManager viewManager, ListView listView, 
			TextView accountView, ImageView expandListImage) {
		this.activity = activity;
		this.loginManager = loginManager;
		this.viewManager = viewManager;
		selectedAccountView = accountView;
		this.expandListImage = expandListImage;
		this.listView = listView;
		refreshListView();
	}
	
	/**
	 * Re-reads the users from loginManager before redrawing, whereas refresh only redraws from the
	 * list already held.
	 */
	void refreshListView() {
		userList = loginManager.getUserList();
		refresh();
	}
	
	/**
	 * An empty list leaves the selected view unchanged, and the size checks below then hide the
	 * arrow and the list.
	 */
	private void refresh() {
		if (!userList.isEmpty()) {
			viewManager.setChooseAccount_user(userList.get(0));
			selectedAccountView.setText(userList.get(0).getEmail());
			Drawable accountImage;
			// User types 0, 1 and 2 map to their own icons, and type 3 or any unknown type falls
			// back to the generic account icon.
			switch (userList.get(0).getUserType()) {
			case 0:
				accountImage = viewManager.getDrawableFromResource("guest_icon");
				break;
			case 1:
				accountImage = viewManager.getDrawableFromResource("facebook_icon");
				break;
			case 2:
				accountImage = viewManager.getDrawableFromResource("google_icon");
				break;
			case 3:
				accountImage = viewManager.getDrawableFromResource("account_icon");
				break;
			default:
				accountImage = viewManager.getDrawableFromResource("account_icon");
				break;
			}
			accountImage.setBounds(0, 0, viewManager.dp2px(80), viewManager.dp2px(80));
			selectedAccountView.setCompoundDrawables(accountImage, null, null, null);
		}
		// With fewer than two users, no rows are left once the selected one is taken out, so the
		// expand arrow and the list are hidden.
		if (userList.size() < 2) {
			expandListImage.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		} else {
			expandListImage.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			// The height follows the number of rows: 2 users give one 160dp row, 3 users give two
			// rows plus a 1dp gap (321dp), and 4 or more are capped at 380dp, so the list scrolls.
			if (userList.size() == 2) {
				params.height = viewManager.dp2px(160);
			} else if (userList.size() == 3) {
				params.height = viewManager.dp2px(160*2+1);
			} else {
				params.height = viewManager.dp2px(380);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Leaves out the selected user at index 0, so 4 users give 3 rows, and rows 0 to 2 map to
		// users 1 to 3.
		return userList.size()-1;
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override	
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			final ViewHolder holder = new ViewHolder();
			holder.position = position;
			RelativeLayout layout = new RelativeLayout(activity);
			view = layout;
			// Each row is 160dp tall, which is the unit used for the list heights in refresh.
			AbsListView.LayoutParams baseViewParams = new AbsListView.LayoutParams(viewManager.dp2px(860), viewManager.dp2px(160));
			layout.setLayoutParams(baseViewParams);
			
			TextView accountView = new TextView(activity);
			RelativeLayout.LayoutParams mailParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.addView(accountView, mailParams);
			accountView.setTextColor(Color.rgb(49, 49, 49));
			accountView.setTextSize(0, viewManager.dp2px(40));
			accountView.setPadding(viewManager.dp2px(40), 0, 0, 0);
			accountView.setIncludeFontPadding(false);
			// The +1 skips the selected user at index 0.
			accountView.setText(userList.get(position+1).getEmail());
			accountView.setBackgroundColor(0x0);
			accountView.setGravity(Gravity.CENTER_VERTICAL);
			holder.accountView = accountView;
			Drawable accountImage;
			switch (userList.get(position+1).getUserType()) {
			case 0:
				accountImage = viewManager.getDrawableFromResource("guest_icon");
				break;
			case 1:
				accountImage = viewManager.getDrawableFromResource("facebook_icon");
				break;
			case 2:
				accountImage = viewManager.getDrawableFromResource("google_icon");
				break;
			case 3:
				accountImage = viewManager.getDrawableFromResource("account_icon");
				break;
			default:
				accountImage = viewManager.getDrawableFromResource("account_icon");
				break;
			}
			accountImage.setBounds(0, 0, viewManager.dp2px(80), viewManager.dp2px(80));
			accountView.setCompoundDrawables(accountImage, null, null, null);
			accountView.setCompoundDrawablePadding(viewManager.dp2px(30));
			
			ImageView deleteAccountImage = new ImageView(activity);
			deleteAccountImage.setPadding(viewManager.dp2px(16), viewManager.dp2px(16), viewManager.dp2px(16), viewManager.dp2px(16));
			deleteAccountImage.setImageDrawable(viewManager.getDrawableFromResource("delete_account_icon"));
			RelativeLayout.LayoutParams deleteAccountImageParams = new RelativeLayout.LayoutParams(viewManager.dp2px(64), viewManager.dp2px(64));
			deleteAccountImageParams.setMargins(0, 0, viewManager.dp2px(38), 0);
			deleteAccountImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteAccountImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layout.addView(deleteAccountImage, deleteAccountImageParams);
			
			// The holder lets a recycled row reach its text view and update the position that its
			// click listeners read.
			layout.setTag(holder);
			
			accountView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read from the holder at click time, so a recycled row acts
					// on the user it now shows. For example, with [A,B,C,D] and row 1 tapped, C is
					// inserted at 0 to give [C,A,B,C,D], then index 3 is removed to give
					// [C,A,B,D], and A becomes a row.
					XinydUser chooseAccount_user = userList.get(holder.position+1);
					viewManager.setChooseAccount_user(chooseAccount_user);
					listView.setVisibility(View.GONE);
					userList.add(0, chooseAccount_user);
					userList.remove(holder.position+2);
					selectedAccountView.setText(userList.get(0).getEmail());
					Drawable accountImage;
					switch (userList.get(0).getUserType()) {
					case 0:
						accountImage = viewManager.getDrawableFromResource("guest_icon");
						break;
					case 1:
						accountImage = viewManager.getDrawableFromResource("facebook_icon");
						break;
					case 2:
						accountImage = viewManager.getDrawableFromResource("google_icon");
						break;
					case 3:
						accountImage = viewManager.getDrawableFromResource("account_icon");
						break;
					default:
						accountImage = viewManager.getDrawableFromResource("account_icon");
						break;
					}
					accountImage.setBounds(0, 0, viewManager.dp2px(80), viewManager.dp2px(80));
					selectedAccountView.setCompoundDrawables(accountImage, null, null, null);
					notifyDataSetChanged();
				}
			});
			
			deleteAccountImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the row is recorded here; the removal waits for the confirmation view
					// to call deleteUser.
					deletePosition = holder.position;
					viewManager.addView(ViewManager.ViewType.CONFIRM_DELETE_ACCOUNT);
				}
			});
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// recycled rows must act on the position they now show
			holder.position = position;
			TextView accountView = holder.accountView;
			accountView.setText(userList.get(position+1).getEmail());
			Drawable accountImage;
			switch (userList.get(position+1).getUserType()) {
			case 0:
				accountImage = viewManager.getDrawableFromResource("guest_icon");
				break;
			case 1:
				accountImage = viewManager.getDrawableFromResource("facebook_icon");
				break;
			case 2:
				accountImage = viewManager.getDrawableFromResource("google_icon");
				break;
			case 3:
				accountImage = viewManager.getDrawableFromResource("account_icon");
				break;
			default:
				accountImage = viewManager.getDrawableFromResource("account_icon");
				break;
			}
			accountImage.setBounds(0, 0, viewManager.dp2px(80), viewManager.dp2px(80));
			accountView.setCompoundDrawables(accountImage, null, null, null);
			view = convertView;
		}
		return view;
	}

	void deleteUser() {
		// deletePosition is a row index, so +1 gives the user's index. The user is removed from
		// the login manager and from the local list, and refresh then resizes or hides the list.
		loginManager.deleteUser(userList.get(deletePosition+1).getUserId());
		userList.remove(deletePosition+1);
		refresh();
	}

	/**
	 * Holds the per-row state kept across recycling, which is the email text view and the row
	 * position it currently shows.
	 */
	static class ViewHolder {
		TextView accountView;
		int position;
	}
}
