/*
 * Converts reply strings into typed entities through one shared Gson. Every single-object method
 * goes through parse, which never throws on bad JSON and falls back to a default-constructed
 * entity. Every list method goes through parseList, which always returns a list, possibly empty.
 * field reads one top-level key for replies that carry a bare value, or a second array beside
 * "data". The many typed methods only fix the target class.
 */
package com.jt.iwala.data.parser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jt.iwala.personal.entity.RegisterEntity;
import com.jt.iwala.data.model.SMSEntity;
import com.jt.iwala.data.model_new.AppInitialEntity;
import com.jt.iwala.data.model_new.Banner;
import com.jt.iwala.data.model_new.NextLevelEntity;
import com.jt.iwala.data.model_new.ExchangeEntity;
import com.jt.iwala.data.model_new.PayOrderEntity;
import com.jt.iwala.data.model_new.RateMoneyEntity;
import com.jt.iwala.data.model_new.TopUpPackageEntity;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.data.model_new.UserInfo;
import com.jt.iwala.data.model_new.WithDrawRecordEntity;
import com.jt.iwala.data.model_new.WithdrawEntity;
import com.jt.iwala.personal.entity.HomePageEntity;
import com.jt.iwala.personal.entity.SignInEntity;
import com.jt.iwala.personal.entity.TagEntity;
import com.jt.iwala.picture.entity.PicDetailEntity;
import com.jt.iwala.picture.entity.PicListEntity;
import com.jt.iwala.picture.entity.PicPriceEntity;

import com.jt.iwala.find.audio.entity.AudioEndEntity;
import com.jt.iwala.find.audio.entity.AudioLastInfoEntity;
import com.jt.iwala.find.audio.entity.AudioOrderEntity;
import com.jt.iwala.find.audio.entity.UploadInfoEntity;
import com.jt.iwala.find.audio.ui.AudioOrderPriceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the server's JSON replies into entities (gson). A list reply is {"status":..., "data":[...]}
 * or a bare array. A reply that is not JSON gives an empty entity, whose isSucc() is false.
 */
public class ResponseParser {
    /**
     * Gson instances are thread-safe, so all calls share this one.
     */
    private static final Gson gson = new Gson();

