/*
 * Static helpers that each build an explicit Intent for one screen, attach the extras that screen
 * reads under fixed string keys, and start it from the given context. Several screens share keys:
 * user pages take the uid as "userphone", and picture screens take "picture_id", "user" and
 * "picture_url". openPage and openMyPictures read the logged-in user from
 * HeydoApplication.instance, so they need a user to be logged in.
 */
package com.jt.iwala.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.web.WebViewActivity;
import com.jt.iwala.find.audio.ui.AudioRoomCreateActivity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.find.picture.PicReleaseActivity;
import com.jt.iwala.find.picture.ui.PictureDetailActivity_new;
import com.jt.iwala.main.FcMainActivity;
import com.jt.iwala.picture.ui.UnlockActivity;
import com.jt.iwala.personal.login.HeydoLoginActivity1;
import com.jt.iwala.personal.user.FollowActivity;
import com.jt.iwala.personal.user.UserHomeActivity;
import com.jt.iwala.personal.user.UserHomeActivity2;
import com.jt.iwala.personal.user.UserHomeActivity3;
import com.jt.iwala.personal.user.UserHomeActivity4;
import com.jt.iwala.personal.user.UserLevelActivity;
import com.jt.iwala.personal.me.PersonalEditAttributeActivity;
import com.jt.iwala.personal.me.PersonalIncomeActivity;
import com.jt.iwala.personal.me.TopUpExchangeActivity;
import com.jt.iwala.personal.setting.AboutActivity;
import com.jt.iwala.personal.setting.FeedbackActivity;
import com.jt.iwala.personal.setting.SettingActivity;
import com.jt.iwala.search.SearchActivity;

/**
 * The app's navigation: each method opens the screen its name says.
 */
public class IntentUtils {

