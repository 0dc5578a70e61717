/*
 * Stores users and their third-party accounts in two tables, user and user_type, through the
 * XinydDBManager singleton, and maps between table rows and XinydUser objects. Writes build
 * ContentValues and either run them directly or, below SDK 11, post them to the UI thread of the
 * Activity passed as context. insertUser chooses between insert and update by looking the uid up
 * with getUserById, and updateUserTpAccount makes the same choice for one account row with
 * hasTpAccount; getAllUser rebuilds users from a cursor and fetches each account with
 * selectTpUser. Account ids for user types other than 0 and 3 are encrypted on write and decrypted
 * on read, and mergeTpUser copies rows from a tp_user table into user_type. When XinydDebug
 * reports debug mode 3, every method returns at once without touching the database.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;

import java.util.ArrayList;
import java.util.Set;

/**
 * All members are static and the class keeps no state of its own; each call fetches the shared
 * manager through XinydDBManager.getInstance.
 */
public class UserDBManager {
	
	public final static String TABLE_USER = 		"user";		//table's name
	public final static String TABLE_TP_USER = 		"user_type";	//table's name

	//user表字段
	public class UserModel {
		/**
		 * This and TpUserModel.USER_ID are both "user_id", so queries on the user_type table can
		 * build their where clause from either constant.
		 */
		public final static String USER_ID =  				"user_id";		//table's column name key
		public final static String SESSION =  				"session";		//table's column name key
		public final static String UNIQUE_FLAG = 			"unique_flag";		//table's column name key
		public final static String CURRENT_USER_TYPE = 		"current_user_type";		//table's column name key
		/**
		 * The column name is spelled is_visiable; getUserById only matches rows where this column
		 * equals "1".
		 */
		public final static String IS_VISIABLE = 			"is_visiable";		//table's column name key
		/**
		 * Holds whole seconds, written from currentTimeMillis()/1000; getAllUser sorts on it in
		 * descending order.
		 */
		public final static String LAST_LOGIN = 			"last_login";		//table's column name key
	}
	
	//user_type表字段
	public class TpUserModel {
		public final static String USER_ID =  				"user_id";		//table's column name key
		public final static String USER_TYPE =  			"user_type";		//table's column name key
		public final static String TP_USER_ID =  			"tp_user_id";		//table's column name key
		public final static String TP_USER_DATA =  			"tp_user_data";		//table's column name key	
		public final static String RESERVE =  				"reserve";		//table's column name key
	}
	
	private final static String TAG = "UserDBManager";
	

	
	/**
	 * 
	 * 插入用户到user表中
	 * 
	 * @param user
	 */
	public static void insertUser(final Context context, final XinydUser user) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		// Rejects a null user or an empty uid before any database access.
		if( null == user || user.getUserId().equals("") ) {
			XinydDebug.log(TAG, "插入用户为空或者用户uid不存在，插入操作返回", Log.ERROR);
			return;
		}
		
		//判断是否相同用户
		XinydUser db_user = getUserById(context, user.getUserId());	
		
		// getUserById only finds rows with is_visiable equal to "1", so a uid stored with another
		// visibility value takes the insert branch below.
		if( null != db_user ) { //相同用户
			XinydDebug.log(TAG, "插入用户已经存在，执行数据库用户更新操作", Log.ERROR);
			try {
				
				final XinydDBManager manager = XinydDBManager.getInstance(context);

		        // The update branch rewrites only the session, the current user type and last
		        // login; unique_flag, is_visiable and user_id keep their stored values.
		        final ContentValues user_contentValues = new ContentValues();
		        
		        user_contentValues.put(UserModel.SESSION, user.getSession().toString());
		        user_contentValues.put(UserModel.CURRENT_USER_TYPE, user.getUserType());
		        // Stored as the text of whole seconds: 5,432 ms becomes "5" after integer
		        // division.
		        user_contentValues.put(UserModel.LAST_LOGIN, String.valueOf( System.currentTimeMillis() / 1000 ) );
		        
		        // Below API level 11 the write is posted to the UI thread, which needs context to
		        // be an Activity; otherwise the cast throws and the outer catch prints it. The
		        // posted write may run after this method returns, and any exception inside it is
		        // discarded.
		        if( Build.VERSION.SDK_INT < 11) {
		        	((Activity) context).runOnUiThread (new Runnable() {
					@Override
					public void run() {
						try {
							manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {user.getUserId()});
						} catch(Exception e) {
							
						}
						
					}
					
					});
		        	
		        } else {
		        	manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {user.getUserId()});
		        }
				
