/*
 * Holds only static final strings in three groups: endpoints, request parameter names and
 * broadcast actions. Many fields are aliases that point to another field instead of repeating a
 * literal, so changing the target changes every alias. The endpoints are computed from system
 * properties when ApiUrls first initializes. The parameter keys and actions are compile-time
 * constants that Java inlines into the classes using them, so changing one means recompiling those
 * classes.
 */
package com.jt.iwala.core.api;

/**
 * Server addresses, request parameter keys and broadcast actions. A name that stands for the
 * same endpoint, key or action as another is set to that one, so what is sent is what is received.
 */
public class Constants {

    /**
     * Server endpoints. The host comes from the system property "iwala.api.host". Templates with
     * %s slots are filled by the callers with String.format, in the order the slots appear.
     */
    public static class ApiUrls {
        /**
         * Read once when ApiUrls initializes, with the built-in default when the property is
         * unset; setting the property later in the process has no effect.
         */
        public static final String testHost = System.getProperty("iwala.api.test.host", "http://127.0.0.1:8089");
        /**
         * Falls back to testHost when unset, so without configuration every endpoint below points
         * at the test host. This is not a compile-time constant, so each URL below is built in
         * textual order during class initialization and must stay after this line.
         */
        public static final String releaseHost = System.getProperty("iwala.api.host", testHost);

        // Pages
        public static final String protocolUrl = releaseHost + "/page/protocol";
        /**
         * protocolUrl, PROTOCOL and USER_PROTOCOL are one page under three names.
         */
        public static final String PROTOCOL = protocolUrl;
        public static final String USER_PROTOCOL = protocolUrl;
        public static final String secretProtocolUrl = releaseHost + "/page/privacy";
        public static final String advertUrl = releaseHost + "/page/advert";
        /**
         * Two slots: the first goes into the path after the picture segment, and the second
         * becomes the desc query value.
         */
        public static final String SHARE_PICTURE_URL = releaseHost + "/share/picture/%s?desc=%s";

        // Accounts
        public static final String SEND_SMS_URL = releaseHost + "/sms/send";
        /**
         * SMS_CODE and SEND_SMS_URL are the same endpoint.
         */
        public static final String SMS_CODE = SEND_SMS_URL;
        public static final String LOGIN = releaseHost + "/user/login";
        /**
         * Third-party login shares LOGIN's endpoint; only the password login below has its own
         * path.
         */
        public static final String THIRD_PARTY_LOGIN = LOGIN;
        public static final String PHONE_LOGIN = releaseHost + "/user/login/password";
        public static final String REFRESH_SIG = releaseHost + "/user/sig";
        public static final String REGISTER_URL = releaseHost + "/user/register";
        public static final String RETRIEVE_PASSWORD_URL = releaseHost + "/user/password/retrieve";
        public static final String SET_PASSWORD_URL = releaseHost + "/user/password/set";
        public static final String UPDATE_PASSWORD_URL = releaseHost + "/user/password/update";
        public static final String SAVE_PERSONAL_INFO_URL = releaseHost + "/user/profile/init";
        public static final String LOGOUT = releaseHost + "/user/logout";
        /**
         * logoutUrl is LOGOUT under another name.
         */
        public static final String logoutUrl = LOGOUT;
        public static final String UPLOAD_CLIENT_ID = releaseHost + "/push/client_id";

