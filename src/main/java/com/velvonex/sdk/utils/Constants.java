/*
 * Holds the SDK's shared constants as nested static classes: server paths, integer status codes,
 * login, user, pay and event type codes, and string keys. The mutable DEBUG flag is the only value
 * not fixed at compile time. The int and String fields are compile-time constants, so Java copies
 * their values into each class that uses them, and a changed value reaches only code recompiled
 * against this file. Each nested class has its own numbering, so an int from one group has no
 * meaning when compared with another group's.
 */
package com.velvonex.sdk.utils;

public class Constants {

    /**
     * The only mutable field; it starts false and stays false until some other code assigns it.
     */
    public static boolean DEBUG;

    /**
     * Most entries are relative paths; ACCOUNT_BASE_URL and the activity report entries are
     * complete addresses, each paired with a DEBUG variant.
     */
    public static final class Url {
        /**
         * Both account bases end in a slash after the version segment.
         */
        public static final String ACCOUNT_BASE_URL = "https://overseas.sdk-vendor.example/v1/";
        public static final String ACCOUNT_BASE_URL_DEBUG = "https://testoverseas.sdk-vendor.example/v1/";

        public static final String GET_DEFAULT_PAY_TYPE = "order/fetchAllPayments/";
        public static final String LOGIN = "authorize/";

        public static final String IS_MALICIOUS_REFUNDS = "user/isMaliciousRefunds/";

        /**
         * These account actions are bare names, with neither a leading nor a trailing slash,
         * unlike the slash-terminated paths above and below.
         */
        public static final String REGIST = "register";
        public static final String GUEST_LOGIN = "randomUser";
        public static final String REQUEST_VERIFICATION_CODE = "verify";
        public static final String FORGET_PASSWORD = "forgetPassword";
        public static final String BIND_ACCOUNT = "bindAccount";
        public static final String CHANGE_PASSWORD = "changePassword";

        /**
         * All three order paths share the order/ prefix and end in a slash.
         */
        public static final String GET_ORDER_INFO = "order/create/";
        public static final String GET_PAY_CHANNEL_PRODUCT_ID = "order/productIdMapping/";
        public static final String CONFIRM_ORDER_INFO = "order/sdkNotify/";

        public static final String SEND_STATISTICS = "log";
        public static final String USER_CENTER_ITEM = "floatingTab/get/";


        /**
         * These Facebook paths begin with a slash, unlike the account paths above, which start
         * directly with a segment name.
         */
        public static final String GET_FACEBOOK_ACTIVITIES_DATA = "/user/getFBActivityInfoList";
        public static final String SEND_FACEBOOK_INVITE_INFO = "/user/inviteApi";
        /**
         * Unlike the neighbouring paths, this entry and the DEBUG entry after it are complete
         * addresses that need no base.
         */
        public static final String NOTIFY_FACEBOOK_ACTIVITY_REPORT = "http://datahw.sdk-vendor.example/api/FBActivityReport";
        public static final String NOTIFY_FACEBOOK_ACTIVITY_REPORT_DEBUG =
            "http://datahwtest.sdk-vendor.example/api/FBActivityReport";
        public static final String NOTIFY_FACEBOOK_ACTIVITY = "/user/notifyFBActivity";
    }

    /**
     * Result codes grouped by hundreds: 0 to 23 for account flows, 100 to 102 for initialization,
     * 200 to 212 for payment, and 300 to 318 for Facebook social actions.
     */
    public static final class StatusCode {
        /**
         * Every code is BASE plus an offset, so changing BASE shifts them all; at 0, PAY_FAIL is 0
         * + 202 = 202. LOGIN_SUCCESS and LOGIN_FAIL reuse SUCCESS and FAIL, giving 0 and 1, so a
         * listener cannot tell a login result from a generic one by value alone; every other code
         * is distinct.
         */
        private static final int BASE = 0;

        /**
         * 成功
         */
        public static final int SUCCESS = BASE;
        /**
         * 失败
         */
        public static final int FAIL = BASE + 1;
        /**
         * 登录成功
         */
        public static final int LOGIN_SUCCESS = SUCCESS;
        /**
         * 登录失败
         */
        public static final int LOGIN_FAIL = FAIL;
        /**
         * 登录取消
         */
        public static final int LOGIN_CANCEL = BASE + 2;

