/*
 * Defines the account event catalogue as two parallel sets of constants. An int code is what
 * callers post as a message's what value. A string name is what the observer stores in the event
 * table and later sends as the event tag. A code and its name share the same field name, and
 * AccountEventObserver pairs them in its switch. Only SEND_EVENT has no name, because it asks for
 * an upload instead of recording an event.
 */
package com.velvonex.sdk.event;

public class AccountEvent {

    /**
     * Codes run from 1 to 63 with no gaps or repeats. They must stay distinct because the observer
     * switches on them, and repeated case values in that switch would not compile. They overlap
     * PayEvent.Code values, so a code only has meaning together with the observer that receives
     * it.
     */
    public static class Code {

        public static final int NEW_LOGIN_PV = 1;
        public static final int NEW_LOGIN_GUEST = 2;
        public static final int NEW_LOGIN_FACEBOOK = 3;
        public static final int NEW_LOGIN_GOOGLE = 4;
        public static final int NEW_LOGIN_MEMBER = 5;
        public static final int CHANGE_ACCOUNT = 6;
        public static final int CHANGE_FACEBOOK = 7;
        public static final int CHANGE_GOOGLE = 8;
        public static final int CHANGE_EMAIL = 9;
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
        /**
         * Member login codes run 21 to 26, and each is stored under the matching member_login_
         * name.
         */
        public static final int MEMBER_LOGIN_PV = 21;
        public static final int MEMBER_LOGIN_ENTER = 22;
        public static final int MEMBER_LOGIN_SUCCESS = 23;
        public static final int MEMBER_LOGIN_FORGOT = 24;
        public static final int MEMBER_LOGIN_CHANGE = 25;
        public static final int MEMBER_LOGIN_SERVICE = 26;
        public static final int MEMBER_REGISTER_PV = 27;
        public static final int MEMBER_REGISTER_SUCCESS = 28;
        public static final int FORGOT_PV = 29;
        public static final int FORGOT_SUCCESS = 30;
        public static final int FORGOT_CLICK_SERVICE = 31;
        public static final int CHANGE_PV = 32;
        public static final int CHANGE_SUCCESS = 33;
        public static final int SERVICE_PV = 34;
        /**
         * Codes 35 to 41 all share the logout_ prefix in their stored names.
         */
        public static final int LOGOUT_PV = 35;
        public static final int LOGOUT_UPGRADE = 36;
        public static final int LOGOUT_LOGOUT = 37;
        public static final int LOGOUT_BIND_ABANDON = 38;
        public static final int LOGOUT_BIND_FACEBOOK = 39;
        public static final int LOGOUT_BIND_GOOGLE = 40;
        public static final int LOGOUT_BIND_MEMBER = 41;

        /**
         * SEND_EVENT records nothing. The observer answers it by uploading the stored account
         * events, which is why Name has no entry for it.
         */
        public static final int SEND_EVENT = 42;

        //登陆
        public static final int OLD_LOGIN_GUEST = 43;//老用户游客
        /**
         * Codes from 43 on continue past SEND_EVENT; the next free value is 64.
         */
        public static final int OLD_LOGIN_FACEBOOK = 44;//老用户facebook
        public static final int OLD_LOGIN_GOOGLE = 45;//老用户google
        public static final int OLD_LOGIN_MEMBER = 46;//老用户member
        public static final int NEW_SELECT_GUEST = 47;//新用户选择游客
        public static final int NEW_SELECT_GOOGLE = 48;//新用户选择google
        public static final int NEW_SELECT_FACEBOOK = 49;//新用户选择facebook
        //账号中心
        public static final int CHANGE_ACCOUNT_FACEBOOK = 50;//切换账号-facebook
        public static final int CHANGE_ACCOUNT_GOOGLE = 51;//切换账号-google
        public static final int CHANGE_ACCOUNT_MEMBER = 52;//切换账号-member
        public static final int CHANGE_SELECT_FACEBOOK = 53;//切换选择-facebook
        public static final int CHANGE_SELECT_GOOGLE = 54;//切换选择-google
        public static final int CHANGE_SELECT_MEMBER = 55;//切换选择-member
        //绑定账号
        public static final int BIND_SELECT = 56;//绑定选择
        public static final int BIND_EMAIL_PV = 57;//绑定邮箱

        public static final int MEMBER_LOGIN_FAIL = 58;//点击登录失败
        public static final int MEMBER_REGISTER_GET = 59;//注册页面
        public static final int MEMBER_REGISTER_SUBMIT = 60;//注册页面提交
        public static final int LOGIN_TERMS  = 61;//登录页面，Terms and Conditions
        public static final int LOGIN_AGREE_ENTER = 62;//同意并进入按钮(登录)
        /**
         * Shares its field name with PayEvent.Code.MEMBER_DELETE, but the value differs (63
         * against 12) and so does the stored name.
         */
        public static final int MEMBER_DELETE = 63;//点击删除member

    }