        // Users
        public static final String USER_INFO = releaseHost + "/user/info";
        /**
         * USER_INFO_URL and CHECK_FOLLOW are both USER_INFO, so all three names reach one
         * endpoint.
         */
        public static final String USER_INFO_URL = USER_INFO;
        public static final String CHECK_FOLLOW = USER_INFO;
        /**
         * Four slots in order: uids, guid, ts, sign. The last three form the trio that ends most
         * templates here.
         */
        public static final String USER_LIST_URL = releaseHost + "/user/list?uids=%s&guid=%s&ts=%s&sign=%s";
        public static final String userHomeUrl = releaseHost + "/user/home";
        /**
         * HOME_PAGE, USER_HOME and URL_USER_HOME are all userHomeUrl.
         */
        public static final String HOME_PAGE = userHomeUrl;
        public static final String USER_HOME = userHomeUrl;
        public static final String URL_USER_HOME = userHomeUrl;
        public static final String UPDATE_USER_INFO = releaseHost + "/user/update";
        public static final String UPDATE_USER_URL = UPDATE_USER_INFO;
        public static final String SIGN_IN = releaseHost + "/user/checkin";
        public static final String tagListUrl = releaseHost + "/user/tags";
        public static final String saveTagsUrl = releaseHost + "/user/tags/save";
        /**
         * NEXT_LEVEL_URL and URL_LEVEL_INFO are one template with the slots level_id, guid, ts,
         * sign.
         */
        public static final String NEXT_LEVEL_URL = releaseHost + "/user/level?level_id=%s&guid=%s&ts=%s&sign=%s";
        public static final String URL_LEVEL_INFO = NEXT_LEVEL_URL;
        public static final String HOME_USER_LIST = releaseHost + "/home/users";
        public static final String SEARCH_USER = releaseHost + "/user/search";
        /**
         * Six slots: uid, page, page_count, guid, ts, sign. For example,
         * String.format(INTIMATE_LIST, uid, 1, 20, guid, ts, sign) asks for the first page of 20.
         * CONTRIBUTION_RANK takes the same order.
         */
        public static final String INTIMATE_LIST = releaseHost + "/user/intimates?uid=%s&page=%s&page_count=%s&guid=%s&ts=%s&sign=%s";
        public static final String CONTRIBUTION_RANK = releaseHost + "/user/contributors?uid=%s&page=%s&page_count=%s&guid=%s&ts=%s&sign=%s";
        public static final String feedbackUrl = releaseHost + "/feedback";
        public static final String versionUrl = releaseHost + "/app/version";
        /** The launcher's first request (FirstActicity): the newest build as "version_info". */
        public static final String APP_INITIAL = releaseHost + "/app/initial";

        // Follows
        public static final String FOLLOW = releaseHost + "/user/follow";
        /**
         * FOLLOW has four names for one endpoint, and UNFOLLOW below has the same four forms.
         */
        public static final String FOLLOW_URL = FOLLOW;
        public static final String followUrl = FOLLOW;
        public static final String URL_FOLLOW = FOLLOW;
        public static final String UNFOLLOW = releaseHost + "/user/unfollow";
        public static final String UNFOLLOW_URL = UNFOLLOW;
        public static final String unfollowUrl = UNFOLLOW;
        public static final String URL_UNFOLLOW = UNFOLLOW;
        /**
         * Seven slots: uid, page, page_count, need_follow_relation, guid, ts, sign. FAVOR_LIST_URL
         * uses the same order on the fans path.
         */
        public static final String FOLLOW_LIST_URL = releaseHost + "/user/followees?uid=%s&page=%s&page_count=%s&need_follow_relation=%s&guid=%s&ts=%s&sign=%s";
        public static final String FAVOR_LIST_URL = releaseHost + "/user/fans?uid=%s&page=%s&page_count=%s&need_follow_relation=%s&guid=%s&ts=%s&sign=%s";

        // Uploads
        public static final String UPLOAD_SIGN_URL = releaseHost + "/upload/sign?file_id=%s&guid=%s&type=upload&ts=%s&sign=%s";
        /**
         * UPLOAD_SIGN_URL fixes type to upload and has four slots: file_id, guid, ts, sign.
         * UPLOAD_SIGN, UPLOAD_TOKEN and UPLOAD_TOKEN_URL are the same template.
         */
        public static final String UPLOAD_SIGN = UPLOAD_SIGN_URL;
        public static final String UPLOAD_TOKEN = UPLOAD_SIGN_URL;
        public static final String UPLOAD_TOKEN_URL = UPLOAD_SIGN_URL;

        // Pictures
        public static final String PICTURE_LIST = releaseHost + "/picture/list";
        public static final String USER_PICTURE_LIST = releaseHost + "/picture/user_list";
        public static final String PICTURE_DETAIL = releaseHost + "/picture/detail";
        public static final String COMMENT_PICTURE = releaseHost + "/picture/comment";
        /**
         * Each picture action here has two names for one endpoint, for example COMMENT_PICTURE and
         * PICTURE_COMMENT.
         */
        public static final String PICTURE_COMMENT = COMMENT_PICTURE;
        public static final String LIKE_PICTURE = releaseHost + "/picture/like";
        public static final String PICTURE_LIKE = LIKE_PICTURE;
        public static final String UNLIKE_PICTURE = releaseHost + "/picture/unlike";
        public static final String PICTURE_UNLIKE = UNLIKE_PICTURE;
        public static final String DELETE_PICTURE = releaseHost + "/picture/delete";
        public static final String PICTURE_DELETE = DELETE_PICTURE;
        public static final String UNLOCK_PICTURE = releaseHost + "/picture/unlock";
        /**
         * PURCHASE_IMAGE is UNLOCK_PICTURE, which is a different path from the in-call unlock
         * AUDIO_PIC_UNLOCK below.
         */
        public static final String PURCHASE_IMAGE = UNLOCK_PICTURE;
        public static final String PICTURE_UNLOCK_USERS = releaseHost + "/picture/unlock_users";
        public static final String PIC_PRICE_LIST = releaseHost + "/picture/prices";
        public static final String PICTURE_PRICE_LIST = PIC_PRICE_LIST;
        public static final String PIC_RELEASE = releaseHost + "/picture/release";
        public static final String PICTURE_RELEASE = PIC_RELEASE;