        /**
         * Registration has its own pair, 3 and 4, rather than the shared 0 and 1 used for login.
         */
        public static final int REGIST_SUCCESS = BASE + 3;
        public static final int REGIST_FAIL = BASE + 4;

        /**
         * 同意协议事件
         */
        public static final int PROTOCOL_CONFIRM = BASE + 5;

        /**
         * From here on the account codes run in success and fail pairs with success on the even
         * value: 6 and 7, 8 and 9, 10 and 11.
         */
        public static final int GET_VERIFICATION_CODE_SUCCESS = BASE + 6;
        public static final int GET_VERIFICATION_CODE_FAIL = BASE + 7;

        public static final int CHANGE_PASSWORD_SUCCESS = BASE + 8;
        public static final int CHANGE_PASSWORD_FAIL = BASE + 9;

        public static final int CHECK_BIND_PLATFORM_SUCCESS = BASE + 10;
        public static final int CHECK_BIND_PLATFORM_FAIL = BASE + 11;

        /**
         * 登录界面绑定邮箱事件
         */
        public static final int BIND_EMAIL_SUCCESS = BASE + 12;
        public static final int BIND_EMAIL_FAIL = BASE + 13;

        /**
         * 退出事件
         */
        public static final int EXIT_GAME = BASE + 14;
        public static final int CONTINUE_GAME = BASE + 15;

        /**
         * Third-party login results use their own codes, 16 to 19, rather than LOGIN_SUCCESS or
         * LOGIN_FAIL.
         */
        public static final int FACEBOOK_LOGIN_SUCCESS = BASE + 16;
        public static final int FACEBOOK_LOGIN_FAIL = BASE + 17;

        // google 登录事件
        public static final int GOOGLE_LOGIN_SUCCESS = BASE + 18;
        public static final int GOOGLE_LOGIN_FAIL = BASE + 19;

        // 登出事件
        public static final int LOGOUT_SUCCESS = BASE + 20;

        // 切换账号
        public static final int SWITCH_ACCOUNT_SUCCESS = BASE + 21;

        // 更新账号
        public static final int UPDATE_ACCOUNT = BASE + 22;

        // 暂不绑定
        public static final int REMIND_LATER = BASE + 23;

        /**
         * 初始化成功
         */
        public static final int INIT_SUCCESS = BASE + 100;
        /**
         * 初始化失败
         */
        public static final int INIT_FAIL = BASE + 101;
        /**
         * SDK未初始化
         */
        public static final int SDK_NO_INIT = BASE + 102;


        /**
         * 支付成功
         */
        public static final int PAY_SUCCESS = BASE + 200;
        /**
         * 支付取消
         */
        public static final int PAY_CANCEL = BASE + 201;
        /**
         * 支付失败
         */
        public static final int PAY_FAIL = BASE + 202;

        /**
         * 获取订单成功
         */
        public static final int GET_ORDER_INFO_SUCCESS = BASE + 203;
        /**
         * 获取订单失败
         */
        public static final int GET_ORDER_INFO_FAIL = BASE + 204;
        /**
         * 支付回调-确认订单号成功
         */
        public static final int CONFIRM_ORDER_SUCCESS = BASE + 205;
        /**
         * 支付回调-确认订单号失败
         */
        public static final int CONFIRM_ORDER_FAIL = BASE + 206;


        /**
         * ONE_STORE_PAY_SUCCESS sits inside the payment range at 207, apart from the general
         * PAY_SUCCESS at 200.
         */
        public static final int ONE_STORE_PAY_SUCCESS = BASE + 207;

        /**
         * 获得商品id
         */
        public static final int GET_PAY_CHANNEL_PRODUCT_ID_SUCCESS = BASE + 208;

        // 消耗google凭证
        public static final int CONSUME_GOOGLE_INVENTOR = BASE + 209;

        /**
         * Codes 210 to 212 end the payment range; a new payment code needs 213 or above so that it
         * stays below the social block at 300.
         */
        public static final int START_NATIVE_PAY = BASE + 210;
        public static final int START_WEB_PAY = BASE + 211;
        public static final int START_PAY_ERROR = BASE + 212;

        /**
         * facebook 分享
         */
        public static final int FACEBOOK_SHARE_SUCCESS = BASE + 300;
        /**
         * Share results run success, cancel, fail at 300, 301 and 302, and FACEBOOK_INVITE keeps
         * that order at 303 to 305. INVITE_FRIEND instead puts fail at 309 before cancel at 310.
         */
        public static final int FACEBOOK_SHARE_CANCEL = BASE + 301;
        public static final int FACEBOOK_SHARE_FAIL = BASE + 302;

