/*
 * Part of the stand-in for the app's API server (see ApiServer), which can't be had: the Me tab's endpoints - user
 * info, logout, daily sign-in, tickets -> money and withdrawals, top-up packages and WeChat pay
 * orders (credited when WeChat Pay reports the order paid), and the version check. Kept in memory.
 */
package com.jt.iwala.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MeHandlers implements ApiServer.Area {
    /** Tickets that make one yuan. */
    static final int TICKETS_PER_YUAN = 10;
    /** The smallest withdrawal, in yuan (the withdraw screen checks the same). */
    static final int MIN_WITHDRAW_YUAN = 10;
    /** Sign-in answer when the user has signed in today already. */
    static final int ALREADY_SIGNED_IN = 10001;
    static final String WX_APP_ID = "YOUR_WX_APP_ID";
    static final String WX_PARTNER_ID = "1230000109";
    private static final String WX_MERCHANT_KEY = "iwala-merchant-key";

    /** One top-up package: diamonds bought, price in cents, bonus diamonds, promotion text ("None" = none). */
    public static final class TopUpPackage {
        public final String diamon;
        final int money;
        final String desc;
        final String freeDiamon;
        final String activityDesc;

        TopUpPackage(String diamon, int money, String freeDiamon, String activityDesc) {
            this.diamon = diamon;
            this.money = money;
            this.desc = diamon + "音币";
            this.freeDiamon = freeDiamon;
            this.activityDesc = activityDesc;
        }
    }

    public static final class Order {
        public final String uid;
        public final TopUpPackage topUp;
        public final String prepayId;
        final String sign;
        public boolean paid;

        Order(String uid, TopUpPackage topUp, String prepayId, String sign) {
            this.uid = uid;
            this.topUp = topUp;
            this.prepayId = prepayId;
            this.sign = sign;
        }
    }

    public static final class Withdrawal {
        public final String uid;
        public final int yuan;
        public final String account;
        public final String realName;
        public final long time;

        Withdrawal(String uid, int yuan, String account, String realName, long time) {
            this.uid = uid;
            this.yuan = yuan;
            this.account = account;
            this.realName = realName;
            this.time = time;
        }
    }

    private static final class SignIn {
        LocalDate lastDay;
        int continuousDays;
    }

    private final List<TopUpPackage> packages = new ArrayList<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();
    private int latestVersionCode = 1;
    private String latestVersionName = "1.0";
    private String upgradeType = "0";
    private String versionDesc = "";
    private ApiServer server;

    public MeHandlers() {
        packages.add(new TopUpPackage("60", 600, "0", "None"));
        packages.add(new TopUpPackage("300", 3000, "30", "首充加送30音币"));
        packages.add(new TopUpPackage("980", 9800, "120", "None"));
    }

    @Override
    public void register(ApiServer server) {
        this.server = server;
        server.route(ApiUrls.USER_INFO, this::userInfo);
        server.route(ApiUrls.LOGOUT, this::logout);
        server.route(ApiUrls.SIGN_IN, this::signIn);
        server.route(ApiUrls.TICKET_TO_MONEY, this::ticketRate);
        server.route(ApiUrls.WITHDRAW, this::withdraw);
        server.route(ApiUrls.WITHDRAW_RECORDS, this::withdrawRecords);
        server.route(ApiUrls.PACKAGE_LIST, this::packages);
        server.route(ApiUrls.PAY_ORDER, this::payOrder);
        server.route(ApiUrls.versionUrl, this::version);
        WXAPIFactory.setPayNotifyListener(this::onPaid);
    }

    /** For tests: a newer build is published (upgrade type "0" = no update offered). */
    public void publishVersion(int versionCode, String versionName, String upgradeType, String desc) {
        this.latestVersionCode = versionCode;
        this.latestVersionName = versionName;
        this.upgradeType = upgradeType;
        this.versionDesc = desc;
    }

    /** The user's withdrawals, newest first. */
    public synchronized List<Withdrawal> withdrawals(String uid) {
        List<Withdrawal> own = new ArrayList<>();
        for (Withdrawal withdrawal : withdrawals) {
            if (withdrawal.uid.equals(uid)) {
                own.add(0, withdrawal);
            }
        }
        return own;
    }

    /** A withdrawal paid out to the account (its tickets already taken from the user). */
    public synchronized void addWithdrawal(String uid, int yuan, String account, String realName) {
        withdrawals.add(new Withdrawal(uid, yuan, account, realName, System.currentTimeMillis() / 1000));
    }

    public Order order(String prepayId) {
        return orders.get(prepayId);
    }

    private Store.User caller(ApiServer.Request request) {
        Store.User user = server.store.userByGuid(request.require(ParamKeys.GUID));
        if (user == null) {
            throw new ApiServer.ApiException("请先登录");
        }
        return user;
    }

    private JsonObject userInfo(ApiServer.Request request) {
        Store.User user = server.store.user(request.require(ParamKeys.UID));
        if (user == null) {
            return ApiServer.failed("error", "用户不存在");
        }
        Store.User viewer = "1".equals(request.get("need_follow")) ? server.store.userByGuid(request.get(ParamKeys.GUID)) : null;
        JsonObject json = server.store.userJson(user, viewer);
        json.addProperty("status", "success");
        return json;
    }

    private JsonObject logout(ApiServer.Request request) {
        server.store.logout(request.require(ParamKeys.GUID));
        return ApiServer.success();
    }

    /**
     * Once a day. Day n of an unbroken run (counted up to 7) gives 10n diamonds and 5n experience; every 7th day
     * in a row adds a super reward of 50 diamonds and 20 experience.
     */
    private JsonObject signIn(ApiServer.Request request) {
        Store.User user = caller(request);
        LocalDate today = LocalDate.now();
        SignIn signIn = signIns.computeIfAbsent(user.uid, k -> new SignIn());
        synchronized (signIn) {
            if (today.equals(signIn.lastDay)) {
                JsonObject error = new JsonObject();
                error.addProperty("error_code", ALREADY_SIGNED_IN);
                error.addProperty("continuous_date", signIn.continuousDays);
                JsonObject json = ApiServer.failed("error", "今天已经签到过了");
                json.add("error_code", error);
                return json;
            }
            signIn.continuousDays = today.minusDays(1).equals(signIn.lastDay) ? signIn.continuousDays + 1 : 1;
            signIn.lastDay = today;
            int days = signIn.continuousDays;
            JsonObject data = reward(days);
            data.addProperty("is_sign_in", false);
            data.addProperty("continuous_date", days);
            JsonObject json = ApiServer.success();
            json.add("data", data);
            long gold = data.get("gold").getAsLong();
            long experience = data.get("experience").getAsLong();
            if (days % 7 == 0) {
                JsonObject superData = new JsonObject();
                superData.addProperty("gold", 50);
                superData.addProperty("experience", 20);
                json.add("super_data", superData);
                gold += 50;
                experience += 20;
            }
            json.add("tomorrow_data", reward(days + 1));
            synchronized (server.store) {
                server.store.addDiamonds(user, gold);
                user.experience += experience;
            }
            return json;
        }
    }

    private static JsonObject reward(int continuousDays) {
        JsonObject reward = new JsonObject();
        reward.addProperty("gold", 10 * Math.min(continuousDays, 7));
        reward.addProperty("experience", 5 * Math.min(continuousDays, 7));
        return reward;
    }

    /** What the tickets are worth, in yuan. */
    private JsonObject ticketRate(ApiServer.Request request) {
        caller(request);
        long ticket;
        try {
            ticket = Long.parseLong(request.require(ParamKeys.TICKET));
        } catch (NumberFormatException e) {
            return ApiServer.failed("error", "票数不正确");
        }
        JsonObject json = ApiServer.success();
        json.addProperty("money", (double) ticket / TICKETS_PER_YUAN);
        return json;
    }

    /** A whole number of yuan, at least MIN_WITHDRAW_YUAN and covered by the user's tickets, to a named account. */
    private JsonObject withdraw(ApiServer.Request request) {
        Store.User user = caller(request);
        String account = request.get(ParamKeys.ACCOUNT);
        String realName = request.get(ParamKeys.REAL_NAME);
        String amount = request.get(ParamKeys.AMOUNT);
        if (account == null || account.trim().isEmpty()) {
            return ApiServer.failed("desc", "提现账号不能为空");
        }
        if (realName == null || realName.trim().isEmpty()) {
            return ApiServer.failed("desc", "真实姓名不能为空");
        }
        int yuan;
        try {
            yuan = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            return ApiServer.failed("desc", "提现金额不正确");
        }
        if (yuan < MIN_WITHDRAW_YUAN) {
            return ApiServer.failed("desc", "提现金额不能少于" + MIN_WITHDRAW_YUAN + "元");
        }
        synchronized (server.store) {
            long tickets = (long) yuan * TICKETS_PER_YUAN;
            if (tickets > user.ticket) {
                return ApiServer.failed("desc", "可提现余额不足");
            }
            user.ticket -= tickets;
        }
        addWithdrawal(user.uid, yuan, account, realName);
        return ApiServer.success();
    }

    /** The caller's withdrawals, newest first, page by page (pages from 1), with the total withdrawn. */
    private JsonObject withdrawRecords(ApiServer.Request request) {
        Store.User user = caller(request);
        int page;
        int pageSize;
        try {
            page = Integer.parseInt(request.require(ParamKeys.PAGE));
            pageSize = Integer.parseInt(request.require(ParamKeys.PAGE_SIZE));
        } catch (NumberFormatException e) {
            return ApiServer.failed("error", "分页参数不正确");
        }
        if (page < 1 || pageSize < 1) {
            return ApiServer.failed("error", "分页参数不正确");
        }
        List<Withdrawal> own = withdrawals(user.uid);
        long total = 0;
        for (Withdrawal withdrawal : own) {
            total += withdrawal.yuan;
        }
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(own.size(), page * pageSize); i++) {
            JsonObject row = new JsonObject();
            row.addProperty("money", String.valueOf(own.get(i).yuan));
            row.addProperty("status", "处理中");
            row.addProperty("withdraw_time", own.get(i).time);
            results.add(row);
        }
        JsonObject json = ApiServer.success();
        json.addProperty("total", String.valueOf(total));
        json.add("results", results);
        return json;
    }

    /** With platform: the top-up packages; without: the ticket exchanges (none offered yet). */
    private JsonObject packages(ApiServer.Request request) {
        caller(request);
        JsonArray data = new JsonArray();
        if (request.get(ParamKeys.PLATFORM) != null) {
            for (TopUpPackage topUp : packages) {
                JsonObject row = new JsonObject();
                row.addProperty("diamon", topUp.diamon);
                row.addProperty("money", topUp.money);
                row.addProperty("desc", topUp.desc);
                row.addProperty("free_diamon", topUp.freeDiamon);
                row.addProperty("activity_desc", topUp.activityDesc);
                data.add(row);
            }
        }
        return ApiServer.success(data);
    }

    /** An unpaid order for one package (found by price and name), with the parameters WeChat Pay takes. */
    private JsonObject payOrder(ApiServer.Request request) {
        Store.User user = caller(request);
        TopUpPackage topUp = null;
        for (TopUpPackage candidate : packages) {
            if (String.valueOf(candidate.money).equals(request.get(ParamKeys.AMOUNT))
                    && candidate.desc.equals(request.get("good_name"))) {
                topUp = candidate;
            }
        }
        if (topUp == null) {
            return ApiServer.failed("error", "没有这个充值套餐");
        }
        // Unlike WeChat Pay, where the merchant server gets the prepay id back from its unified
        // order request to WeChat, this stub makes the id up locally, so no order ever reaches
        // WeChat.
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String params = "appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign%3DWXPay&partnerid=" + WX_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + System.currentTimeMillis() / 1000;
        String sign = md5(params + "&key=" + WX_MERCHANT_KEY);
        orders.put(prepayId, new Order(user.uid, topUp, prepayId, sign));
        JsonObject json = ApiServer.success();
        json.addProperty("pay_params", params + "&sign=" + sign);
        return json;
    }

    /** WeChat Pay's notice that the user paid: a known, signed, unpaid order credits its diamonds once. */
    private void onPaid(PayReq paid) {
        Order order = orders.get(paid.prepayId);
        if (order == null || !order.sign.equals(paid.sign)) {
            return;
        }
        Store.User user = server.store.user(order.uid);
        synchronized (order) {
            if (order.paid || user == null) {
                return;
            }
            order.paid = true;
        }
        server.store.addDiamonds(user, Long.parseLong(order.topUp.diamon) + Long.parseLong(order.topUp.freeDiamon));
    }

    private JsonObject version(ApiServer.Request request) {
        request.require(ParamKeys.PLATFORM);
        JsonObject json = latestVersion();
        json.addProperty("status", "success");
        return json;
    }

    /** The newest build as the app's VersionInfo reads it (also the launcher's "version_info", HomeHandlers). */
    public JsonObject latestVersion() {
        JsonObject json = new JsonObject();
        json.addProperty("version_code", latestVersionCode);
        json.addProperty("version_name", latestVersionName);
        json.addProperty("upgrade_type", upgradeType);
        json.addProperty("desc", versionDesc);
        json.addProperty("download_url", ApiUrls.releaseHost + "/app/download/iwala-" + latestVersionName + ".apk");
        return json;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