        // Voice chat: the host's private pictures and orders
        public static final String AUDIO_LIST = releaseHost + "/audio/list";
        public static final String AUDIO_LAST_INFO = releaseHost + "/audio/last_info";
        /**
         * AUDIO_INFO_URL is AUDIO_LAST_INFO.
         */
        public static final String AUDIO_INFO_URL = AUDIO_LAST_INFO;
        /**
         * The private picture list and its add, update and delete are separate paths from the
         * in-call picture endpoints further down.
         */
        public static final String PRIVATE_PICTURE_LIST = releaseHost + "/audio/pictures";
        public static final String ADD_PRIVATE_PICTURE = releaseHost + "/audio/picture/add";
        public static final String UPDATE_PRIVATE_PICTURE = releaseHost + "/audio/picture/update";
        public static final String DELETE_PRIVATE_PICTURE = releaseHost + "/audio/picture/delete";
        public static final String CREATE_ORDER = releaseHost + "/audio/order/create";
        /**
         * Each order action has two names: CREATE_ORDER and ORDER_PLACE_URL, CANCEL_ORDER and
         * ORDER_CANCEL_URL, and so on through ORDER_RECORD_URL.
         */
        public static final String ORDER_PLACE_URL = CREATE_ORDER;
        public static final String CANCEL_ORDER = releaseHost + "/audio/order/cancel";
        public static final String ORDER_CANCEL_URL = CANCEL_ORDER;
        public static final String UPDATE_ORDER_PRICE = releaseHost + "/audio/order/price";
        public static final String ORDER_PRICE_UPDATE_URL = UPDATE_ORDER_PRICE;
        public static final String UPDATE_ORDER_RECORD = releaseHost + "/audio/order/record";
        public static final String ORDER_RECORD_URL = UPDATE_ORDER_RECORD;
        public static final String ORDER_PRICE_URL = releaseHost + "/audio/order/prices";
        /**
         * ORDER_PRICE_LIST is ORDER_PRICE_URL, a list path separate from UPDATE_ORDER_PRICE.
         */
        public static final String ORDER_PRICE_LIST = ORDER_PRICE_URL;
        public static final String UPLOAD_INFO_URL = releaseHost + "/audio/upload_info";
        /**
         * UPLOAD_INFO is UPLOAD_INFO_URL.
         */
        public static final String UPLOAD_INFO = UPLOAD_INFO_URL;

        // Voice chat: signalling, calls and rooms
        public static final String SIGNAL_LOGIN_URL = releaseHost + "/audio/signal/login";
        /**
         * JOIN_ROOM_URL is the room join, while joinUrl is the call join; the two are different
         * paths.
         */
        public static final String JOIN_ROOM_URL = releaseHost + "/audio/room/join";
        public static final String joinUrl = releaseHost + "/audio/call/join";
        public static final String AUDIO_CALL_CANCEL = joinUrl;
        public static final String answerUrl = releaseHost + "/audio/call/answer";
        public static final String AUDIO_CALL_ANSWER = answerUrl;
        /**
         * callStartUrl and AUDIO_ROOM_DETAIL both point at room detail; callEndUrl and
         * AUDIO_ROOM_LEAVE both point at room leave.
         */
        public static final String callStartUrl = releaseHost + "/audio/room/detail";
        public static final String AUDIO_ROOM_DETAIL = callStartUrl;
        public static final String callEndUrl = releaseHost + "/audio/room/leave";
        public static final String AUDIO_ROOM_LEAVE = callEndUrl;
        public static final String hangUpUrl = releaseHost + "/audio/room/hang_up";
        public static final String AUDIO_ROOM_HANG_UP = hangUpUrl;
        /**
         * heartbeatUrl and AUDIO_ROOM_REPORT share the report path; balanceUrl and
         * AUDIO_ROOM_CHARGE share the charge path.
         */
        public static final String heartbeatUrl = releaseHost + "/audio/room/report";
        public static final String AUDIO_ROOM_REPORT = heartbeatUrl;
        public static final String balanceUrl = releaseHost + "/audio/room/charge";
        public static final String AUDIO_ROOM_CHARGE = balanceUrl;
        /**
         * The in-call picture unlock, add and replace each have a lower-case name and an
         * AUDIO_PIC_ name for the same endpoint.
         */
        public static final String unlockUrl = releaseHost + "/audio/room/picture/unlock";
        public static final String AUDIO_PIC_UNLOCK = unlockUrl;
        public static final String addPictureUrl = releaseHost + "/audio/room/picture/add";
        public static final String AUDIO_PIC_ADD = addPictureUrl;
        public static final String replacePictureUrl = releaseHost + "/audio/room/picture/replace";
        public static final String AUDIO_PIC_REPLACE = replacePictureUrl;