        /**
         * facebook 邀请
         */
        public static final int FACEBOOK_INVITE_SUCCESS = BASE + 303;
        public static final int FACEBOOK_INVITE_CANCEL = BASE + 304;
        public static final int FACEBOOK_INVITE_FAIL = BASE + 305;

        /**
         * 获取可以邀请的朋友成功
         */
        public static final int GET_INVITABLE_FRIENDS_SUCCESS = BASE + 306;
        /**
         * The friend list lookup is a plain pair, 306 for success and 307 for fail, with no cancel
         * code.
         */
        public static final int GET_INVITABLE_FRIENDS_FAIL = BASE + 307;

        /**
         * 邀请用户成功
         */
        public static final int INVITE_FRIEND_SUCCESS = BASE + 308;
        public static final int INVITE_FRIEND_FAIL = BASE + 309;
        public static final int INVITE_FRIEND_CANCEL = BASE + 310;

        /**
         * 获取Facebook 中活动数据成功
         */
        public static final int GET_FACEBOOK_ACTIVITIES_DATA_SUCCESS = BASE + 311;
        /**
         * From 311 on, the codes are success and fail pairs with success on the odd value:
         * 311/312, 313/314, 315/316, 317/318.
         */
        public static final int GET_FACEBOOK_ACTIVITIES_DATA_FAIL = BASE + 312;

        /**
         * 通知Facebook 相关活动成功
         */
        public static final int NOTIFY_FACEBOOK_ACTIVITY_SUCCESS = BASE + 313;
        public static final int NOTIFY_FACEBOOK_ACTIVITY_FAIL = BASE + 314;

        /**
         * 通知Facebook 数据上报服务成功
         */
        public static final int NOTIFY_FACEBOOK_ACTIVITY_REPORT_SUCCESS = BASE + 315;
        public static final int NOTIFY_FACEBOOK_ACTIVITY_REPORT_FAIL = BASE + 316;

        public static final int SEND_FANTI_EVENT_SUCCESS = BASE + 317;
        public static final int SEND_FANTI_EVENT_FAIL = BASE + 318;
    }

    /**
     * Login method codes start at 1, so 0 names no login type; GOOGLE is 3, the same number
     * UserType uses.
     */
    public static final class LoginType {
        private static final int BASE = 0;
        public static final int VELVONEX = BASE + 1;
        public static final int FACEBOOK = BASE + 2;
        public static final int GOOGLE = BASE + 3;
    }

    /**
     * Pay channel numbers are written out without BASE, so 6 to 8 stand as given and nothing lower
     * is defined here.
     */
    public static final class PayType {
        public static final int HUAWEI = 6;
        public static final int ONE_STORE = 7;
        public static final int GOOGLE_PLAY = 8;
    }

    /**
     * The string value, not the field name, is the key, so ORDER_ID is order_sn and LANGUAGE is
     * the single letter l. No two keys here share a value.
     */
    public static final class ParamsKey {

        public static final String TIME = "time";
        public static final String SIGN = "sign";
        public static final String DEVICE = "device";
        public static final String USER_ID = "user_id";
        public static final String CHANNEL_DATA = "channel_data";
        public static final String ORDER_DATA = "order_data";
        public static final String SERVER_ID = "server_id";
        public static final String ROLE_NAME = "role_name";
        public static final String ROLE_RANK = "role_rank";
        public static final String PRODUCT_ID = "product_id";
        public static final String ORDER_ID = "order_sn";
        public static final String WEB_PAY_URL = "web_pay_url";

        public static final String JH_STORE_NAME = "jh_store_name";
        public static final String JH_SIGN = "jh_sign";
        public static final String ONE_STORE_PRODUCT_ID = "one_store_product_id";
        public static final String GOOGLE_PRODUCT_ID = "google_product_id";
        /**
         * The value is channel_product_id, without the pay_ prefix that the field name carries.
         */
        public static final String PAY_CHANNEL_PRODUCT_ID = "channel_product_id";
        public static final String CP_TRADE_NO = "cp_trade_no";
        public static final String VELVONEX_PRODUCT_ID = "velvonex_product_id";
        public static final String STATUS_CODE = "status_code";
        public static final String TID = "tid";
        public static final String PAY_SIGN = "pay_sign";

