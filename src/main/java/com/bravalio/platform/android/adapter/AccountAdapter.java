/*
 * Supplies the rows of a list of saved user accounts. Each row is built in code as a
 * RelativeLayout holding an account-type icon, the account's email and a delete button. getView
 * builds a row's views only when no recycled row is given and keeps them in a ViewHolder tag, then
 * sets the icon, text and delete listener again on every call. The delete button opens a
 * confirmation dialog that removes the user from UserDBManager storage and from the list. It then
 * asks whichever navigator the constructor received to reset or redraw its window.
 */
package com.bravalio.platform.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Navigate;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;
import com.bravalio.platform.android.zombie.ZombieNavigate;

import java.util.List;

public class AccountAdapter extends BaseAdapter {

	private static final String TAG = "AccountAdapter";
	/**
	 * The caller's list is stored by reference, so refresh and the delete dialog change the
	 * caller's list in place.
	 */
	private List<XinydUser> mList;
	private Context context;
	/**
	 * Each constructor sets only one of mNavigate and zNavigate; every delete path checks
	 * mNavigate first and falls back to zNavigate.
	 */
	private Navigate mNavigate;
	private ZombieNavigate zNavigate;

	public AccountAdapter(Context pContext, List<XinydUser> list,
			Navigate navigate) {
		this.mList = list;
		context = pContext;
		this.mNavigate = navigate;
	}

	public AccountAdapter(Context pContext, List<XinydUser> list,
			ZombieNavigate zombieNavigate) {
		this.mList = list;
		context = pContext;
		this.zNavigate = zombieNavigate;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The delete listener below captures this copy; because the listener is replaced on every
		// bind, a recycled row always deletes the position it was most recently bound to.
		final int pos = position;
		if (convertView == null) {
			RelativeLayout rl = new RelativeLayout(context);
			final ImageView iv = new ImageView(context);
			// Ids 1, 2 and 3 are referenced by the RIGHT_OF and LEFT_OF rules on the text view, so
			// changing them breaks the row layout.
			iv.setId(1);
			final TextView tv = new TextView(context);
			tv.setId(2);
			ImageButton ib = new ImageButton(context);
			ib.setId(3);

			rl.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, XinydUtils.dip2px(context, 30f)));
			rl.setGravity(Gravity.CENTER);
			// Blocking focus on child views keeps the image button from taking focus away from the
			// row itself.
			rl.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			rl.setBackgroundColor(Color.WHITE);