        // Live rooms and gifts
        public static final String GIFT_LIST = releaseHost + "/live/gifts?guid=%s&ts=%s&sign=%s";
        /**
         * GIFT_LIST above takes guid, ts, sign; SEND_GIFT_URL and the room endpoints after it have
         * no %s slots, except ROOM_CONTRIBUTE.
         */
        public static final String SEND_GIFT_URL = releaseHost + "/live/gift/send";
        public static final String CLOSE_ROOM = releaseHost + "/live/room/close";
        public static final String LEAVE_ROOM = releaseHost + "/live/room/leave";
        /**
         * Six slots: room_id, page, page_count, guid, ts, sign.
         */
        public static final String ROOM_CONTRIBUTE = releaseHost + "/live/room/contributors?room_id=%s&page=%s&page_count=%s&guid=%s&ts=%s&sign=%s";
        /**
         * signUrl points at the live status path, not at anything that signs.
         */
        public static final String signUrl = releaseHost + "/live/status";
        public static final String LIVE_ROOM_JOIN = releaseHost + "/live/room/join";
        public static final String LIVE_ROOM_MEMBERS = releaseHost + "/live/room/members";

        // Money
        public static final String PACKAGE_LIST = releaseHost + "/pay/packages?guid=%s&ts=%s&sign=%s";
        public static final String PAY_ORDER = releaseHost + "/pay/order";
        /**
         * payUrl is PAY_ORDER; PACKAGE_LIST above takes guid, ts, sign.
         */
        public static final String payUrl = PAY_ORDER;
        /**
         * The withdrawal, ticket rate and withdrawal record endpoints have no aliases and no
         * slots.
         */
        public static final String WITHDRAW = releaseHost + "/money/withdraw";
        public static final String TICKET_TO_MONEY = releaseHost + "/money/ticket_rate";
        public static final String WITHDRAW_RECORDS = releaseHost + "/money/withdraw_records";
    }

    /**
     * Request parameter keys. Every key that carries the device id is "guid".
     */
    public static class ParamKeys {
        /**
         * FirstActicity sends the device id under this key together with PLATFORM; the seven names
         * after it are the same literal.
         */
        public static final String GUID = "guid";
        public static final String guid = GUID;
        public static final String DEVICE_ID = GUID;
        public static final String KEY_GUID = GUID;
        public static final String deviceIdKey = GUID;
        public static final String paramDeviceId = GUID;
        public static final String PARAM_UDID = GUID;
        public static final String PERSONAL_DEVICE = GUID;

        /**
         * uid, target_uid, peer_uid, host_id, guest_id and room_id are separate keys; only the
         * names that follow each one are its aliases.
         */
        public static final String UID = "uid";
        public static final String KEY_UID = UID;
        public static final String USER_ID = UID;
        public static final String TARGET_UID = "target_uid";
        public static final String PARAM_TARGET = TARGET_UID;
        public static final String PEER_UID = "peer_uid";
        public static final String HOST_ID_KEY = "host_id";
        /**
         * callerIdKey sends host_id and peerIdKey sends guest_id.
         */
        public static final String callerIdKey = HOST_ID_KEY;
        public static final String GUEST_ID_KEY = "guest_id";
        public static final String peerIdKey = GUEST_ID_KEY;
        public static final String ROOM_ID = "room_id";
        public static final String roomIdKey = ROOM_ID;

