/*
 * Logs the current user into Tencent IM and, once that succeeds, turns on offline push, sets
 * friend requests to need confirmation, and starts the room state session. login sends a TIMUser
 * built from the identifier to TIMManager. On failure the page callback is told to exit; on
 * success onLoginSuccess logs into and starts RoomStateManager, then tells the page to enter.
 * logout mirrors this, resetting RoomStateManager only after the IM logout succeeds.
 */
package com.jt.iwala.live.avatar;

import android.content.Context;

import com.f1llib.utils.Logger;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.manager.RoomStateManager;
import com.jt.iwala.live.member.callback.PageCallback;
import com.jt.iwala.live.member.callback.StateCallback;
import com.jt.iwala.push.ChatNotifier;
import com.jt.iwala.util.sxbutils.SxbLog;
import com.tencent.TIMCallBack;
import com.tencent.TIMFriendAllowType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMManager;
import com.tencent.TIMOfflinePushSettings;
import com.tencent.TIMUser;

public class ImLoginManager extends BaseController {
    private static final String logTag = ImLoginManager.class.getSimpleName();
    private Context context;
    private PageCallback loginCallback;
    private StateCallback listener;
    private int state = -1;


    public ImLoginManager(Context context) {
        this.context = context;
    }

    public ImLoginManager(Context context, PageCallback loginCallback) {
        this.context = context;
        this.loginCallback = loginCallback;
    }

    public ImLoginManager(Context context, StateCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 打开存储功能
     */
    private void enableFriendshipStorage() {
        TIMManager.getInstance().enableFriendshipStorage(true);
    }

    /**
     * 登录
     */
    public void login(final String identifier, final String userSig) {
        // Friendship storage is switched on before the login request is sent.
        enableFriendshipStorage();
        final TIMUser user = new TIMUser();
        // Tencent IM account type and SDK app id
        user.setAccountType("ACCOUNT_TYPE");
        user.setAppIdAt3rd(String.valueOf(0));
        user.setIdentifier(identifier);
        // Both callbacks arrive asynchronously; identifier is captured as final so the failure
        // branch can log which account was rejected.
        TIMManager.getInstance().login(0, user, userSig, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                SxbLog.e(logTag, "IMLogin fail ：" + i + " msg " + s);
                Logger.e("imdebug", "IMLogin fail ：" + i + " msg " + s);
                Logger.e("imdebug", "identify is " + identifier);
                if (loginCallback != null) {
                    // Runs only when the PageCallback constructor was used and release has not
                    // cleared it; other callers get no failure signal.
                    loginCallback.onPageExit();
                }
            }

            @Override
            public void onSuccess() {
                TIMOfflinePushSettings offlineSettings = new TIMOfflinePushSettings();
                offlineSettings.setEnabled(true);
                TIMManager.getInstance().configOfflinePushSettings(offlineSettings);
                // Called for its side effect of creating the notifier singleton once IM is logged
                // in.
                ChatNotifier.getInstance();
                // The outcome of this request is only logged, and onLoginSuccess runs without
                // waiting for it.
                TIMFriendshipManager.getInstance().setAllowType(TIMFriendAllowType.TIM_FRIEND_NEED_CONFIRM, new TIMCallBack() {
                    @Override
                    public void onSuccess() {
                        Logger.e(logTag, "set friend allowType success");
                    }

                    @Override
                    public void onError(int code, String s) {
                        Logger.e(logTag, "set friend allowType fail code is " + code + "error message is " + s);
                    }
                });
                SxbLog.i(logTag, "keypath IMLogin succ !");
                onLoginSuccess();
            }
        });
    }


    /**
     * 注销
     */
    public void logout() {
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                SxbLog.e(logTag, "IMLogout fail ：" + i + " msg " + s);
            }

            @Override
            public void onSuccess() {
                SxbLog.i(logTag, "IMLogout succ !");
                // The reset happens only on a successful logout; a failed logout leaves
                // RoomStateManager running.
                clearSession();
            }
        });
    }


    private void onLoginSuccess() {
        // Takes the uid and signature from the application's stored user info, not from login's
        // arguments, so that user info must already be loaded.
        RoomStateManager.getInstance().login(0, "ACCOUNT_TYPE", HeydoApplication.instance.getUserInfo().getUser().get_uid(), HeydoApplication.instance.getUserInfo().getSig());
        RoomStateManager.getInstance().start();
        if(loginCallback != null) {
            loginCallback.onPageEnter();
        }
    }

    public void clearSession(){
        RoomStateManager.getInstance().reset();
    }
    @Override
    public void release() {
        loginCallback = null;
        listener = null;
        context = null;
    }
}