    /**
     * Each value is written to the event table's name column, which is varchar(128). It is later
     * sent unchanged as the click's event tag, so renaming a value changes what the server
     * receives for new rows.
     */
    public static class Name {

        /**
         * Most values are lowercase snake-case copies of their field name.
         */
        public static final String NEW_LOGIN_PV = "new_login_pv";
        public static final String NEW_LOGIN_GUEST = "new_login_guest";
        public static final String NEW_LOGIN_FACEBOOK = "new_login_facebook";
        public static final String NEW_LOGIN_GOOGLE = "new_login_google";
        public static final String NEW_LOGIN_MEMBER = "new_login_member";
        public static final String CHANGE_ACCOUNT = "change_account";
        public static final String CHANGE_FACEBOOK = "change_facebook";
        public static final String CHANGE_GOOGLE = "change_google";
        public static final String CHANGE_EMAIL = "change_email";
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
        public static final String MEMBER_LOGIN_PV = "member_login_pv";
        public static final String MEMBER_LOGIN_ENTER = "member_login_enter";
        public static final String MEMBER_LOGIN_SUCCESS = "member_login_success";
        public static final String MEMBER_LOGIN_FORGOT = "member_login_forgot";
        public static final String MEMBER_LOGIN_CHANGE = "member_login_change";
        public static final String MEMBER_LOGIN_SERVICE = "member_login_service";
        public static final String MEMBER_REGISTER_PV = "member_register_pv";
        public static final String MEMBER_REGISTER_SUCCESS = "member_register_success";
        public static final String FORGOT_PV = "forgot_pv";
        public static final String FORGOT_SUCCESS = "forgot_success";
        public static final String FORGOT_CLICK_SERVICE = "forgot_click_service";
        public static final String CHANGE_PV = "change_pv";
        public static final String CHANGE_SUCCESS = "change_success";
        public static final String SERVICE_PV = "service_pv";
        public static final String LOGOUT_PV = "logout_pv";
        public static final String LOGOUT_UPGRADE = "logout_upgrade";
        public static final String LOGOUT_LOGOUT = "logout_logout";
        public static final String LOGOUT_BIND_ABANDON = "logout_bind_abandon";
        public static final String LOGOUT_BIND_FACEBOOK = "logout_bind_facebook";
        public static final String LOGOUT_BIND_GOOGLE = "logout_bind_google";
        public static final String LOGOUT_BIND_MEMBER = "logout_bind_member";

        /**
         * These names are declared in a different order from their codes; order here has no effect
         * because the observer picks them by field.
         */
        public static final String CHANGE_ACCOUNT_FACEBOOK = "change_account_facebook";
        public static final String CHANGE_ACCOUNT_GOOGLE = "change_account_google";
        public static final String CHANGE_ACCOUNT_MEMBER = "change_account_member";
        public static final String CHANGE_SELECT_FACEBOOK = "change_select_facebook";//切换选择-facebook
        public static final String CHANGE_SELECT_GOOGLE = "change_select_google";//切换选择-google
        public static final String CHANGE_SELECT_MEMBER = "change_select_member";//切换选择-member
        public static final String OLD_LOGIN_GUEST = "old_login_guest";//老用户游客
        public static final String OLD_LOGIN_FACEBOOK = "old_login_facebook";//老用户facebook
        public static final String OLD_LOGIN_GOOGLE = "old_login_google";//老用户google
        public static final String OLD_LOGIN_MEMBER = "old_login_member";//老用户member
        public static final String NEW_SELECT_GUEST = "new_select_guest";//新用户选择游客
        public static final String NEW_SELECT_GOOGLE = "new_select_google";//新用户选择google
        public static final String NEW_SELECT_FACEBOOK = "new_select_facebook";//新用户选择facebook
        public static final String BIND_SELECT = "bind_select";//绑定选择
        public static final String BIND_EMAIL_PV = "bind_email_pv";//绑定邮箱
        public static final String MEMBER_LOGIN_FAIL = "member_login_fail";
        public static final String MEMBER_REGISTER_GET = "member_register_get";
        public static final String MEMBER_REGISTER_SUBMIT = "member_register_submit";
        /**
         * LOGIN_TERMS, LOGIN_AGREE_ENTER and MEMBER_DELETE keep the uppercase field name as their
         * value, so they are stored and sent in that exact case.
         */
        public static final String LOGIN_TERMS  = "LOGIN_TERMS";
        public static final String LOGIN_AGREE_ENTER = "LOGIN_AGREE_ENTER";
        public static final String MEMBER_DELETE = "MEMBER_DELETE";//点击删除member
    }
}