        public static final String PAGE = "page";
        /**
         * PAGE_SIZE and PAGE_COUNT both send page_count, the same name as the page_count slot in
         * the list templates above.
         */
        public static final String PAGE_SIZE = "page_count";
        public static final String PAGE_COUNT = PAGE_SIZE;
        /**
         * time_stamp is a different literal from the ts slot in the URL templates.
         */
        public static final String TIME_STAMP = "time_stamp";

        public static final String PHONE = "phone";
        public static final String PASSWORD = "password";
        public static final String CODE = "code";
        public static final String SMS_TYPE = "sms_type";
        public static final String USER_KEY = "user_key";
        public static final String OPEN_ID = "open_id";
        public static final String SOURCE = "source";
        /**
         * SOURCE_TYPE sends source, OS_TYPE sends client_type and paramPlatform sends platform;
         * FirstActicity sends platform with the value ANDROID.
         */
        public static final String SOURCE_TYPE = SOURCE;
        public static final String CLIENT_TYPE = "client_type";
        public static final String OS_TYPE = CLIENT_TYPE;
        public static final String PLATFORM = "platform";
        public static final String paramPlatform = PLATFORM;

        /**
         * Each profile field has a PERSONAL_ name and one or two others, all sending one literal;
         * NICKNAME, NICK_NAME and PERSONAL_NICKNAME all send nickname.
         */
        public static final String NICKNAME = "nickname";
        public static final String NICK_NAME = NICKNAME;
        public static final String PERSONAL_NICKNAME = NICKNAME;
        public static final String SEX = "sex";
        public static final String GENDER = SEX;
        public static final String PERSONAL_SEX = SEX;
        public static final String AREA = "area";
        public static final String PERSONAL_AREA = AREA;
        public static final String DESC = "desc";
        public static final String PERSONAL_DESC = DESC;
        public static final String POSTER = "poster";
        /**
         * PERSONAL_LOGO and HEAD_URL both send the poster key.
         */
        public static final String PERSONAL_LOGO = POSTER;
        public static final String HEAD_URL = POSTER;
        public static final String BLOOD_TYPE = "blood_type";
        public static final String PERSONAL_BLOOD_TYPE = BLOOD_TYPE;
        public static final String BIRTH_DATE = "birth_date";
        public static final String BIRTHDAY = BIRTH_DATE;
        public static final String PERSONAL_BIRTHDATE = BIRTH_DATE;
        public static final String OCCUPATION = "occupation";
        public static final String PERSONAL_OCCUPATION = OCCUPATION;
        public static final String EMOTIONAL = "emotional";
        public static final String PERSONAL_EMOTIONAL = EMOTIONAL;
        /**
         * A lower-case name for the tags key; there is no other alias.
         */
        public static final String tags = "tags";

        public static final String PICTURE_ID = "picture_id";
        public static final String PICTURE_URL = "picture_url";
        /**
         * Five names send picture_url, AUDIO_PIC_URL_KEY among them.
         */
        public static final String KEY_PICTURE_URL = PICTURE_URL;
        public static final String AUDIO_PIC_URL_KEY = PICTURE_URL;
        public static final String pictureUrlKey = PICTURE_URL;
        public static final String PIC_URL = PICTURE_URL;
        public static final String PRICE = "price";
        /**
         * KEY_PRICE, COINS_KEY and priceKey all send price.
         */
        public static final String KEY_PRICE = PRICE;
        public static final String COINS_KEY = PRICE;
        public static final String priceKey = PRICE;
        /**
         * price_level is a separate key from price, and PRICE_INDEX is its alias.
         */
        public static final String PRICE_LEVEL = "price_level";
        public static final String PRICE_INDEX = PRICE_LEVEL;
        public static final String TITLE = "title";
        /**
         * COMMENT sends content rather than comment; CONTENT and paramContent are the same key.
         */
        public static final String COMMENT = "content";
        public static final String CONTENT = COMMENT;
        public static final String paramContent = COMMENT;
        public static final String REPLY_TO = "reply_to";

        public static final String ORDER_ID = "order_id";
        /**
         * The order keys pair up: ORDER_ID with KEY_ORDER_ID and RECORD_URL with KEY_RECORD_URL;
         * duration has no alias.
         */
        public static final String KEY_ORDER_ID = ORDER_ID;
        public static final String RECORD_URL = "record_url";
        public static final String KEY_RECORD_URL = RECORD_URL;
        public static final String DURATION = "duration";