			RelativeLayout.LayoutParams iv_params = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(context, 25f),
					XinydUtils.dip2px(context, 25f));
			// These margins are raw pixels, not dp, unlike the sizes set through dip2px.
			iv_params.setMargins(8, 0, 0, 0);
			iv_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iv_params.addRule(RelativeLayout.CENTER_VERTICAL);
			iv.setLayoutParams(iv_params);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// game 109 shows the game icon instead of the account type icon
			if(Constant.gameID==109){
				final ImageView iv1 = iv;
				XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
					
					@Override
					public void onLoadImage(android.graphics.drawable.Drawable drawable, String msg) {
						if(drawable != null && iv1 != null){
							XinydDebug.log(TAG, "设置头像图片icon", 1);
							iv1.setImageDrawable(drawable);
						}
					}
				});
			}else{
				iv.setImageDrawable(context.getResources().getDrawable(
						context.getResources().getIdentifier("facebook",
								"drawable", Constant.resPackageName)));
			}

			RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tv_params.addRule(RelativeLayout.CENTER_VERTICAL);
			// The text view is stretched between the icon (id 1) and the delete button (id 3), and
			// setSingleLine keeps long emails on one line.
			tv_params.addRule(RelativeLayout.LEFT_OF, 3);
			tv_params.addRule(RelativeLayout.RIGHT_OF, 1);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine(true);
			tv.setTextSize(15f);
			tv.setTextColor(Color.rgb(0, 0, 0));
			tv.setLayoutParams(tv_params);

			RelativeLayout.LayoutParams ib_params = new RelativeLayout.LayoutParams(
					XinydUtils.dip2px(context, 20f),
					XinydUtils.dip2px(context, 20f));
			ib_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ib_params.addRule(RelativeLayout.CENTER_VERTICAL);
			ib_params.setMargins(0, 0, 8, 0);
			ib.setLayoutParams(ib_params);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setBackgroundColor(Color.TRANSPARENT);
			// This background drawable replaces the transparent color set on the line before.
			ib.setBackgroundDrawable(context.getResources().getDrawable(
					context.getResources().getIdentifier("delete", "drawable",
							Constant.resPackageName)));
			rl.addView(iv);
			rl.addView(tv);
			rl.addView(ib);
			
			convertView = rl;
			viewHolder = new ViewHolder();
			viewHolder.layout = rl;
			viewHolder.textView = tv;
			viewHolder.imageView = iv;
			viewHolder.delete_account = ib;
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The user type picks the icon: 0 anony, 1 facebook, 2 google, 3 game icon, 4 wb, 5 wx.
		// Any other value leaves the icon the row already had, which on a recycled row can belong
		// to another user. For game 109 every row gets the game icon whatever its type.
		int tp_type = mList.get(position).getUserType();
		if(Constant.gameID==109){
			final ImageView iv2 = viewHolder.imageView;
			XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
				
				@Override
				public void onLoadImage(android.graphics.drawable.Drawable drawable, String msg) {
					if(drawable != null && iv2 != null){
						XinydDebug.log(TAG, "设置头像图片icon", 1);
						iv2.setImageDrawable(drawable);
					}
				}
			});
		}
		else if (tp_type == 0) {
			viewHolder.imageView.setImageDrawable(context.getResources()
					.getDrawable(
							context.getResources().getIdentifier("anony",
									"drawable", Constant.resPackageName)));
		} else if (tp_type == 1) {
			viewHolder.imageView.setImageDrawable(context.getResources()
					.getDrawable(
							context.getResources().getIdentifier("facebook",
									"drawable", Constant.resPackageName)));
		} else if (tp_type == 2) {
			viewHolder.imageView.setImageDrawable(context.getResources()
					.getDrawable(
							context.getResources().getIdentifier("google",
									"drawable", Constant.resPackageName)));
		}
		// game icon, with the anonymous icon until it has loaded
		else if(tp_type == 3){
			viewHolder.imageView
			.setImageDrawable(context.getResources()
					.getDrawable(
							context.getResources().getIdentifier("anony",
									"drawable", Constant.resPackageName)));
			final ImageView iv1 = viewHolder.imageView;
			XinydPictureUtils.getGameIcon(new XinydUtils.OnLoadImageListener() {
				
				@Override
				public void onLoadImage(android.graphics.drawable.Drawable drawable, String msg) {
					if(drawable != null && iv1 != null){
						XinydDebug.log(TAG, "设置头像图片icon", 1);
						iv1.setImageDrawable(drawable);
					}
				}
			});
		}
		else if(tp_type == 4){
			viewHolder.imageView
			.setImageDrawable(context.getResources()
					.getDrawable(
							context.getResources().getIdentifier("wb",
									"drawable", Constant.resPackageName)));
		}
		else if(tp_type == 5){
			viewHolder.imageView
			.setImageDrawable(context.getResources()
					.getDrawable(
							context.getResources().getIdentifier("wx",
									"drawable", Constant.resPackageName)));
		}

		String email = mList.get(position).getEmail();
		viewHolder.textView.setText(email);

		// Setting a new listener on each bind replaces the one from the row's previous position,
		// instead of stacking listeners.
		viewHolder.delete_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
                .setTitle(XinydUtils.getWords("title"))   //设置标题
                .setMessage(XinydUtils.getWords("message"))    //设置消息
                .setPositiveButton(XinydUtils.getWords("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                    	// Decides between deleting the active account (first branch) and deleting
                    	// another saved account (second branch), comparing user ids with
                    	// Constant.CURRENT_USER.
                    	if(mList.get(pos).getUserId().equals(Constant.CURRENT_USER.getUserId())){
                    		
                    		XinydDebug.log(TAG, "第一种删除", 1);
                    		
                    		UserDBManager.deleteUser(context, mList.get(pos).getUserId());
                    		// remove(int) removes by index, so every later account shifts down one
                    		// place before the next step reads the list.
                    		mList.remove(pos);
                    		// 用户数据删掉后
                    		if(mList.isEmpty()) {
                    			// Once the active account was the only one, its session is cleared
                    			// and CURRENT_USER becomes an empty XinydUser, so no deleted user
                    			// stays selected. The navigator then drops its selection and
                    			// rebuilds its window.
                    			Constant.CURRENT_USER.getSession().clearSession();
                    			Constant.CURRENT_USER = new XinydUser();
                    			
                    			XinydDebug.log(TAG, "强制重绘navigate", 1);
                    			
                    			if (mNavigate != null) {
									mNavigate.clearSelectedUser();
									mNavigate.clearWindow();
									mNavigate.showWindow(true);
								} else if (zNavigate != null) {
									zNavigate.clearSelectedUser();
									zNavigate.clearWindow();
									zNavigate.showWindow(true);
								}
                    			
                    		} else {
	                    		// 多账号用户数据删掉后，界面自动切换到最新的账号
	                    		XinydUser tempUser;
		                    	// Picks the account that took the deleted one's place. Example:
		                    	// with three accounts, deleting index 2 leaves size 2, so pos
		                    	// equals size and index 1 is chosen; deleting index 0 instead
		                    	// picks the account now at index 0, which was index 1 before.
		                    	if(pos == mList.size()){
		                    		tempUser = mList.get(pos - 1);
		                    		XinydDebug.log(TAG, "删除email:" + tempUser.getEmail(), 1);
		                    		if (mNavigate != null) {
										mNavigate.delete_current_account(tempUser);
									} else if (zNavigate != null) {
										zNavigate.delete_current_account(tempUser);
									}
		                    	}else{
		                    		tempUser = mList.get(pos);
		                    		XinydDebug.log(TAG, "删除email:" + tempUser.getEmail(), 1);
		                    		if (mNavigate != null) {
										mNavigate.delete_current_account(tempUser);
									} else if (zNavigate != null) {
										zNavigate.delete_current_account(tempUser);
									}
		                    	}
		                    	// After the navigator is told to switch to tempUser, the account
		                    	// layout is invalidated so it shows the shorter list.
		                    	if (mNavigate != null) {
									mNavigate.invalidateAccountLayout();
								} else if (zNavigate != null) {
									zNavigate.invalidateAccountLayout();
								}
                    		}
                    		
                    	}else{
                    		
                    		XinydDebug.log(TAG, "第二种删除", 1);
                    		
                    		// In this branch the active user and its session are left alone. When
                    		// the list empties, the window is rebuilt without clearing the
                    		// selected user.
                    		UserDBManager.deleteUser(context, mList.get(pos).getUserId());
                    		mList.remove(pos);
	                    	if(mList.isEmpty()) {
	                    		
	                    		XinydDebug.log(TAG, "强制重绘navigate", 1);
	                    		
	                    		if (mNavigate != null) {
									mNavigate.clearWindow();
									mNavigate.showWindow(true);
								} else if (zNavigate != null) {
									zNavigate.clearWindow();
									zNavigate.showWindow(true);
								}
								
	            			} else {
	            				if(mNavigate != null)
	            					mNavigate.invalidateAccountLayout();
	            				else if(zNavigate != null)
	            					zNavigate.invalidateAccountLayout();
	            			}
                    	}
                    	// Runs after both branches so the list view redraws from the shortened
                    	// list before the dialog closes.
                    	notifyDataSetChanged();
                    	dialog1.dismiss();
                    }
                })
                .setNegativeButton(XinydUtils.getWords("cancel"),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	//点击取消后关闭对话框  
                        dialog.dismiss();  
                    }
                }).setCancelable(false).show();
			}
		});

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// BaseAdapter builds drop-down rows through getView, so drop-down rows look the same as
		// list rows.
		return super.getDropDownView(position, convertView, parent);
	}

	/**
	 * Clears and refills the same list object instead of swapping in l, so the caller's list sees
	 * the new contents too; notifyDataSetChanged then redraws the rows.
	 */
	public void refresh(List<XinydUser> l) {
		mList.clear();
		mList.addAll(l);
		notifyDataSetChanged();
	}

	/**
	 * Stored as each row's tag so a recycled row can reach its child views without looking them up
	 * again.
	 */
	protected class ViewHolder {
		ImageView imageView;
		TextView textView;
		RelativeLayout layout;
		ImageButton delete_account;
	}
}
