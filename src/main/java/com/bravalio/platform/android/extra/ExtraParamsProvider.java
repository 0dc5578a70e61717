/*
 * Exposes SDK settings held in Constant, along with the push switch in XinydExtra, to code outside
 * the SDK core. Every method first calls XinydUtils.checkInit, which can throw
 * XinydCallMethodBeforeInitException, so callers must wait until the SDK is initialized. The
 * getters then return the current Constant values, and getGameID turns the int id into text, so
 * 113 becomes "113".
 */
package com.bravalio.platform.android.extra;

import android.app.Activity;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.utility.XinydUtils;

public class ExtraParamsProvider {
	public static Activity getActivity() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.activity;
	}
	public static String getPackageName() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.packageName;
	}
	public static String getResPackageName() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.resPackageName;
	}
	public static String getClientID() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.clientID;
	}
	public static String getClientSecret() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.clientSecret;
	}
	public static String getGameID() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return String.valueOf(Constant.gameID);
	}
	public static String getDeviceID() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.deviceID;
	}
	public static int getPlatformID() throws XinydCallMethodBeforeInitException {
		XinydUtils.checkInit();
		return Constant.platformID;
	}
	
	/**
	 * Sets the flag that pushNotification reads for each message. While it is false, incoming
	 * pushes return before any notification is built.
	 */
	public static void shouldPushNotification(boolean shouldPushNotification) throws XinydCallMethodBeforeInitException{
		XinydUtils.checkInit();
		try{
			XinydExtra.shouldPushNotification = shouldPushNotification;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
