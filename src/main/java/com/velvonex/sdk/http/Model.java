/*
 * Request body for the JSON endpoints: callers build it with a Context, fill sections through
 * their getters and setters, set sign, then post toString(). The Context constructor fills the
 * device, time, game and channel platform sections. Gson names each key after its field, so
 * renaming a field changes the wire format. Because every section object exists from the start,
 * each section appears in the JSON, as {} when all its fields are unset, while null fields are
 * left out by Gson's default settings.
 */
package com.velvonex.sdk.http;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.configuration.CoreConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Request body of the JSON endpoints. The field names are the wire keys, toString() is the JSON
 * that is posted, and every section is there from construction on, so callers can chain.
 */
public class Model {

    /**
     * Section objects are created with the Model, so their getters return an object a caller can
     * fill directly.
     */
    private User user = new User();
    private Facebook facebook = new Facebook();
    private Verify verify = new Verify();
    private AnalysisData analysis_data = new AnalysisData();
    private Role role = new Role();
    private GameProduct game_product = new GameProduct();
    private PaymentsChannel payments_channel = new PaymentsChannel();
    private Order order = new Order();
    private Device device = new Device();
    private Time time = new Time();
    private Game game = new Game();
    private ChannelPlatform channel_platform = new ChannelPlatform();
    /**
     * Starts empty and is serialized as [] when no click is added; clicks are added through
     * getClicks().
     */
    private List<Click> clicks = new ArrayList<>();
    /**
     * Null until setSign is called, and left out of the JSON while null.
     */
    private String sign;

    /**
     * Used by Gson for the JSON a web page hands over; the sections start empty.
     */
    private Model() {
    }

    /**
     * Fills the device, time, game and channel platform sections.
     */
    public Model(Context context) {
        // App id and channel come from the configuration read through this context.
        CoreConfig config = CoreConfig.getInstance(context);
        device.device_id = DeviceInfo.getInstance(context).getDeviceUUID();
        device.os = "android";
        device.os_version = Build.VERSION.RELEASE;
        device.model = Build.MODEL;
        // Seconds as a string, e.g. 12345678 ms gives "12345".
        time.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The device's time zone ID, e.g. "UTC".
        time.time_zone = TimeZone.getDefault().getID();
        game.app_id = config.getAppId();
        // The same channel goes into both game and channel_platform.
        game.channel = config.getVelvonexChannel();
        game.sdk_version = SdkInfo.newInstance(context).getSdkVersion();
        channel_platform.platform = "android";
        channel_platform.channel = config.getVelvonexChannel();
    }

    public User getUser() {
        return user;
    }

    public Facebook getFacebook() {
        return facebook;
    }

    public Verify getVerify() {
        return verify;
    }

    public AnalysisData getAnalysis_data() {
        return analysis_data;
    }

    public Role getRole() {
        return role;
    }

    public GameProduct getGame_product() {
        return game_product;
    }

    public PaymentsChannel getPayments_channel() {
        return payments_channel;
    }

    public Order getOrder() {
        return order;
    }

    public Device getDevice() {
        return device;
    }

    public Time getTime() {
        return time;
    }

    public Game getGame() {
        return game;
    }

    public ChannelPlatform getChannel_platform() {
        return channel_platform;
    }

    public List<Click> getClicks() {
        return clicks;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        // Serializes the whole object, including sections never touched.
        return new Gson().toJson(this);
    }

    /**
     * A section prints itself as JSON, as the web pages read it.
     */
    static class Section {
        @Override
        public String toString() {
            // A single section prints only its own fields, e.g. a User with only user_name "p1"
            // gives {"user_name":"p1"}.
            return new Gson().toJson(this);
        }
    }

    public static class User extends Section {
        private String user_id;
        private String access_token;
        private String user_name;
        private String nick_name;
        private String email;
        private String password;
        private String new_password;
        private String user_from;
        /**
         * An Integer, so an unset type is left out of the JSON.
         */
        private Integer user_type;
        private String openid;

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getNick_name() {
            return nick_name;
        }

        public void setNick_name(String nick_name) {
            this.nick_name = nick_name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setNew_password(String new_password) {
            this.new_password = new_password;
        }

        public void setUser_from(String user_from) {
            this.user_from = user_from;
        }

        public int getUser_type() {
            // Reads 0 while the type is unset, although the JSON then has no user_type key.
            return user_type == null ? 0 : user_type;
        }

        public void setUser_type(int user_type) {
            // Autoboxes, so a type set to 0 is serialized as 0, unlike an unset one.
            this.user_type = user_type;
        }

        public String getOpenid() {
            return openid;
        }

        public void setOpenid(String openid) {
            this.openid = openid;
        }
    }

    public static class Facebook extends Section {
        private String access_token;

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }
    }

    public static class Verify extends Section {
        private String api_action;
        private String code;
        private String way;

        public void setApi_action(String api_action) {
            this.api_action = api_action;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setWay(String way) {
            this.way = way;
        }
    }

    public static class AnalysisData extends Section {
        private String event;
        private String date_ver;

        public void setEvent(String event) {
            this.event = event;
        }

        public void setDate_ver(String date_ver) {
            this.date_ver = date_ver;
        }
    }

    public static class Role extends Section {
        private String role_id;
        private String role_name;
        private String role_level;
        private String role_server_id;
        private String role_server_name;

        public void setRole_id(String role_id) {
            this.role_id = role_id;
        }

        public void setRole_name(String role_name) {
            this.role_name = role_name;
        }

        public void setRole_level(String role_level) {
            this.role_level = role_level;
        }

        public void setRole_server_id(String role_server_id) {
            this.role_server_id = role_server_id;
        }

        public void setRole_server_name(String role_server_name) {
            this.role_server_name = role_server_name;
        }
    }

    public static class GameProduct extends Section {
        private String out_trade_no;
        private String currency_amount;
        private String currency_code;
        private String product_id;
        private String product_name;
        private String product_count;
        private String request_url;

        public void setOut_trade_no(String out_trade_no) {
            this.out_trade_no = out_trade_no;
        }

        public void setCurrency_amount(String currency_amount) {
            this.currency_amount = currency_amount;
        }

        public void setCurrency_code(String currency_code) {
            this.currency_code = currency_code;
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public void setProduct_name(String product_name) {
            this.product_name = product_name;
        }

        public void setProduct_count(String product_count) {
            this.product_count = product_count;
        }

        public void setRequest_url(String request_url) {
            this.request_url = request_url;
        }
    }

    public static class PaymentsChannel extends Section {
        private String payments_channel_id;

        public void setPayments_channel_id(String payments_channel_id) {
            this.payments_channel_id = payments_channel_id;
        }
    }

    public static class Order extends Section {
        private String order_sn;

        public void setOrder_sn(String order_sn) {
            this.order_sn = order_sn;
        }
    }

    /**
     * These fields have no setters; only the Context constructor or Gson fills them.
     */
    public static class Device extends Section {
        private String device_id;
        private String os;
        private String os_version;
        private String model;
    }

    public static class Time extends Section {
        private String timestamp;
        private String time_zone;
    }

    public static class Game extends Section {
        private String app_id;
        private String channel;
        private String sdk_version;
    }

    public static class ChannelPlatform extends Section {
        private String platform;
        private String channel;
    }

    /**
     * One entry of the clicks list, added through getClicks().
     */
    public static class Click extends Section {
        private String click_time;
        private String event_tag;

        public void setClick_time(String click_time) {
            this.click_time = click_time;
        }

        public void setEvent_tag(String event_tag) {
            this.event_tag = event_tag;
        }
    }
}