    /**
     * Returns gson's result when it is non-null. Otherwise, and after a JsonParseException such as
     * malformed text, it returns a new instance of type; it returns null only when that instance
     * cannot be created.
     */
    public static <T> T parse(String json, Class<T> type) {
        try {
            T result = gson.fromJson(json, type);
            // Gson returns null for blank input, so that case reaches the fallback instead of
            // being returned.
            if (result != null) {
                return result;
            }
        } catch (JsonParseException e) {
            // falls through to the empty entity
        }
        try {
            // Reflection needs an accessible no-arg constructor; any failure, including an
            // exception thrown inside that constructor, gives null.
            return type.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a new list on each call. {"data":[a,b]} and [a,b] both give two items, while
     * {"data":{}} or an object without data gives an empty list.
     */
    public static <T> ArrayList<T> parseList(String json, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        try {
            // A malformed item makes gson throw partway through the loop; the catch then keeps the
            // items already added, so the list can be partial.
            JsonElement root = new JsonParser().parse(json);
            JsonArray array = null;
            if (root.isJsonArray()) {
                array = root.getAsJsonArray();
            } else if (root.isJsonObject() && root.getAsJsonObject().has("data")
                    && root.getAsJsonObject().get("data").isJsonArray()) {
                array = root.getAsJsonObject().getAsJsonArray("data");
            }
            // Blank input parses to JSON null, which takes neither branch, so array stays null and
            // the list comes back empty without an exception.
            if (array != null) {
                for (JsonElement item : array) {
                    // Each element is mapped on its own; a JSON null element becomes a null entry
                    // in the list.
                    list.add(gson.fromJson(item, type));
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            // not JSON: the list stays empty
        }
        return list;
    }

    /**
     * Serializes with the same Gson, so the output has the field names that parse reads back.
     */
    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static UserInfo parseUserInfo(String json) {
        return parse(json, UserInfo.class);
    }

    public static UserEntity parseUserEntity(String json) {
        return parse(json, UserEntity.class);
    }

    /**
     * Same UserEntity mapping as parseContributionList; the two differ only in name.
     */
    public static ArrayList<UserEntity> parseUserList(String json) {
        return parseList(json, UserEntity.class);
    }

    public static SMSEntity parseSmsEntity(String json) {
        return parse(json, SMSEntity.class);
    }

    public static RegisterEntity parseRegisterEntity(String json) {
        return parse(json, RegisterEntity.class);
    }

    /** A user's home page; null when the reply is not one (not JSON or failed). */
    public static HomePageEntity parseHomePage(String json) {
        HomePageEntity page = parse(json, HomePageEntity.class);
        // Unlike the other single-object methods, this one turns the empty fallback into null, so
        // callers test for null instead of isSucc.
        return page != null && page.isSucc() ? page : null;
    }

    public static SignInEntity parseSignIn(String json) {
        return parse(json, SignInEntity.class);
    }

    public static WithdrawEntity parseWithdraw(String json) {
        return parse(json, WithdrawEntity.class);
    }

    public static RateMoneyEntity parseRateMoney(String json) {
        return parse(json, RateMoneyEntity.class);
    }

    public static WithDrawRecordEntity parseWithdrawRecord(String json) {
        return parse(json, WithDrawRecordEntity.class);
    }

    public static ArrayList<ExchangeEntity> parseExchanges(String json) {
        return parseList(json, ExchangeEntity.class);
    }

    public static ArrayList<TopUpPackageEntity> parseTopUpPackages(String json) {
        return parseList(json, TopUpPackageEntity.class);
    }

    public static PayOrderEntity parsePayOrder(String json) {
        return parse(json, PayOrderEntity.class);
    }

    /**
     * The version info is read from the reply's top level, not from inside an AppInitialEntity.
     */
    public static AppInitialEntity.VersionInfo parseVersionInfo(String json) {
        return parse(json, AppInitialEntity.VersionInfo.class);
    }

    public static ArrayList<TagEntity> parseTagList(String json) {
        return parseList(json, TagEntity.class);
    }

    public static NextLevelEntity parseNextLevel(String json) {
        return parse(json, NextLevelEntity.class);
    }

    public static ArrayList<UserEntity> parseContributionList(String json) {
        return parseList(json, UserEntity.class);
    }

    /** The upload sign reply {"status":"success","sign":"..."}: the sign, or null. */
    public static String parseUploadSign(String json) {
        // A numeric sign is returned as its text; a missing key or a JSON null gives null.
        JsonElement sign = field(json, "sign");
        return sign == null ? null : sign.getAsString();
    }

    /** The "banners" array of a list reply (home users, voice orders). */
    public static ArrayList<Banner> parseBanners(String json) {
        JsonElement banners = field(json, "banners");
        // The banners element is written back to text and parsed again as a bare array; an absent
        // or null banners key gives an empty list.
        return banners == null ? new ArrayList<Banner>() : parseList(banners.toString(), Banner.class);
    }

    /** A top-level field of a JSON object reply, or null (absent, JSON null, or not an object). */
    private static JsonElement field(String json, String key) {
        try {
            // Each call parses the whole reply again, so reading both banners and data from one
            // reply parses it twice.
            JsonElement root = new JsonParser().parse(json);
            if (root.isJsonObject()) {
                JsonElement value = root.getAsJsonObject().get(key);
                return value == null || value.isJsonNull() ? null : value;
            }
        } catch (JsonParseException | IllegalStateException e) {
            // not JSON
        }
        return null;
    }

    public static ArrayList<com.jt.iwala.live.entity.RoomContributeEntity> parseRoomContributeList(String json) {
        return parseList(json, com.jt.iwala.live.entity.RoomContributeEntity.class);
    }

    public static ArrayList<com.jt.iwala.live.gift.enity.GiftEntity> parseGifts(String json) {
        return parseList(json, com.jt.iwala.live.gift.enity.GiftEntity.class);
    }

    public static ArrayList<PicListEntity> parsePicList(String json) {
        return parseList(json, PicListEntity.class);
    }

    public static PicDetailEntity parsePicDetail(String json) {
        return parse(json, PicDetailEntity.class);
    }

    public static ArrayList<PicPriceEntity> parsePicPriceList(String json) {
        return parseList(json, PicPriceEntity.class);
    }

    public static com.jt.iwala.live.entity.MsgEntity parseMsgEntity(String json) {
        return parse(json, com.jt.iwala.live.entity.MsgEntity.class);
    }

    /** The renewed IM sig (/user/sig). */
    public static com.jt.iwala.data.model_new.SigRefresh parseSigRefresh(String json) {
        return parse(json, com.jt.iwala.data.model_new.SigRefresh.class);
    }

    /** The home grid's page: {"status":..,"data":[{"audio_status":n,"user":{..}}],"banners":[..]}. */
    public static ArrayList<com.jt.iwala.home.entity.HomeUserEntity> parseHomeUsers(String json) {
        // Each data item becomes one HomeUserEntity; the banners of the same reply are read
        // separately through parseBanners.
        return parseList(json, com.jt.iwala.home.entity.HomeUserEntity.class);
    }

    // voice list, orders, calls, private pictures
    public static List<AudioOrderEntity> parseAudioOrders(String json) {
        // These audio methods declare List but return the same mutable ArrayList that parseList
        // builds.
        return parseList(json, AudioOrderEntity.class);
    }

    public static AudioOrderEntity parseOrderEntity(String json) {
        return parse(json, AudioOrderEntity.class);
    }

    public static AudioEndEntity parseAudioEndEntity(String json) {
        return parse(json, AudioEndEntity.class);
    }

    public static AudioOrderEntity.PicSimpleEntity parsePicEntity(String json) {
        // A single picture reply maps to the nested PicSimpleEntity, the same type that
        // parsePictureList fills for each item.
        return parse(json, AudioOrderEntity.PicSimpleEntity.class);
    }

    public static List<AudioOrderEntity.PicSimpleEntity> parsePictureList(String json) {
        return parseList(json, AudioOrderEntity.PicSimpleEntity.class);
    }

    public static AudioLastInfoEntity parseAudioLastInfo(String json) {
        return parse(json, AudioLastInfoEntity.class);
    }

    public static UploadInfoEntity parseUploadInfo(String json) {
        return parse(json, UploadInfoEntity.class);
    }

    /**
     * Targets the price entity nested in the find.audio AudioOrderPriceActivity imported above.
     */
    public static List<AudioOrderPriceActivity.AudioOrderPriceEntity> parseOrderPriceList(String json) {
        return parseList(json, AudioOrderPriceActivity.AudioOrderPriceEntity.class);
    }

    public static List<com.jt.iwala.audio.ui.AudioOrderPriceActivity.AudioOrderPriceEntity> parseOrderPrices(String json) {
        // Maps into the price entity of the audio.ui AudioOrderPriceActivity, a distinct class
        // from the one parseOrderPriceList returns.
        return parseList(json, com.jt.iwala.audio.ui.AudioOrderPriceActivity.AudioOrderPriceEntity.class);
    }
}