				//更新当前用户类型对应的第三方账户
				if( user.getUserType() != XinydUserType.TYPE_ANONYMOUS ) {
					// Only the account for the current type is upserted here; other entries in the
					// user's account set stay as stored. The type is passed as a string, so type 2
					// becomes "2".
					updateUserTpAccount(context, user.getUserId(), String.valueOf(user.getUserType()), user.getTpUser(user.getUserType()) );
				}

	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
			
			
		} else { //不是相同用户
			XinydDebug.log(TAG, "执行数据库用户插入操作", Log.ERROR);
			try {
				final XinydDBManager manager = XinydDBManager.getInstance(context);

		        // A new row always gets an empty unique_flag and takes its visibility from the
		        // user object.
		        final ContentValues user_contentValues = new ContentValues();
		        user_contentValues.put(UserModel.USER_ID, user.getUserId());
		        user_contentValues.put(UserModel.SESSION, user.getSession().toString()); //登陆会话key, session
		        user_contentValues.put(UserModel.UNIQUE_FLAG, "");
		        user_contentValues.put(UserModel.CURRENT_USER_TYPE, user.getUserType());
		        user_contentValues.put(UserModel.IS_VISIABLE, user.getVisiable());
		        user_contentValues.put(UserModel.LAST_LOGIN, String.valueOf( System.currentTimeMillis() / 1000 ) );

		        if( Build.VERSION.SDK_INT < 11) {
		        	((Activity) context).runOnUiThread (new Runnable() {
						@Override
						public void run() {
							try {
								manager.insert(TABLE_USER, user_contentValues);
							} catch(Exception e) {
								
							}
							
						}
						
						});
		        	
		        } else {
		        	manager.insert(TABLE_USER, user_contentValues);
		        }

				//插入第三方账户
				XinydUtils.logE("insert tp user");
				// Each type in the user's account set produces one user_type row; below SDK 11 the
				// rows are posted to the UI thread and may land after this method returns.
				Set<Integer> tp_set = user.getTpAccount();
				if(null != tp_set && tp_set.size() > 0) {
					for(Integer user_type : tp_set) {
						final ContentValues tp_user_contentValues = new ContentValues();
						tp_user_contentValues.put(TpUserModel.USER_ID, user.getUserId());
						tp_user_contentValues.put(TpUserModel.USER_TYPE, user_type);
						String tempTpUserId = "";
						try {
							// Types 3 and 0 store the id as given, and any other type stores
							// encryptString of it. If encryption throws or returns empty, the
							// check below falls back to the plain id, so type 1 with id "abc"
							// normally stores the encrypted form and stores "abc" on failure.
							if(user_type != 3 && user_type != 0) {
								tempTpUserId = XinydUtils.encryptString( user.getTpUser(user_type).getTpUserId() );
							} else {
								tempTpUserId = user.getTpUser(user_type).getTpUserId();
							}
						} catch(Exception e) {}
						if( TextUtils.isEmpty(tempTpUserId) ) {
							tempTpUserId = user.getTpUser(user_type).getTpUserId();
						}
						tp_user_contentValues.put(TpUserModel.TP_USER_ID, tempTpUserId);
						// An exception in any step of this loop ends it through the outer catch,
						// and rows inserted for earlier types stay in place.
						tp_user_contentValues.put(TpUserModel.TP_USER_DATA, (user.getTpUser(user_type)).getTpData() );
						tp_user_contentValues.put(TpUserModel.RESERVE, ""); //预留字段

				        if( Build.VERSION.SDK_INT < 11) {
				        	((Activity) context).runOnUiThread (new Runnable() {
								@Override
								public void run() {
									try {
										manager.insert(TABLE_TP_USER, tp_user_contentValues);
									} catch(Exception e) {
										
									}
									
								}
								
								});
				        	
				        } else {
				        	manager.insert(TABLE_TP_USER, tp_user_contentValues);
				        }
					}
				}

			} catch(Exception e) {
				XinydDebug.log(TAG, "来自insertUser的exception", Log.ERROR);
				
				e.printStackTrace();
			}
		}
		
		
	}
	

	/**
	 * 
	 * 修改user表中的user_type
	 * 
	 * @param uid
	 * @param userType
	 */
	public static void updateUserType(final Context context, final String uid, final int userType) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		// Only a null or empty uid is rejected; an unknown uid simply matches no row.
		if( null == uid || "".equals(uid) ) {
			XinydUtils.logE("用户uid不存在，更新操作返回");
			return;
		}

		XinydUtils.logE("执行数据库user type更新操作");
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);

	        final ContentValues user_contentValues = new ContentValues();
	        // last_login is refreshed as well, so changing the type moves the user to the front of
	        // getAllUser's ordering.
	        user_contentValues.put(UserModel.CURRENT_USER_TYPE, userType);
	        user_contentValues.put(UserModel.LAST_LOGIN,  String.valueOf( System.currentTimeMillis() / 1000 ) );

	        if( Build.VERSION.SDK_INT < 11) {
	        	((Activity) context).runOnUiThread (new Runnable() {
				@Override
				public void run() {
					try {
						manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {uid});
					} catch(Exception e) {
						// Unlike most posted writes in this class, a failure inside this one is
						// printed.
						e.printStackTrace();
					}
					
				}
				
				});
	        	
	        } else {
	        	manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {uid});
	        }

        } catch(Exception e) {
        	
        	XinydUtils.logE("来自updateUserType的exception:" + e.getMessage() );
        	
        	e.printStackTrace();
        }
	}

	/**
	 * 更新用户 updateUser
	 * 
	 * @param context
	 * @param user
	 */
	public static void updateUser(final Context context, final XinydUser user) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		if( null == user || user.getUserId().equals("") ) {
			XinydDebug.log(TAG, "更新用户为空或者用户uid不存在，更新操作返回", Log.ERROR);
			return;
		}

		XinydDebug.log(TAG, "执行数据库用户更新操作", Log.ERROR);
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);

	        // Unlike the update branch of insertUser, this rewrites every user column, resets
	        // unique_flag to empty and stores visibility in its string form.
	        final ContentValues user_contentValues = new ContentValues();
	        user_contentValues.put(UserModel.USER_ID, user.getUserId());
	        user_contentValues.put(UserModel.SESSION, user.getSession().toString()); //登陆会话key, session
	        user_contentValues.put(UserModel.UNIQUE_FLAG, "");
	        user_contentValues.put(UserModel.CURRENT_USER_TYPE, user.getUserType());
	        user_contentValues.put(UserModel.IS_VISIABLE, String.valueOf( user.getVisiable() ) );
	        user_contentValues.put(UserModel.LAST_LOGIN, String.valueOf( System.currentTimeMillis() / 1000 ) );
	        
	        if( Build.VERSION.SDK_INT < 11) {
	        	((Activity) context).runOnUiThread (new Runnable() {
					@Override
					public void run() {
						try {
							manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {user.getUserId()});
						} catch(Exception e) {
							
						}
						
					}
					
					});
	        	
	        } else {
	        	manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {user.getUserId()});
	        }

	        //更新第三方账户
			Set<Integer> tp_set = user.getTpAccount();
			// Account rows are only updated here, keyed by uid and type; a type with no existing
			// row matches nothing and no row is added, whereas updateUserTpAccount inserts in that
			// case.
			if(null != tp_set && tp_set.size() > 0) {
				for(Integer user_type : tp_set) {
					final ContentValues tp_user_contentValues = new ContentValues();
					XinydUser.XinydTpUser tp_user = user.getTpUser(user_type);
					String tempTpUserId = "";
					// Same id rule as insertUser: encrypt unless the type is 0 or 3, and fall back
					// to the plain id when encryption fails or yields empty.
					if(user_type != 0 && user_type != 3) {
						try {
							tempTpUserId = XinydUtils.encryptString( tp_user.getTpUserId() );
						} catch(Exception e) {}
					} else {
						tempTpUserId = tp_user.getTpUserId();
					}
					if( TextUtils.isEmpty(tempTpUserId) ) {
						tempTpUserId = tp_user.getTpUserId();
					}
					tp_user_contentValues.put(TpUserModel.TP_USER_ID, tempTpUserId);
					tp_user_contentValues.put(TpUserModel.TP_USER_DATA, tp_user.getTpData() );
					tp_user_contentValues.put(TpUserModel.RESERVE, "" ); //预留字段
					// A final string for the posted Runnable to capture; the direct branch
					// computes the same value again.
					final String userType = String.valueOf(user_type);

			        if( Build.VERSION.SDK_INT < 11) {
			        	((Activity) context).runOnUiThread (new Runnable() {
							@Override
							public void run() {
								try {
									manager.update(TABLE_TP_USER, tp_user_contentValues, UserModel.USER_ID + "=? and " + TpUserModel.USER_TYPE + "=?", new String[] {user.getUserId(), userType });
								} catch(Exception e) {}
								
							}
							
							});
			        	
			        } else {

			        	manager.update(TABLE_TP_USER, tp_user_contentValues, UserModel.USER_ID + "=? and " + TpUserModel.USER_TYPE + "=?", new String[] {user.getUserId(), String.valueOf(user_type) });
			        }

				}
			}

		} catch(Exception e) {
			XinydDebug.log(TAG, "来自updateUser的exception", Log.ERROR);
			
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 删除用户及其第三方账户
	 * 
	 * @param uid
	 */
	public static void deleteUser(final Context context, final String uid) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		if( null == uid || "".equals(uid) ) {
			XinydDebug.log(TAG, "uid 为null或空，删除操作不执行", Log.ERROR);
			return;
		}
		
		XinydDebug.log(TAG, "开始删除用户信息(更新可见flg)", Log.ERROR);

		try {

			final XinydDBManager manager = XinydDBManager.getInstance(context);
	        if( Build.VERSION.SDK_INT < 11) {
	        	((Activity) context).runOnUiThread (new Runnable() {
					@Override
					public void run() {
						try {
							// Removes the user row and every account row for the uid, the user row
							// first; below SDK 11 both run inside one posted task.
							manager.delete(TABLE_USER, UserModel.USER_ID + "=? ", new String[] {uid});
							manager.delete(TABLE_TP_USER, UserModel.USER_ID + "=? ", new String[] {uid});
						} catch(Exception e) {
							
						}
						
					}
					
					});
	        	
	        } else {
	        	// If this delete throws, the outer catch is reached and the account rows below are
	        	// not deleted.
	        	manager.delete(TABLE_USER, UserModel.USER_ID + "=? ", new String[] {uid});
	        	manager.delete(TABLE_TP_USER, UserModel.USER_ID + "=? ", new String[] {uid});
	        }
			
			
		} catch(Exception e) {
			XinydDebug.log(TAG, "来自deleteUser的exception", Log.ERROR);
			
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 获取所有用户
	 * 
	 * @return
	 */
	public static ArrayList<XinydUser> getAllUser(final Context context) {

		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			// Returns null in debug mode 3, on a null cursor and on an exception, but an empty
			// list when the table has no rows, so callers must handle both.
			return null;
		}
		
		XinydDebug.log(TAG, "获取所有的用户", Log.ERROR);
		
		try {
			XinydDBManager manager = XinydDBManager.getInstance(context);
			ArrayList<XinydUser> user_list = new ArrayList<XinydUser>();
			
			// Every row is read regardless of is_visiable, with the most recent last_login first.
			Cursor cursor = manager.select(TABLE_USER, null, null, null, "last_login DESC");
			
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					do {

						XinydDebug.log(TAG, "CREATE user ENTITY from db", Log.ERROR);
						
						XinydUser user = new XinydUser();
						user.setUserId( cursor.getString( cursor.getColumnIndex(UserModel.USER_ID) ) );
						user.setUserType( cursor.getInt( cursor.getColumnIndex(UserModel.CURRENT_USER_TYPE) ) );
						// UserSession is an inner class, so it is created through the user
						// instance.
						user.setSession( user.new UserSession( cursor.getString( cursor.getColumnIndex(UserModel.SESSION) )) );
						user.setLastLoginTime(  cursor.getLong( cursor.getColumnIndex(UserModel.LAST_LOGIN) ) ) ;
						
						//获取第三方账户
						if( user.getUserType() != XinydUserType.TYPE_ANONYMOUS) {
							// Each user that is not anonymous gets its current-type account from
							// user_type; addTpUser is called even when selectTpUser returns null.
							XinydUser.XinydTpUser tp_user = selectTpUser( context, user.getUserId(), String.valueOf( user.getUserType() ),  user );
							user.addTpUser( user.getUserType(), tp_user );
						}

						// Types 1 and 2 are listed only when they have an account with a non-empty
						// id, and every other type is listed unconditionally. A type-1 row whose
						// account lookup returns null is dropped, while a row of any type other
						// than 1 or 2 is kept.
						switch( user.getUserType() ) {
						case 1:
						case 2:
						    if( null == user.getTpUser(user.getUserType()) || TextUtils.isEmpty(user.getTpUser(user.getUserType()).getTpUserId()) ) {
								//do nothing
							} else {
								 user_list.add(user);
							}
							break;
						default:
							user_list.add(user);
						}
					} while (cursor.moveToNext());
				} else {
					XinydDebug.log(TAG, "查询结果cursor为empty", Log.ERROR);
				}
				
				cursor.close();
				
				XinydUtils.logE("user_list size:" + user_list.size());
				
				return user_list;
	
			} else {
				XinydDebug.log(TAG, "查询结果cursor为null", Log.ERROR);
			}
			
		} catch(Exception e) {
			XinydDebug.log(TAG, "来自getAllUsers的exception", Log.ERROR);
			
			e.printStackTrace();
		}
		
		return null;
	}
	

	/**
	 * 
	 * 获取匿名用户
	 * 
	 * @param context
	 * @return
	 */
	public static XinydUser getAnonymousUser(Context context){
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return null;
		}
		
		XinydDebug.log(TAG, "获取匿名用户", Log.ERROR);
		
		try {
			XinydDBManager manager = XinydDBManager.getInstance(context);

			XinydUser user = null;
			
			// Looks for current_user_type "0" with no visibility filter; if several rows match,
			// only the first the cursor returns is used, and no account is attached.
			Cursor cursor = manager.select(TABLE_USER, null, UserModel.CURRENT_USER_TYPE + "=?", new String[] {"0"});
			
			if (null != cursor) {
				if (cursor.moveToFirst()) { //有
					user = new XinydUser();
					user.setUserId( cursor.getString( cursor.getColumnIndex(UserModel.USER_ID) ) );
					user.setUserType( cursor.getInt( cursor.getColumnIndex(UserModel.CURRENT_USER_TYPE) ) );
					user.setSession( user.new UserSession( cursor.getString( cursor.getColumnIndex(UserModel.SESSION) )) );
					user.setLastLoginTime( cursor.getLong( cursor.getColumnIndex(UserModel.LAST_LOGIN) ) ) ;
				} else {
					XinydDebug.log(TAG, "查询结果cursor为empty", Log.ERROR);
				}
				
				cursor.close();
				
				// Returns null when no row matched, the same as on an error.
				return user;
	
			} else {
				XinydDebug.log(TAG, "查询结果cursor为null", Log.ERROR);
			}
			
		} catch(Exception e) {
				XinydDebug.log(TAG, "get anonymous user exception", Log.ERROR);
			
			
			e.printStackTrace();
		}
		
		return null;
	}

	
	/**
	 * 
	 * 根据uid获取用户
	 * 
	 * @param context
	 * @param uid
	 * @return
	 */
	public static XinydUser getUserById(Context context, String uid) {

		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return null;
		}
		
		if( null == uid || "".equals(uid) ) {
			
			XinydDebug.log(TAG, "uid 为null或空，返回为null", Log.ERROR);
			return null;
		}
		
		XinydDebug.log(TAG, "获取用户:uid=" + uid, Log.ERROR);
		
		try {
			XinydDBManager manager = XinydDBManager.getInstance(context);

			XinydUser user = null;
			
			// Only visible rows match: is_visiable must equal "1" and user_id must equal the uid.
			// The result carries the id, type, session and last login but no third-party accounts.
			Cursor cursor = manager.select(TABLE_USER, null, UserModel.IS_VISIABLE + "=?" + " and " + UserModel.USER_ID + "=?", new String[] {String.valueOf(1), uid});
			
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					user = new XinydUser();
					user.setUserId( cursor.getString( cursor.getColumnIndex(UserModel.USER_ID) ) );
					user.setUserType( cursor.getInt( cursor.getColumnIndex(UserModel.CURRENT_USER_TYPE) ) );
					user.setSession( user.new UserSession( cursor.getString( cursor.getColumnIndex(UserModel.SESSION) )) );
					user.setLastLoginTime( cursor.getLong( cursor.getColumnIndex(UserModel.LAST_LOGIN) ) ) ;
				} 
				
				cursor.close();
				return user;
			} 
			
		} catch(Exception e) {
			XinydDebug.log(TAG, "来自getUserById的exception", Log.ERROR);
			
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * 
	 * 使用最新登陆返回的login_session，更新db中的基本用户信息
	 * 
	 * @param context
	 * @param uid
	 * @param session
	 */
	public static void updateUserSession(final Context context, final String uid, final String session) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		if( null == uid || "".equals(uid) ) {
			XinydDebug.log(TAG, "用户uid不存在，更新操作返回", Log.ERROR);
			return;
		}
		
		XinydDebug.log(TAG, "执行数据库user session更新操作", Log.ERROR);
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);

	        final ContentValues user_contentValues = new ContentValues();
	        // Only the session column changes; last_login keeps its stored value, and a null
	        // session is put as it is.
	        user_contentValues.put(UserModel.SESSION, session);

	        if( Build.VERSION.SDK_INT < 11) {
	        	((Activity) context).runOnUiThread (new Runnable() {
				@Override
				public void run() {
					try {
						manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {uid});
					} catch(Exception e) {
						
					}
					
				}
				
				});
	        	
	        } else {
	        	manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {uid});
	        }

        } catch(Exception e) {
        	
			XinydDebug.log(TAG, "来自updateUserSession的exception", Log.ERROR);
	       
        	e.printStackTrace();
        }
		
	}
	

	/**
	 * 
	 * 添加或更新用户对应的第三方账户
	 * 
	 * @param context
	 * @param uid
	 * @param user_type
	 * @param tp_user
	 */
	public static void updateUserTpAccount(final Context context, final String uid, final String user_type, final XinydUser.XinydTpUser tp_user) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		if( null == uid || "".equals(uid) ) {
			XinydDebug.log(TAG, "用户uid为空或者用户uid不存在，更新操作返回", Log.ERROR);
			return;
		}
		
		XinydDebug.log(TAG, "执行数据库第三方账户添加操作", Log.ERROR);
		
		//判断该用户对应的tp_user是否存在，存在则更新，不存在则插入
		if(hasTpAccount(context, uid, user_type)) { //更新
			XinydUtils.logE("该用户对应的当前第三方身份存在， 更新");
			XinydDebug.log(TAG, "该用户对应的当前第三方身份存在", Log.ERROR);
			try {
				final XinydDBManager manager = XinydDBManager.getInstance(context);

	            final ContentValues tp_user_contentValues = new ContentValues();
	            
	    		String tempTpUserId = "";
    			// user_type must parse as an int; a non-numeric or null value throws
    			// NumberFormatException, which the surrounding catch logs, and nothing is written.
    			if(Integer.parseInt(user_type) != 0 && Integer.parseInt(user_type) != 3 ) {
    				try {
						tempTpUserId = XinydUtils.encryptString( tp_user.getTpUserId() );
    				} catch(Exception e) {}
				} else {
					tempTpUserId = tp_user.getTpUserId();
				}
	    		// If encryption threw or returned empty, the plain id is stored instead.
	    		if( TextUtils.isEmpty(tempTpUserId) ) {
		            tempTpUserId = tp_user.getTpUserId();
	    		}
	            tp_user_contentValues.put(TpUserModel.TP_USER_ID, tempTpUserId);
	            tp_user_contentValues.put(TpUserModel.TP_USER_DATA, (tp_user).getTpData() );
	            tp_user_contentValues.put(TpUserModel.RESERVE, ""); //预留字段

	            if( Build.VERSION.SDK_INT < 11) {
	            	((Activity) context).runOnUiThread (new Runnable() {
					@Override
					public void run() {
						try {
							manager.update(TABLE_TP_USER, tp_user_contentValues, TpUserModel.USER_ID + "=? and " + TpUserModel.USER_TYPE + "=?", new String[] {uid, user_type});
						} catch(Exception e) {}
						
					}
					
					});
	            	
	            } else {
	            	manager.update(TABLE_TP_USER, tp_user_contentValues, TpUserModel.USER_ID + "=? and " + TpUserModel.USER_TYPE + "=?", new String[] {uid, user_type});
	            }
	
	        } catch(Exception e) {
	        	
				XinydDebug.log(TAG, "来自addUserTpAccount的exception", Log.ERROR);
		       
	        	e.printStackTrace();
	        }
		} else { //插入
			XinydUtils.logE("该用户对应的当前第三方身份不存在, 插入");
			XinydDebug.log(TAG, "该用户对应的当前第三方身份不存在", Log.ERROR);
			try {
				final XinydDBManager manager = XinydDBManager.getInstance(context);

                final ContentValues tp_user_contentValues = new ContentValues();
                
        		String tempTpUserId = "";
    			if(Integer.parseInt(user_type) != 0 && Integer.parseInt(user_type) != 3 ) {
    				try {
						tempTpUserId = XinydUtils.encryptString( tp_user.getTpUserId() );
    				} catch(Exception e) {}
				} else {
					tempTpUserId = tp_user.getTpUserId();
				}
                // The inserted row also sets uid and type, which the update path leaves untouched.
                tp_user_contentValues.put(TpUserModel.USER_ID, uid);
                tp_user_contentValues.put(TpUserModel.USER_TYPE, user_type);
                if( TextUtils.isEmpty(tempTpUserId) ) {
        			tempTpUserId = tp_user.getTpUserId();
        		}
                tp_user_contentValues.put(TpUserModel.TP_USER_ID, tempTpUserId);
                tp_user_contentValues.put(TpUserModel.TP_USER_DATA, (tp_user).getTpData() );
                tp_user_contentValues.put(TpUserModel.RESERVE, ""); //预留字段

	            if( Build.VERSION.SDK_INT < 11) {
	            	((Activity) context).runOnUiThread (new Runnable() {
					@Override
					public void run() {
						try {
							manager.insert(TABLE_TP_USER, tp_user_contentValues);
						} catch(Exception e) {}
						
					}
					
					});
	            	
	            } else {
	            	manager.insert(TABLE_TP_USER, tp_user_contentValues);
	            }

	        } catch(Exception e) {
	        	
				XinydDebug.log(TAG, "来自addUserTpAccount的exception", Log.ERROR);
		       
	        	e.printStackTrace();
	        }
		}
		
		
	}

	
	/**
	 * 
	 * 更新用户最后登陆时间
	 * 
	 * @param context
	 * @param uid
	 */
	public static void updateLastLogin(final Context context, final String uid) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		if( null == uid || "".equals(uid) ) {
			XinydDebug.log(TAG, "用户uid为空或者用户uid不存在，更新操作返回", Log.ERROR);
			return;
		}
		
		XinydDebug.log(TAG, "执行数据库用户最后登录更新操作", Log.ERROR);
		
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);

	        final ContentValues user_contentValues = new ContentValues();
            // Puts the seconds as a long, where the other writers put their string form; 5,432 ms
            // becomes 5.
            user_contentValues.put(UserModel.LAST_LOGIN, System.currentTimeMillis() / 1000 );

            if( Build.VERSION.SDK_INT < 11) {
            	((Activity) context).runOnUiThread (new Runnable() {
				@Override
				public void run() {
					try {
						manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {uid});
					} catch(Exception e) {}
					
				}
				
				});
            	
            } else {
            	manager.update(TABLE_USER, user_contentValues, UserModel.USER_ID + "=?", new String[] {uid});
            }

        } catch(Exception e) {
        	
			XinydDebug.log(TAG, "来自updateLastLogin的exception", Log.ERROR);
	       
        	e.printStackTrace();
        }
		
	}
	


	
	private static void deleteTable(Context context, String table) {
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
	}

	/**
	 * 
	 * 根据uid，user_type获取某用户对应的第三方账户
	 * 
	 * @param context
	 * @param uid
	 * @return XinydTpUser
	 */
	public static XinydUser.XinydTpUser selectTpUser(Context context, String uid, String user_type, XinydUser user) {

		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return null;
		}
		
		// The owning user is required because XinydTpUser is an inner class created through it.
		if( null == user || null == uid || "".equals(uid) ) {
			XinydDebug.log(TAG, "uid 为null或空，返回为null", Log.ERROR);
			return null;
		}
		
		XinydDebug.log(TAG, "获取用户第三方身份:uid=" + uid, Log.ERROR);
		
		try {
			XinydDBManager manager = XinydDBManager.getInstance(context);

			// A non-null cursor with no rows ends in null without reading tp_user; tp_user is read
			// only when this select returns a null cursor.
			Cursor cursor = manager.select(TABLE_TP_USER, null, UserModel.USER_ID + "=?" + " and " + TpUserModel.USER_TYPE + "=?", new String[] {uid, user_type});

			if (null != cursor) {
				
				if (cursor.moveToFirst()) { //如果有这个uid，这个用户类型的第三方uid

					String tp_user_id = cursor.getString( cursor.getColumnIndex( TpUserModel.TP_USER_ID ) );
					String tp_user_data = cursor.getString( cursor.getColumnIndex( TpUserModel.TP_USER_DATA ) );
					// Read back through the write rule: ids of types other than 0 and 3 were stored
					// encrypted, unless encryption failed and the plain id was stored.
					if( !"0".equals(user_type) && !"3".equals(user_type) ) {
						try { tp_user_id = XinydUtils.decryptString( tp_user_id ); } catch(Exception e) {}
					}

					cursor.close();

					XinydUser.XinydTpUser tp = user.new XinydTpUser(tp_user_id, tp_user_data);
					return tp;
				}
			} else {
				//从tptable拿数据
				cursor = manager.select("tp_user", null, UserModel.USER_ID + "=?" + " and " + TpUserModel.USER_TYPE + "=?", new String[] {uid, user_type});
				// Rows from tp_user are returned without decryption, the same way mergeTpUser
				// reads the ids from that table before encrypting them into user_type.
				if (null != cursor) {
					if (cursor.moveToFirst()) { //如果有这个uid，这个用户类型的第三方uid

						String tp_user_id = cursor.getString( cursor.getColumnIndex( TpUserModel.TP_USER_ID ) );
						String tp_user_data = cursor.getString( cursor.getColumnIndex( TpUserModel.TP_USER_DATA ) );

						cursor.close();

						XinydUser.XinydTpUser tp = user.new XinydTpUser(tp_user_id, tp_user_data);
						return tp;
					}
				}
				
			}
			
		} catch(Exception e) {
			XinydDebug.log(TAG, "来自selectTpUser的exception", Log.ERROR);
			
			e.printStackTrace();
		}
		
		return null;
	}
	

	/**
	 * 
	 * 打印某个表的内容
	 * 
	 * @param tablename
	 */
	public static void showTable(Context context, String tablename) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		try {
			
			XinydDebug.log(TAG, "______准备打印表：" + tablename + "内容______", Log.ERROR);
			XinydUtils.logE("______准备打印表：" + tablename + "内容______");
			
			XinydDBManager manager = XinydDBManager.getInstance(context);
			// Selects every column of every row in the named table.
			Cursor cursor = manager.select(tablename, null, null, null);

			if (null != cursor) {
				
				if (cursor.moveToFirst()) {
					int count = cursor.getColumnCount();
					
					do {
						String column_data = "";
						
						for(int i = 0; i < count; i++) {
							String data = cursor.getString(i);

							// Each column is added with a trailing bar, and a null column shows as
							// the text null: two columns "a" and null give "a|null|".
							column_data += data + "|";
						}
						
						XinydDebug.log(TAG, "data：" + column_data, Log.ERROR);
						XinydUtils.logE("data：" + column_data);
						
					} while(cursor.moveToNext());
				}

				XinydDebug.log(TAG, "______打印结束______", Log.ERROR);
				XinydUtils.logE("______打印结束______");
				
				cursor.close();
				
			} else {
				// Only a null cursor reaches this message; an empty table prints just the start
				// and end markers.
				XinydDebug.log(TAG, "______表项为空______", Log.ERROR);
			}
			
		} catch(Exception e) {
			XinydDebug.log(TAG, "来自showTable的exception", Log.ERROR);
			
			e.printStackTrace();
		}
	}
	
	public static boolean hasTpAccount(Context context, String uid, String user_type) {

		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return false;
		}
		
		// A null type or an empty uid counts as having no account.
		if( null == user_type || null == uid || "".equals(uid) ) { //如果无第三方身份或者用户id无，则不存在第三方身份
			XinydDebug.log(TAG, "uid 为null或空，返回为null", Log.ERROR);
			return false;
		}
		
		XinydDebug.log(TAG, "获取用户第三方身份:uid=" + uid, Log.ERROR);
		
		try {
			XinydDBManager manager = XinydDBManager.getInstance(context);

			Cursor cursor = manager.select(TABLE_TP_USER, null, UserModel.USER_ID + "=?" + " and " + TpUserModel.USER_TYPE + "=?", new String[] {uid, user_type});

			if (null != cursor) {
				
				// Returns true as soon as one matching row exists; an exception or a null cursor
				// gives false, so updateUserTpAccount then takes the insert path.
				if (cursor.moveToFirst()) { //如果有这个uid，这个用户类型的第三方uid

					cursor.close();
					return true;
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	//用于兼容老版本的user_type
	public static void mergeTpUser(Context context) {
		
		//用于测试
		if( 3 == XinydDebug.getDebugMode() ) {
			return;
		}
		
		XinydDebug.log(TAG, "获取用户第三方身份", Log.ERROR);
		
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);

			// Reads every row of the tp_user table and copies each uid and type pair that is
			// missing from user_type; rows that already exist in user_type are never overwritten.
			Cursor cursor = manager.select("tp_user", null, null, null);


			if (null != cursor) {
				
				if (cursor.moveToFirst()) { //如果有这个uid，这个用户类型的第三方uid
					do {

					String user_id = cursor.getString( cursor.getColumnIndex( TpUserModel.USER_ID ) );
					int user_type = cursor.getInt( cursor.getColumnIndex( TpUserModel.USER_TYPE ) );
					String tp_user_id = cursor.getString( cursor.getColumnIndex( TpUserModel.TP_USER_ID ) );
					String tp_user_data = cursor.getString( cursor.getColumnIndex( TpUserModel.TP_USER_DATA ) );
					
					//用于测试
					if( 3 == XinydDebug.getDebugMode() ) {
						// Debug mode is checked again for each row, so a switch to 3 during the
						// scan stops the copy.
						return;
					}
					
					// Rows without a uid are skipped and the scan goes on.
					if( TextUtils.isEmpty(user_id) ) {
						XinydDebug.log(TAG, "用户uid为空或者用户uid不存在，更新操作返回", Log.ERROR);
					} else {
						XinydDebug.log(TAG, "执行数据库第三方账户添加操作", Log.ERROR);
						//该用户对应的tp_user不存在则插入
						if( !hasTpAccount(context, user_id, String.valueOf(user_type))) { //插入
							XinydUtils.logE("该用户对应的当前第三方身份不存在, 插入");
							XinydDebug.log(TAG, "该用户对应的当前第三方身份不存在", Log.ERROR);
							try {

				                final ContentValues tp_user_contentValues = new ContentValues();
				                
								String tempTpUserId = "";
								// Same id rule as the other writers: encrypt unless the type is 0
								// or 3, and keep the plain id when encryption fails or yields
								// empty.
								if(user_type != 0 && user_type != 3 ) {
									try {
										tempTpUserId = XinydUtils.encryptString( tp_user_id );
									} catch(Exception e) {}
								} else {
									tempTpUserId = tp_user_id;
								}

				                tp_user_contentValues.put(TpUserModel.USER_ID, user_id);
				                tp_user_contentValues.put(TpUserModel.USER_TYPE, user_type);
				                if( TextUtils.isEmpty(tempTpUserId) ) {
				        			tempTpUserId = tp_user_id;
				        		}
				                tp_user_contentValues.put(TpUserModel.TP_USER_ID, tempTpUserId);
				                tp_user_contentValues.put(TpUserModel.TP_USER_DATA, tp_user_data);
				                tp_user_contentValues.put(TpUserModel.RESERVE, ""); //预留字段

					            if( Build.VERSION.SDK_INT < 11) {
					            	((Activity) context).runOnUiThread (new Runnable() {
									@Override
									public void run() {
										try {
											manager.insert(TABLE_TP_USER, tp_user_contentValues);
										} catch(Exception e) {}
										
									}
									
									});
					            	
					            } else {
					            	manager.insert(TABLE_TP_USER, tp_user_contentValues);
					            }

					        } catch(Exception e) {
					        	
								XinydDebug.log(TAG, "来自addUserTpAccount的exception", Log.ERROR);
						       
					        	e.printStackTrace();
					        }
						}
					}
					} while (cursor.moveToNext());

					cursor.close();
				}
			} 
			
		} catch(Exception e) {
			XinydDebug.log(TAG, "来自selectTpUser的exception", Log.ERROR);
			
			e.printStackTrace();
		}
	}
}