        /**
         * PARAM_GID sends gift_id and PARAM_CNT sends count.
         */
        public static final String PARAM_GID = "gift_id";
        public static final String PARAM_CNT = "count";

        /**
         * The keys for withdrawals and ticket exchange have no aliases.
         */
        public static final String ACCOUNT = "account";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String REAL_NAME = "real_name";
        public static final String AMOUNT = "amount";
        public static final String WITHDRAW_TYPE = "withdraw_type";
        public static final String TICKET = "ticket";
    }

    /**
     * Broadcast actions of voice calls, signalling and the screens around them, and the Agora
     * app id.
     */
    public static class AgoraActions {
        public static final String APP_ID = "iwala-agora-app";

        // Signalling, sent by AudioHelper
        public static final String ACTION_LOGIN_SUCCESS = "com.jt.iwala.ACTION_LOGIN_SUCCESS";
        /**
         * Each action is the package prefix plus its own name. An alias shares the string, so a
         * receiver registered under either name gets broadcasts sent under the other.
         */
        public static final String ACTION_LOGIN_FAILED = "com.jt.iwala.ACTION_LOGIN_FAILED";
        public static final String ACTION_LOGOUT = "com.jt.iwala.ACTION_LOGOUT";
        public static final String ACTION_CHANNEL_JOINED = "com.jt.iwala.ACTION_CHANNEL_JOINED";
        /**
         * ROOM_JOIN_COMPLETE is ACTION_CHANNEL_JOINED.
         */
        public static final String ROOM_JOIN_COMPLETE = ACTION_CHANNEL_JOINED;
        public static final String ACTION_CHANNEL_JOIN_FAILED = "com.jt.iwala.ACTION_CHANNEL_JOIN_FAILED";
        public static final String ACTION_CHANNEL_USER_JOINED = "com.jt.iwala.ACTION_CHANNEL_USER_JOINED";
        public static final String ACTION_CHANNEL_USER_LEAVED = "com.jt.iwala.ACTION_CHANNEL_USER_LEAVED";
        /**
         * ACTION_USER_LEFT is the USER_LEAVED action.
         */
        public static final String ACTION_USER_LEFT = ACTION_CHANNEL_USER_LEAVED;
        public static final String ACTION_CHANNEL_USER_LIST = "com.jt.iwala.ACTION_CHANNEL_USER_LIST";
        public static final String ACTION_INVITE_RECEIVED = "com.jt.iwala.ACTION_INVITE_RECEIVED";
        /**
         * RECEIVED_INVITE is ACTION_INVITE_RECEIVED; the peer-side receipt below has two more
         * names.
         */
        public static final String RECEIVED_INVITE = ACTION_INVITE_RECEIVED;
        public static final String ACTION_INVITE_RECEIVED_BY_PEER = "com.jt.iwala.ACTION_INVITE_RECEIVED_BY_PEER";
        /**
         * ACTION_INVITE_DELIVERED and INVITE_ENDPOINTED are both the received-by-peer action, and
         * INVITE_ENDPOINTED_FAILED is the delivery failure.
         */
        public static final String ACTION_INVITE_DELIVERED = ACTION_INVITE_RECEIVED_BY_PEER;
        public static final String INVITE_ENDPOINTED = ACTION_INVITE_RECEIVED_BY_PEER;
        public static final String ACTION_INVITE_DELIVERY_FAILED = "com.jt.iwala.ACTION_INVITE_DELIVERY_FAILED";
        public static final String INVITE_ENDPOINTED_FAILED = ACTION_INVITE_DELIVERY_FAILED;
        public static final String ACTION_INVITE_ACCEPTED_BY_PEER = "com.jt.iwala.ACTION_INVITE_ACCEPTED_BY_PEER";
        /**
         * Accepted, refused and end by peer each have three names for one action.
         */
        public static final String ACTION_INVITE_ACCEPTED = ACTION_INVITE_ACCEPTED_BY_PEER;
        public static final String INVITE_ENDPOINTED_ACCEPTED = ACTION_INVITE_ACCEPTED_BY_PEER;
        public static final String ACTION_INVITE_REFUSED_BY_PEER = "com.jt.iwala.ACTION_INVITE_REFUSED_BY_PEER";
        public static final String ACTION_INVITE_REFUSED = ACTION_INVITE_REFUSED_BY_PEER;
        public static final String INVITE_ENDPOINTED_REFUSED = ACTION_INVITE_REFUSED_BY_PEER;
        public static final String ACTION_INVITE_END_BY_PEER = "com.jt.iwala.ACTION_INVITE_END_BY_PEER";
        /**
         * ACTION_INVITE_CANCELED is the peer's end action, which is a different string from
         * ACTION_INVITE_END_BY_MYSELF.
         */
        public static final String ACTION_INVITE_CANCELED = ACTION_INVITE_END_BY_PEER;
        public static final String INVITE_ENDPOINTED_CANCELLED = ACTION_INVITE_END_BY_PEER;
        public static final String ACTION_INVITE_END_BY_MYSELF = "com.jt.iwala.ACTION_INVITE_END_BY_MYSELF";
        public static final String ACTION_INVITE_FAILED = "com.jt.iwala.ACTION_INVITE_FAILED";
        public static final String INVITE_FAILED = ACTION_INVITE_FAILED;
        public static final String ACTION_MESSAGE_RECEIVED = "com.jt.iwala.ACTION_MESSAGE_RECEIVED";
        /**
         * USER_CALL_IN is the message-received action, so a receiver for incoming calls also gets
         * every message broadcast.
         */
        public static final String USER_CALL_IN = ACTION_MESSAGE_RECEIVED;
        public static final String ACTION_MESSAGE_CHANNEL_RECEIVE = "com.jt.iwala.ACTION_MESSAGE_CHANNEL_RECEIVE";
        /**
         * RECEIVED_SIGNAL_BY_PRIVATE_CHAT is the channel-message action.
         */
        public static final String RECEIVED_SIGNAL_BY_PRIVATE_CHAT = ACTION_MESSAGE_CHANNEL_RECEIVE;
        public static final String ACTION_CONNECTED = "com.jt.iwala.ACTION_CONNECTED";
        public static final String ACTION_DISCONNECTED = "com.jt.iwala.ACTION_DISCONNECTED";
        public static final String ACTION_RECONNECTING = "com.jt.iwala.ACTION_RECONNECTING";
        /**
         * These five strings carry no ACTION_ prefix and have no alias.
         */
        public static final String ROOM_LEFT_BY_SYSTEM = "com.jt.iwala.ROOM_LEFT_BY_SYSTEM";
        public static final String INVITE_SUCCESS = "com.jt.iwala.INVITE_SUCCESS";
        public static final String INVITE_REJECTED = "com.jt.iwala.INVITE_REJECTED";
        public static final String INVITE_CALLING = "com.jt.iwala.INVITE_CALLING";
        public static final String USER_CALL_IN_RETURNED = "com.jt.iwala.USER_CALL_IN_RETURNED";
        /**
         * The qualified name is needed because a simple-name forward reference to a field declared
         * further down would not compile; the target is a constant, so its value is already fixed
         * here.
         */
        public static final String enterAudioMode = AgoraActions.ACTION_ORDER_OPENED; // FcMainActivity sends it when the order is open, AudioService shows the order notification

