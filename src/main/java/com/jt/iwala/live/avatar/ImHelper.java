/*
 * Static helper whose init() starts the room state manager, then the Tencent IM SDK, then
 * AppInitHelper. It also holds a login routine that signs a user into TIMManager with an id and a
 * signature, and only logs the outcome. The private constructor prevents creating instances.
 */
package com.jt.iwala.live.avatar;

import android.content.Context;

import com.jt.iwala.core.manager.RoomStateManager;
import com.jt.iwala.core.utils.AppInitHelper;
import com.jt.iwala.util.sxbutils.SxbLog;
import com.tencent.TIMCallBack;
import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;
import com.tencent.TIMUser;

public class ImHelper {
	private static String TAG = "InitBusinessHelper";
	private static RoomStateManager coreHelper = null;
	private static ImLoginManager imListener;
	private static String VERSION = "1.0";

	private ImHelper() {
	}

	public static void init(Context context) {
		RoomStateManager.init(context);
		TIMManager.getInstance().disableBeaconReport();
		TIMManager.getInstance().setLogLevel(TIMLogLevel.OFF);
		// The log level is OFF while the SDK initialises and is switched to DEBUG afterwards.
		TIMManager.getInstance().init(context);
		TIMManager.getInstance().setLogLevel(TIMLogLevel.DEBUG);

		AppInitHelper.getInstance().init(context);
	}

	private static void login(String id, String sig) {
		TIMUser user = new TIMUser();
		user.setAccountType("YOUR_ACCOUNT_TYPE");
		user.setAppIdAt3rd(String.valueOf(0));
		user.setIdentifier(id);
		// Login success and failure are only logged; no state changes and nothing is retried.
		TIMManager.getInstance().login(0, user, sig, new TIMCallBack() {
			@Override
			public void onError(int code, String msg){
				SxbLog.e(TAG, "reLoginIM fail ：" + code + "|" + msg);
			}

			@Override
			public void onSuccess(){
				SxbLog.d(TAG, "reLoginIM IMLogin succ !");
			}
		});
	}

	private static void setup(){
	}


}
