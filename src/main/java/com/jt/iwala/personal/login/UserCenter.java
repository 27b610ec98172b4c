/*
 * Keeps the user's id, names, icon, password, tokens, identify flag and login type in the private
 * preferences file named SP_NAME. Each setter sets its field and commits that one key at once.
 * Each getter rereads preferences and overwrites its field, so the preferences are the real store
 * and the fields only echo the last read or write. saveLogin copies a UserAccount into all keys in
 * one pass, and isLoggedIn derives login state from the stored login type alone.
 */
package com.jt.iwala.personal.login;

import android.content.Context;
import android.content.SharedPreferences;

public class UserCenter {
	public static final String SP_NAME = "lesports-generic";
	public static final String KEY_USER_ID = "pre_user_id";
	public static final String KEY_USER_NAME = "pre_user_name";
	public static final String KEY_NICK_NAME = "pre_nick_name";
    public static final String KEY_USER_PASSWORD = "pre_user_password";
	private static final String KEY_USER_ICON = "pre_user_icon";
    public static final String KEY_USER_OSS_TOKEN = "pre_user_oss_token";
    public static final String KEY_USER_TV_TOKEN = "pre_user_tv_token";
	private static final String KEY_IS_IDENTIFY = "pre_is_identify";
	public static final String KEY_LOGIN_TYPE = "pre_login_type";
	public static final String KEY_LOGIN_STATUS = "com.lesports.glivesports.login.status";
	public static final String KEY_LOGIN_SIGN = "com.lesports.glivesports.login.sign";
	public static final String KEY_IS_LOGIN = "is_login";
	public static final String KEY_LOGIN_SIGN_INFO = "login_sign_info";
	public  static  boolean loginFlag = false;

    /**
     * Opened once in the constructor; every instance built on the same context reads and writes
     * the same stored data.
     */
    private SharedPreferences prefs;
	private String userId;
	private String userName;
	private String nickName;
	private String userIcon;
	private String isIdentify;
	private String password;
    private String ossToken;
    private String tvToken;

    public String getNickName(){
        nickName = prefs.getString(KEY_NICK_NAME, "");
        return nickName;
    }

	/**
	 * Must receive a usable Context, since every getter and setter goes through prefs.
	 */
	public UserCenter(Context context) {
        prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

    public String getOssToken(){
        ossToken = prefs.getString(KEY_USER_OSS_TOKEN, "");
        return ossToken;
    }

    public void setOssToken(String ossToken){
        this.ossToken = ossToken;
        // commit writes to storage before returning; every setter here does the same.
        prefs.edit().putString(KEY_USER_OSS_TOKEN, ossToken).commit();
    }

    public String getTvToken(){
        tvToken = prefs.getString(KEY_USER_TV_TOKEN, "");
        return tvToken;
    }

    public void setTvToken(String tvToken){
        this.tvToken = tvToken;
        prefs.edit().putString(KEY_USER_TV_TOKEN, tvToken).commit();
    }

	public String getUserId() {
		userId = prefs.getString(KEY_USER_ID, "");
		return userId;
	}

	public void setUserId(String userId) {
        this.userId = userId;
		prefs.edit().putString(KEY_USER_ID, userId).commit();
	}

	public String getUserName() {
		userName = prefs.getString(KEY_USER_NAME, "");
		return userName;
	}

	public void setUserName(String userName) {
        this.userName = userName;
		prefs.edit().putString(KEY_USER_NAME, userName).commit();
	}

	public void setNickName(String nickName) {
        this.nickName = nickName;
		prefs.edit().putString(KEY_NICK_NAME, nickName).commit();
	}

	public String getUserIcon() {
		userIcon = prefs.getString(KEY_USER_ICON, "");
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
		prefs.edit().putString(KEY_USER_ICON, userIcon).commit();
	}

    public String getPassword() {
        password = prefs.getString(KEY_USER_PASSWORD, "");
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        prefs.edit().putString(KEY_USER_PASSWORD, password).commit();
    }

	public String getIsIdentify() {
		// Defaults to "0" when unset, while the other string getters default to "".
		isIdentify = prefs.getString(KEY_IS_IDENTIFY, "0");
		return isIdentify;
	}

	public void setIsIdentify(String isIdentify) {
        this.isIdentify = isIdentify;
		prefs.edit().putString(KEY_IS_IDENTIFY, isIdentify).commit();
	}

	/**
	 * The stored ints 1, 2 and 0 must match the decoding in getLoginType, or a saved login would
	 * read back as the wrong type.
	 */
	public void setLoginType(LoginType loginType) {
		switch (loginType) {
		case LE_LOGIN:
			prefs.edit().putInt(KEY_LOGIN_TYPE, 1).commit();
			break;
		case THIRD_LOGIN:
			prefs.edit().putInt(KEY_LOGIN_TYPE, 2).commit();
			break;
        case UNLOGIN:
            prefs.edit().putInt(KEY_LOGIN_TYPE, 0).commit();
            break;
        default:
            prefs.edit().putInt(KEY_LOGIN_TYPE, 0).commit();
		}
	}

	/**
	 * Eight separate commits, with the login type written last, so isLoggedIn turns true only
	 * after the profile and tokens are stored; a null UserAccount or a null profile throws a
	 * NullPointerException before anything is written.
	 */
	public void saveLogin(UserAccount userAcount,String pswd,LoginType type){

    	setUserId(userAcount.getUserProfile().getUserID());
		setUserName(userAcount.getUserProfile().getUsername());
		setUserIcon(userAcount.getUserProfile().getAvatarUrl());
		setNickName(userAcount.getUserProfile().getNickname());
		setPassword(pswd);
        setOssToken(userAcount.getOssToken());
        setTvToken(userAcount.getTvToken());
		setLoginType(type);

	}

	/**
	 * Decodes the stored int; an unset key gives 0, and any unknown value such as 3 falls back to
	 * UNLOGIN.
	 */
	public LoginType getLoginType() {
		LoginType type = LoginType.UNLOGIN;
		int intType = prefs.getInt(KEY_LOGIN_TYPE, 0);
		switch (intType) {
		case 1:
			type = LoginType.LE_LOGIN;
			break;
		case 2:
			type = LoginType.THIRD_LOGIN;
			break;
        case 0:
            type = LoginType.UNLOGIN;
            break;
        default:
            type = LoginType.UNLOGIN;
            break;
		}
		return type;
	}

	/**
	 * True for LE_LOGIN and THIRD_LOGIN; for example after setLoginType(UNLOGIN) it returns false
	 * even though the profile keys stay stored.
	 */
	public boolean isLoggedIn() {
		return getLoginType() != LoginType.UNLOGIN;
	}

	/**
	 * Stored as the explicit ints chosen in setLoginType, not by declaration order.
	 */
	public enum LoginType {
		UNLOGIN, LE_LOGIN, THIRD_LOGIN
	}
}