        // Call screen states
        public static final String ACTION_CALL_REQUEST = "com.jt.iwala.ACTION_CALL_REQUEST";
        public static final String ACTION_CALL_CANCEL = "com.jt.iwala.ACTION_CALL_CANCEL";
        public static final String ACTION_CALL_INVITE = "com.jt.iwala.ACTION_CALL_INVITE";
        public static final String ACTION_CALL_REFUSE = "com.jt.iwala.ACTION_CALL_REFUSE";
        /**
         * ACTION_CALL_REFUSED and ACTION_CALL_REFUSE are one action; ACTION_CALL_BUSY and
         * ACTION_SELF_BUSY are different strings.
         */
        public static final String ACTION_CALL_REFUSED = ACTION_CALL_REFUSE;
        public static final String ACTION_CALL_ACCEPT = "com.jt.iwala.ACTION_CALL_ACCEPT";
        public static final String ACTION_CALL_BUSY = "com.jt.iwala.ACTION_CALL_BUSY";
        public static final String ACTION_SELF_BUSY = "com.jt.iwala.ACTION_SELF_BUSY";
        public static final String ACTION_CALL_TIMEOUT = "com.jt.iwala.ACTION_CALL_TIMEOUT";
        /**
         * Hang up and off hook each have a separate abnormal action, so a receiver must register
         * both strings to hear both endings.
         */
        public static final String ACTION_CALL_HANG_UP = "com.jt.iwala.ACTION_CALL_HANG_UP";
        public static final String ACTION_CALL_ABNORMAL_HANG_UP = "com.jt.iwala.ACTION_CALL_ABNORMAL_HANG_UP";
        public static final String ACTION_CALL_RING = "com.jt.iwala.ACTION_CALL_RING";
        public static final String ACTION_CALL_NO_ANSWER = "com.jt.iwala.ACTION_CALL_NO_ANSWER";
        public static final String ACTION_CALL_NETWORK_ERROR = "com.jt.iwala.ACTION_CALL_NETWORK_ERROR";
        public static final String ACTION_CALL_MUTE = "com.jt.iwala.ACTION_CALL_MUTE";
        public static final String ACTION_SPEAKER = "com.jt.iwala.ACTION_SPEAKER";
        public static final String ACTION_CALL_CONNECTED = "com.jt.iwala.ACTION_CALL_CONNECTED";
        public static final String ACTION_CALL_CONNECTING = "com.jt.iwala.ACTION_CALL_CONNECTING";
        public static final String ACTION_CALL_OFF_HOOK = "com.jt.iwala.ACTION_CALL_OFF_HOOK";
        public static final String ACTION_CALL_ABNORMAL_OFF_HOOK = "com.jt.iwala.ACTION_CALL_ABNORMAL_OFF_HOOK";
        public static final String ACTION_CALL_FINISHED = "com.jt.iwala.ACTION_CALL_FINISHED";

