/*
 * Defines the tracking vocabulary as two parallel constant tables. Name holds the string tags that
 * are stored for each event and later uploaded as event tags. Code holds the integer message codes
 * that EventObserver switches on. For each recorded event, the observer maps a Code constant to
 * the Name constant with the same identifier, so adding an event means adding an entry to both
 * tables and a matching case in the observer. Code has one extra entry, SEND_EVENT, which has no
 * name because it asks for an upload instead of being recorded.
 */
package com.velvonex.sdk.event;

public class Event {

    /**
     * Each value is the lowercase form of its constant's identifier. EventObserver.saveEvent
     * writes it into the stored EventBean name, and sendEvent copies that stored name into the
     * uploaded event_tag, so renaming a value changes the tag only for events recorded afterwards.
     */
    public static class Name {

        // 新登录
        public static final String NEW_LOGIN_PV = "new_login_pv";
        public static final String NEW_LOGIN_GUEST = "new_login_guest";
        public static final String NEW_LOGIN_FACEBOOK = "new_login_facebook";
        public static final String NEW_LOGIN_GOOGLE = "new_login_google";
        public static final String NEW_LOGIN_MEMBER = "new_login_member";
        // 切换账号
        public static final String CHANGE_ACCOUNT = "change_account";
        public static final String CHANGE_FACEBOOK = "change_facebook";
        public static final String CHANGE_GOOGLE = "change_google";
        public static final String CHANGE_EMAIL = "change_email";
        // 绑定通知
        public static final String BIND_NOTICE = "bind_notice";
        public static final String BIND_NOW = "bind_now";
        public static final String BIND_LATER = "bind_later";
        public static final String BIND_FACEBOOK = "bind_facebook";
        public static final String BIND_SUCCESS_FACEBOOK = "bind_success_facebook";
        public static final String BIND_GOOGLE = "bind_google";
        public static final String BIND_SUCCESS_GOOGLE = "bind_success_google";
        public static final String BIND_EMAIL = "bind_email";
        public static final String BIND_SUCCESS_EMAIL = "bind_success_email";
        public static final String BIND_SKIP_SELECT = "bind_skip_select";
        public static final String BIND_SKIP_BINDEMAIL = "bind_skip_bindemail";
        // 会员登录
        public static final String MEMBER_LOGIN_PV = "member_login_pv";
        public static final String MEMBER_LOGIN_ENTER = "member_login_enter";
        public static final String MEMBER_LOGIN_SUCCESS = "member_login_success";
        public static final String MEMBER_LOGIN_FORGOT = "member_login_forgot";
        public static final String MEMBER_LOGIN_CHANGE = "member_login_change";
        public static final String MEMBER_LOGIN_SERVICE = "member_login_service";
        public static final String MEMBER_REGISTER_PV = "member_register_pv";
        public static final String MEMBER_REGISTER_SUCCESS = "member_register_success";
        // 忘记密码
        public static final String FORGOT_PV = "forgot_pv";
        public static final String FORGOT_SUCCESS = "forgot_success";
        public static final String FORGOT_CLICK_SERVICE = "forgot_click_service";
        // 修改密码
        public static final String CHANGE_PV = "change_pv";
        public static final String CHANGE_SUCCESS = "change_success";
        // 联系客服
        public static final String SERVICE_PV = "service_pv";
        // 切换账号
        public static final String LOGOUT_PV = "logout_pv";
        public static final String LOGOUT_UPGRADE = "logout_upgrade";
        public static final String LOGOUT_LOGOUT = "logout_logout";
        public static final String LOGOUT_BIND_ABANDON = "logout_bind_abandon";
        public static final String LOGOUT_BIND_FACEBOOK = "logout_bind_facebook";
        public static final String LOGOUT_BIND_GOOGLE = "logout_bind_google";
        public static final String LOGOUT_BIND_MEMBER = "logout_bind_member";

        // 老账户登入
        public static final String OLD_LOGIN_GUEST = "old_login_guest";
        public static final String OLD_LOGIN_FACEBOOK = "old_login_facebook";
        public static final String OLD_LOGIN_GOOGLE = "old_login_google";
        public static final String OLD_LOGIN_MEMBER = "old_login_member";

    }

    /**
     * These values are used as case labels in EventObserver.update, so each must stay a
     * compile-time constant and must differ from every other code; giving two codes the same value
     * stops that switch from compiling.
     */
    public static class Code {

        // 新登录
        public static final int NEW_LOGIN_PV = 1;
        public static final int NEW_LOGIN_GUEST = 2;
        public static final int NEW_LOGIN_FACEBOOK = 3;
        public static final int NEW_LOGIN_GOOGLE = 4;
        public static final int NEW_LOGIN_MEMBER = 5;
        // 切换账号
        public static final int CHANGE_ACCOUNT = 6;
        public static final int CHANGE_FACEBOOK = 7;
        public static final int CHANGE_GOOGLE = 8;
        public static final int CHANGE_EMAIL = 9;
        // 绑定通知
        public static final int BIND_NOTICE = 10;
        public static final int BIND_NOW = 11;
        public static final int BIND_LATER = 12;
        public static final int BIND_FACEBOOK = 13;
        public static final int BIND_SUCCESS_FACEBOOK = 14;
        public static final int BIND_GOOGLE = 15;
        public static final int BIND_SUCCESS_GOOGLE = 16;
        public static final int BIND_EMAIL = 17;
        public static final int BIND_SUCCESS_EMAIL = 18;
        public static final int BIND_SKIP_SELECT = 19;
        public static final int BIND_SKIP_BINDEMAIL = 20;
        // 会员登录
        public static final int MEMBER_LOGIN_PV = 21;
        public static final int MEMBER_LOGIN_ENTER = 22;
        public static final int MEMBER_LOGIN_SUCCESS = 23;
        public static final int MEMBER_LOGIN_FORGOT = 24;
        public static final int MEMBER_LOGIN_CHANGE = 25;
        public static final int MEMBER_LOGIN_SERVICE = 26;
        public static final int MEMBER_REGISTER_PV = 27;
        public static final int MEMBER_REGISTER_SUCCESS = 28;
        // 忘记密码
        public static final int FORGOT_PV = 29;
        public static final int FORGOT_SUCCESS = 30;
        public static final int FORGOT_CLICK_SERVICE = 31;
        // 修改密码
        public static final int CHANGE_PV = 32;
        public static final int CHANGE_SUCCESS = 33;
        // 联系客服
        public static final int SERVICE_PV = 34;
        // 切换账号
        public static final int LOGOUT_PV = 35;
        public static final int LOGOUT_UPGRADE = 36;
        public static final int LOGOUT_LOGOUT = 37;
        public static final int LOGOUT_BIND_ABANDON = 38;
        public static final int LOGOUT_BIND_FACEBOOK = 39;
        public static final int LOGOUT_BIND_GOOGLE = 40;
        public static final int LOGOUT_BIND_MEMBER = 41;

        /**
         * Unlike the other codes, this one has no entry in Name; the observer answers it by
         * uploading stored events instead of storing a new one.
         */
        public static final int SEND_EVENT = 42;

        // 老账号登入
        public static final int OLD_LOGIN_GUEST = 43;
        public static final int OLD_LOGIN_FACEBOOK = 44;
        public static final int OLD_LOGIN_GOOGLE = 45;
        public static final int OLD_LOGIN_MEMBER = 46;


    }
}
