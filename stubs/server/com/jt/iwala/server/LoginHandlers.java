/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the login area's endpoints
 * (SMS codes, password / SMS / third-party login, register, retrieve / set / update password, push client id
 * and IM sig). The SMS codes it "sends" are kept so that a test can read one (lastCode).
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginHandlers implements ApiServer.Area {
    /** How long an SMS code stays valid. */
    static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000;
    /** sms_type of a send request: what the code is for (none: SMS login). */
    static final String SMS_REGISTER = "0", SMS_RETRIEVE = "1", SMS_SET_PASSWORD = "2";
    /** message_code of a refused SMS step: which field the screen marks. */
    static final int MARK_PHONE = 1, MARK_CODE = 2, MARK_TOAST = 3;

    /** One code sent by SMS; user_key / openId are handed to the app, which sends them back with the code. */
    private static final class Sms {
        final String phone, type, code, openId;
        final long sentAt = System.currentTimeMillis();

        Sms(String phone, String type, String code, String openId) {
            this.phone = phone;
            this.type = type;
            this.code = code;
            this.openId = openId;
        }
    }

    /** A refused SMS step: {"status":"failed","message_code":n,"error":...}. */
    private static final class Refused extends RuntimeException {
        final int messageCode;

        Refused(int messageCode, String message) {
            super(message);
            this.messageCode = messageCode;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Sms> codes = new ConcurrentHashMap<>();            // user_key -> code
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();     // phone -> last code sent
    private final Map<String, String> thirdParty = new ConcurrentHashMap<>();    // source:openid -> uid
    private final Map<String, String> verifiedPhones = new ConcurrentHashMap<>(); // guid -> phone to register
    private final Map<String, String> passwordGrants = new ConcurrentHashMap<>(); // guid -> uid may set password
    private final Map<String, String> clientIds = new ConcurrentHashMap<>();     // guid -> push client id
    private ApiServer server;

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.SEND_SMS_URL, refusable(this::sendSms));
        server.route(ApiUrls.LOGIN, this::login);
        server.route(ApiUrls.PHONE_LOGIN, this::passwordLogin);
        server.route(ApiUrls.REGISTER_URL, refusable(this::registerPhone));
        server.route(ApiUrls.SAVE_PERSONAL_INFO_URL, this::saveProfile);
        server.route(ApiUrls.RETRIEVE_PASSWORD_URL, refusable(this::retrievePassword));
        server.route(ApiUrls.SET_PASSWORD_URL, refusable(this::setPassword));
        server.route(ApiUrls.UPDATE_PASSWORD_URL, this::updatePassword);
        server.route(ApiUrls.UPLOAD_CLIENT_ID, this::uploadClientId);
        server.route(ApiUrls.REFRESH_SIG, this::refreshSig);
    }

    /** The last SMS code sent to {@code phone}, or null. */
    public String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** The push client id that the device {@code guid} uploaded, or null. */
    public String clientId(String guid) {
        return clientIds.get(guid);
    }

    /** Signs the device in as {@code user}; the login reply: the user and the IM sig. */
    public JsonObject signIn(String guid, Store.User user) {
        if (user.sig == null) {
            user.sig = UUID.randomUUID().toString();
        }
        server.store.login(guid, user);
        JsonObject json = ApiServer.success();
        json.add("user", server.store.userJson(user, null));
        json.addProperty("sig", user.sig);
        return json;
    }

    private static ApiServer.Handler refusable(ApiServer.Handler handler) {
        return request -> {
            try {
                return handler.handle(request);
            } catch (Refused e) {
                JsonObject json = ApiServer.failed("error", e.getMessage());
                json.addProperty("message_code", e.messageCode);
                return json;
            }
        };
    }

    private JsonObject sendSms(ApiServer.Request request) {
        String phone = request.require(ParamKeys.PHONE);
        request.require(ParamKeys.GUID);
        String type = request.get(ParamKeys.SMS_TYPE);
        if (!phone.matches("1\\d{10}")) {
            throw new Refused(MARK_PHONE, "手机号格式不正确");
        }
        boolean known = server.store.userByPhone(phone) != null;
        if (SMS_REGISTER.equals(type) && known) {
            throw new Refused(MARK_PHONE, "该手机号已注册");
        }
        if ((SMS_RETRIEVE.equals(type) || SMS_SET_PASSWORD.equals(type)) && !known) {
            throw new Refused(MARK_PHONE, "该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        String userKey = UUID.randomUUID().toString();
        Sms sms = new Sms(phone, type, code, UUID.randomUUID().toString());
        codes.put(userKey, sms);
        lastCodes.put(phone, code);
        JsonObject json = ApiServer.success();
        json.addProperty("user_key", userKey);
        json.addProperty("openId", sms.openId);
        return json;
    }

    /** The SMS code of this request, checked against the one sent for {@code type}; used once. */
    private Sms checkCode(ApiServer.Request request, String type, String codeKey) {
        Sms sms = codes.get(request.require(ParamKeys.USER_KEY));
        if (sms == null || !sms.openId.equals(request.get(ParamKeys.OPEN_ID))
                || (type == null ? sms.type != null : !type.equals(sms.type))) {
            throw new Refused(MARK_CODE, "请先获取验证码");
        }
        String phone = request.get(ParamKeys.PHONE);
        if (phone != null && !phone.equals(sms.phone)) {
            throw new Refused(MARK_PHONE, "手机号与验证码不符");
        }
        if (System.currentTimeMillis() - sms.sentAt > CODE_LIFETIME_MILLIS) {
            throw new Refused(MARK_CODE, "验证码已过期");
        }
        if (!sms.code.equalsIgnoreCase(request.require(codeKey))) {
            throw new Refused(MARK_CODE, "验证码错误");
        }
        codes.remove(request.get(ParamKeys.USER_KEY));
        return sms;
    }

    /** source 4: phone + SMS code (sent as password); 2 Sina, 3 QQ, 5 WeChat: the platform's account. */
    private JsonObject login(ApiServer.Request request) {
        String guid = request.require(ParamKeys.GUID);
        String source = request.require(ParamKeys.SOURCE);
        if ("4".equals(source)) {
            Sms sms;
            try {
                sms = checkCode(request, null, ParamKeys.PASSWORD);
            } catch (Refused e) {
                return ApiServer.failed("error", e.getMessage());
            }
            Store.User user = server.store.userByPhone(sms.phone);
            if (user == null) {
                return ApiServer.failed("error", "该手机号未注册");
            }
            return signIn(guid, user);
        }
        if (!"2".equals(source) && !"3".equals(source) && !"5".equals(source)) {
            return ApiServer.failed("error", "不支持的登录方式");
        }
        request.require(ParamKeys.USER_KEY);
        String account = source + ":" + request.require(ParamKeys.OPEN_ID);
        Store.User user = server.store.user(thirdParty.get(account));
        if (user == null) {
            user = server.store.addUser(null, null);
            user.nickname = "用户" + user.uid;
            thirdParty.put(account, user.uid);
        }
        return signIn(guid, user);
    }

    private JsonObject passwordLogin(ApiServer.Request request) {
        String guid = request.require(ParamKeys.GUID);
        Store.User user = server.store.userByPhone(request.require(ParamKeys.PHONE));
        if (user == null) {
            return ApiServer.failed("error", "该手机号未注册");
        }
        if (user.password == null || !user.password.equals(request.require(ParamKeys.PASSWORD))) {
            return ApiServer.failed("error", "密码错误");
        }
        return signIn(guid, user);
    }

    /** Register step 1: the phone is checked by its code; the account is made by saveProfile. */
    private JsonObject registerPhone(ApiServer.Request request) {
        String guid = request.require(ParamKeys.GUID);
        Sms sms = checkCode(request, SMS_REGISTER, ParamKeys.CODE);
        if (server.store.userByPhone(sms.phone) != null) {
            throw new Refused(MARK_PHONE, "该手机号已注册");
        }
        verifiedPhones.put(guid, sms.phone);
        JsonObject data = new JsonObject();
        data.addProperty("birth_date", "1995-1-1");
        data.addProperty("phone", sms.phone);
        JsonArray pictures = new JsonArray();
        for (int gender = 1; gender <= 2; gender++) {
            JsonObject picture = new JsonObject();
            picture.addProperty("gender", gender);
            picture.addProperty("picture_url", ApiUrls.releaseHost + "/img/head_" + gender + ".png");
            pictures.add(picture);
        }
        data.add("pictures", pictures);
        return ApiServer.success(data);
    }

    /** Register step 2: the account of the phone checked on this device, signed in. */
    private JsonObject saveProfile(ApiServer.Request request) {
        String guid = request.require(ParamKeys.GUID);
        String nickname = request.require(ParamKeys.NICKNAME);
        String password = request.require(ParamKeys.PASSWORD);
        String phone = verifiedPhones.get(guid);
        if (phone == null) {
            return ApiServer.failed("error", "请先验证手机号");
        }
        Store.User user = server.store.addUser(phone, password);
        if (user == null) {
            return ApiServer.failed("error", "该手机号已注册");
        }
        verifiedPhones.remove(guid);
        user.nickname = nickname;
        user.gender = "1".equals(request.get(ParamKeys.SEX)) ? 1 : 2;
        user.birth_date = request.get(ParamKeys.BIRTH_DATE);
        user.poster = request.get(ParamKeys.POSTER);
        return signIn(guid, user);
    }

    private JsonObject retrievePassword(ApiServer.Request request) {
        return grantPassword(request.require(ParamKeys.GUID), checkCode(request, SMS_RETRIEVE, ParamKeys.CODE));
    }

    private JsonObject setPassword(ApiServer.Request request) {
        return grantPassword(request.require(ParamKeys.GUID), checkCode(request, SMS_SET_PASSWORD, ParamKeys.CODE));
    }

    /** The device may now set the password of the phone's account (updatePassword). */
    private JsonObject grantPassword(String guid, Sms sms) {
        Store.User user = server.store.userByPhone(sms.phone);
        if (user == null) {
            throw new Refused(MARK_PHONE, "该手机号未注册");
        }
        passwordGrants.put(guid, user.uid);
        return ApiServer.success();
    }

    private JsonObject updatePassword(ApiServer.Request request) {
        String guid = request.require(ParamKeys.GUID);
        String password = request.require(ParamKeys.PASSWORD);
        Store.User user = server.store.user(passwordGrants.remove(guid));
        if (user == null) {
            return ApiServer.failed("error", "请先验证手机号");
        }
        user.password = password;
        return signIn(guid, user);
    }

    private JsonObject uploadClientId(ApiServer.Request request) {
        clientIds.put(request.require(ParamKeys.GUID), request.require("client_id"));
        return ApiServer.success();
    }

    /** A new IM sig for the signed-in account of this device. */
    private JsonObject refreshSig(ApiServer.Request request) {
        Store.User user = server.store.userByGuid(request.require(ParamKeys.GUID));
        if (user == null || !user.uid.equals(request.get(ParamKeys.UID))) {
            return ApiServer.failed("error", "未登录");
        }
        user.sig = UUID.randomUUID().toString();
        JsonObject json = ApiServer.success();
        json.addProperty("sig", user.sig);
        return json;
    }
}