        // Voice service and the screens it opens
        public static final String ACTION_PICK_PICTURE = "com.jt.iwala.ACTION_PICK_PICTURE";
        /**
         * TAKEN_PHOTO is ACTION_PICK_PICTURE, the broadcast SourceChoiceListener sends with
         * is_from_photo and picture_is_free.
         */
        public static final String TAKEN_PHOTO = ACTION_PICK_PICTURE;
        public static final String ACTION_VIEW_PICTURES = "com.jt.iwala.ACTION_VIEW_PICTURES";
        /**
         * GOTO_PICTURE_VIEW is ACTION_VIEW_PICTURES.
         */
        public static final String GOTO_PICTURE_VIEW = ACTION_VIEW_PICTURES;
        public static final String ACTION_OPEN_CHARGE = "com.jt.iwala.ACTION_OPEN_CHARGE";
        /**
         * ACTION_CHARGE and NO_MONEY_TOPUP are both ACTION_OPEN_CHARGE.
         */
        public static final String ACTION_CHARGE = ACTION_OPEN_CHARGE;
        public static final String NO_MONEY_TOPUP = ACTION_OPEN_CHARGE;
        public static final String ACTION_CLOSE_PHOTO = "com.jt.iwala.ACTION_CLOSE_PHOTO";
        /**
         * ACTION_CLOSE_PICTURE is ACTION_CLOSE_PHOTO; ACTION_CLOSE_TOP_UP has no alias.
         */
        public static final String ACTION_CLOSE_PICTURE = ACTION_CLOSE_PHOTO;
        public static final String ACTION_CLOSE_TOP_UP = "com.jt.iwala.ACTION_CLOSE_TOP_UP";
        public static final String ACTION_ORDER_OPENED = "com.jt.iwala.ACTION_ORDER_OPENED";
        /**
         * ACTION_SHOW_ORDER_NOTIFICATION and enterAudioMode both equal ACTION_ORDER_OPENED.
         */
        public static final String ACTION_SHOW_ORDER_NOTIFICATION = ACTION_ORDER_OPENED;
        public static final String ACTION_ORDER_CANCELED = "com.jt.iwala.ACTION_ORDER_CANCELED";
        /**
         * ACTION_STOP_FOREGROUND is ACTION_ORDER_CANCELED, so an order cancel and a
         * stop-foreground request are one broadcast.
         */
        public static final String ACTION_STOP_FOREGROUND = ACTION_ORDER_CANCELED;
        /**
         * RecordStatusReceiver in the room creation screen logs both of these actions.
         */
        public static final String ACTION_PRICE_CHANGED = "com.jt.iwala.ACTION_PRICE_CHANGED";
        public static final String ACTION_RECORD_STATUS = "com.jt.iwala.ACTION_RECORD_STATUS";
        /**
         * ACTION_FINISH and ACTION_EXIT are different strings with no aliases.
         */
        public static final String ACTION_FINISH = "com.jt.iwala.ACTION_FINISH";
        public static final String ACTION_EXIT = "com.jt.iwala.ACTION_EXIT";
    }
}