    public static void openWebPage(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // The keys are WebViewActivity's own constants, so both sides stay in step. A null title
        // is shown there as empty.
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    /** The new fans of the logged-in user. */
    public static void toNewFans(Context context) {
        context.startActivity(new Intent(context, com.jt.iwala.message.ui.InfoActivity.class));
    }

    /** The users {@code uid} follows (isFollow) or its fans. */
    public static void openFollowList(Context context, boolean isFollow, String uid) {
        Intent intent = new Intent(context, FollowActivity.class);
        // isFollow picks which list is shown. The uid travels as "userphone", the same key the
        // home pages use.
        intent.putExtra("is_follow", isFollow);
        intent.putExtra("userphone", uid);
        context.startActivity(intent);
    }

    /** The logged-in user's level. */
    public static void openLevel(Context context) {
        context.startActivity(new Intent(context, UserLevelActivity.class));
    }

    /**
     * A user's home page (uid). The four versions of the page are each opened where their callers point: the one
     * with tabs and follow lists from the Me tab and pushes, the one with the picture strip and voice intro from
     * pictures and the voice list, the first one from the home feed, the pull-to-zoom one from ranks and chats.
     */
    private static void openHome(Context context, Class<? extends Activity> screen, String uid) {
        // The four public wrappers differ only in the target class, and all pass the uid as
        // "userphone".
        context.startActivity(new Intent(context, screen).putExtra("userphone", uid));
    }

    public static void openUserDetail(Context context, String uid) {
        openHome(context, UserHomeActivity4.class, uid);
    }

    public static void startUserDetail(Context context, String uid) {
        openHome(context, UserHomeActivity.class, uid);
    }

    public static void openUserPage(Context context, String uid) {
        openHome(context, UserHomeActivity2.class, uid);
    }

    public static void openProfile(Context context, String uid) {
        openHome(context, UserHomeActivity3.class, uid);
    }

    public static void startActivity(Context context, Class<? extends Activity> screen) {
        context.startActivity(new Intent(context, screen));
    }

    /** Edits one attribute (16 nickname, 18 area, 19 desc, 21 camera portrait, 22 album portrait ...) of the logged-in user. */
    public static void openPage(Context context, int attributeType) {
        Intent intent = new Intent(context, PersonalEditAttributeActivity.class);
        intent.putExtra("attribute_value", attributeType);
        // getUserInfo().getUser() is dereferenced here, so a user must be logged in. The cast to
        // Parcelable throws ClassCastException unless the user object implements it.
        intent.putExtra("user", (Parcelable) HeydoApplication.instance.getUserInfo().getUser());
        context.startActivity(intent);
    }

    public static void openIncome(Context context) {
        startActivity(context, PersonalIncomeActivity.class);
    }

    public static void openTopUpExchange(Context context, boolean fromExchange) {
        Intent intent = new Intent(context, TopUpExchangeActivity.class);
        // true asks TopUpExchangeActivity for its exchange mode, and false opens it for top-up.
        intent.putExtra("from_exchange", fromExchange);
        context.startActivity(intent);
    }

    public static void openSettings(Context context, String phone) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    /** The logged-in user's pictures: the picture tab that the own user page opens on. */
    public static void openMyPictures(Context context) {
        // This goes through openProfile, so the own pictures open in UserHomeActivity3 with the
        // logged-in uid.
        openProfile(context, HeydoApplication.instance.getUserInfo().getUser().get_uid());
    }

    /** Finds users by id or nickname. */
    public static void openSearch(Context context) {
        startActivity(context, SearchActivity.class);
    }

    public static void openFeedback(Context context) {
        startActivity(context, FeedbackActivity.class);
    }

    public static void openAbout(Context context) {
        startActivity(context, AboutActivity.class);
    }

    /** The release screen for the chosen picture. */
    public static void gotoPictureCreate(Context context, Uri pictureUri) {
        // Here the Uri goes in as a Parcelable under "picture_url", while the detail screens get a
        // String under the same key. Each receiver must read the type it is sent.
        context.startActivity(new Intent(context, PicReleaseActivity.class).putExtra("picture_url", pictureUri));
    }

    /** ReleaseLiveActivity's chosen picture goes to the picture/ version of the release screen. */
    public static void startPictureLiveCreate(Activity activity, Uri picture) {
        // Same key and extra type as gotoPictureCreate, but the target class comes from
        // com.jt.iwala.picture rather than find.picture.
        activity.startActivity(new Intent(activity, com.jt.iwala.picture.PicReleaseActivity.class)
                .putExtra("picture_url", picture));
    }

    /** A picture's detail screen. */
    public static void openPicture(Context context, String pictureId, UserEntity user, String pictureUrl) {
        // Shares pictureIntent with showPicture. Only the detail class differs: find.picture.ui
        // here, picture.ui there.
        context.startActivity(pictureIntent(context, PictureDetailActivity_new.class, pictureId, user, pictureUrl));
    }

    /** The users who unlocked a picture. */
    public static void openPictureBuyers(Context context, String pictureId) {
        context.startActivity(new Intent(context, UnlockActivity.class).putExtra("picture_id", pictureId));
    }

    private static Intent pictureIntent(Context context, Class<?> screen, String pictureId, UserEntity user, String pictureUrl) {
        // The cast selects the putExtra(String, Parcelable) overload, and a null user is stored as
        // a null extra.
        return new Intent(context, screen).putExtra("picture_id", pictureId).putExtra("user", (Parcelable) user)
                .putExtra("picture_url", pictureUrl);
    }

    /** Phone number + SMS code login. */
    public static void openPhoneLogin(Context context) {
        startActivity(context, HeydoLoginActivity1.class);
    }

    /** The advert page of a banner (advType 4): the server's advert page in the web page screen. */
    public static void startAdvertPage(Context context, boolean fromPush) {
        // fromPush does not change the intent. The advert URL comes from ApiUrls.advertUrl, with
        // an empty title.
        openWebPage(context, ApiUrls.advertUrl, "");
    }

    /** My voice order ("挂单"). */
    public static void openMyAudio(Context context) {
        context.startActivity(new Intent(context, AudioRoomCreateActivity.class));
    }

    /** The voice list: page 0 of the main screen's Find tab (its callers, banners of that list, pass false). */
    public static void startAudioList(Context context, boolean flag) {
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing FcMainActivity and
        // hands it this intent through onNewIntent instead of creating a new one. flag does not
        // change the intent.
        context.startActivity(new Intent(context, FcMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** A picture in full (from a user page: bought or one's own): the picture/ version of the detail screen. */
    public static void showPicture(Context context, String pictureId, UserEntity user, String pictureUrl) {
        // The fully qualified name selects picture.ui's detail class, because find.picture.ui's
        // class of the same simple name is imported.
        context.startActivity(pictureIntent(context, com.jt.iwala.picture.ui.PictureDetailActivity_new.class,
                pictureId, user, pictureUrl));
    }
}
