package com.bravalio.platform.android.utility;

import android.content.Context;

/**
 * 用户登录次数（统计已停用）
 *
 */
public class LoginCountDBManager {
	
	/**
	 * 获取某个用户的登录次数，当前始终返回0
	 * @param context
	 * @param userID
	 * @return 登录次数
	 */
	public static int getLoginCount(Context context, String userID) {
		// Counting is switched off, so callers always get zero.
		return 0;
	}
	
	/**
	 * 自增用户的登录次数，当前不做任何操作
	 * @param context
	 * @param userID
	 */
	public static void addLoginCount(Context context, String userID) {
	}
}