        public static final String MSG = "msg";

        public static final String CONTEXT = "context";
        public static final String ANALYSIS_ID = "analysis_id";
        public static final String CURRENCY_CODE = "currency_code";// 支付币种货币代码
        public static final String AMOUNT = "amount";// 支付金额
        public static final String EXCHANGE_RATE = "exchange_rate";// 支付币种汇率
        public static final String PRODUCT_NAME = "product_name";
        public static final String PRODUCT_DESCRIBE = "product_describe";
        public static final String USER_NAME = "user_name";
        public static final String ROLE_ID = "role_id";// 用户角色id
        public static final String USER_INFO = "user_info";
        public static final String ROLE_INFO = "role_info";
        public static final String EXTRA_DATA = "extra_data";
        public static final String NOTIFY_URL = "notify_url";
        public static final String LANGUAGE = "l";
        public static final String EVENT_RECORD = "event_record";
        public static final String EVENT_NAME = "event_name";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String NEW_PASSWORD = "new_password";
        public static final String USER_TYPE = "user_type";// 用户类型
        public static final String LOGIN_TYPE = "login_type";
        public static final String PLATFORM = "platform";
        public static final String JH_APP_ID = "jh_app_id";
        public static final String JH_CHANNEL = "jh_channel";
        public static final String JH_SDK_VERSION = "jh_sdk_version";
        public static final String LOGIN_FROM = "login_from";// 登录来源
        public static final String USER_FROM = "user_from";// 用户来源
        public static final String PAY_INFO = "pay_info";// 支付数据返回
        public static final String ORDER_EXTRA = "order_extra";// 额外数据
        public static final String IS_MD5_PASSWORD = "is_md5_password";// 密码是否用md5加密
        public static final String SRC_ACTIVITY = "src_activity";// 跳离活动
        public static final String ACTIVITY_TYPE = "activity_type";// 界面类型
        public static final String VERIFY_CODE = "verify_code";// 验证码
        public static final String SHOW_AUTO_LOGIN_DIALOG = "show_auto_login_dialog";
        public static final String FROM_LOGOUT_NOTE_DIALOG = "from_logout_note_dialog";
        public static final String SHOW_UPDATE_ACCOUNT_DIALOG = "show_update_account_dialog";
        /**
         * The two Facebook open id keys drop the facebook prefix in their values: from_open_id and
         * to_open_id.
         */
        public static final String FACEBOOK_FROM_OPEN_ID = "from_open_id";
        public static final String FACEBOOK_TO_OPEN_ID = "to_open_id";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String OPEN_ID = "open_id";
        public static final String ACTION = "action";
        public static final String ACTION_PARAMS = "action_params";
        /**
         * WebActivity.initView reads this intent extra to find the page to load, so changing the
         * value breaks any sender that still uses the old text.
         */
        public static final String USER_CENTER_URL = "user_center_url";

    }

    /**
     * Account kinds start at 0 with OFFICIAL. FACEBOOK and GOOGLE match the LoginType values 2 and
     * 3, but GUEST is 1, the same number as LoginType.VELVONEX, so values from the two classes
     * cannot be mixed.
     */
    public static final class UserType {
        public static final int OFFICIAL = 0;
        public static final int GUEST = 1;
        public static final int FACEBOOK = 2;
        public static final int GOOGLE = 3;
    }

    /**
     * Event categories 1 to 3, on a separate scale from EventCode even though both start at 1.
     */
    public static final class EventType {

        public static final int FACEBOOK_SOCIAL = 1;
        public static final int ACCOUNT = 2;
        public static final int PAY = 3;
    }

    /**
     * Lifecycle and tracking codes are given explicitly rather than as BASE offsets, so a new code
     * needs a value not already used in this list.
     */
    public static final class EventCode {

        public static final int ON_CREATE = 1;
        public static final int ON_PAUSE = 2;
        public static final int ON_RESUME = 3;
        public static final int ON_PAY_SUCCESS = 4;
        public static final int ON_LOGIN_SUCCESS = 5;
        public static final int ON_CHARGE_REQUEST = 7;
        public static final int ON_ENTER_SERVER = 8;
        public static final int ON_ROLE_CREATE = 9;
        public static final int ON_APPLICATION_CREATE = 10;
        public static final int ON_ROLE_UPDATE = 11;
        public static final int ON_TRACK_EVENT = 12;
    }

}
