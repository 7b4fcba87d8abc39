/*
 * Defines the pay event catalogue in three parts. Int codes are posted as message what values.
 * String names are stored in the event table. A static map leads from each name back to its code.
 */
package com.velvonex.sdk.event;

import android.support.v4.util.SimpleArrayMap;

public class PayEvent {

    /**
     * Recorded codes run 0 to 12 and overlap AccountEvent.Code values, so they only mean something
     * to PayEventObserver.
     */
    public static class Code {
        public static final int RECHARGE_PV = 0;
        public static final int RECHARGE_PAYMENT_METHOD_DONE = 1;
        public static final int RECHARGE_PAYMENT_AMOUNT_DONE = 2;
        public static final int RECHARGE_PINCODE_DONE = 3;
        public static final int RECHARGE_SERIAL_DONE = 4;
        public static final int RECHARGE_SUBMIT_CLICK = 5;
        public static final int RECHARGE_SUBMIT_SUCCESS = 6;
        public static final int RECHARGE_FAILURE = 7;
        public static final int RECORD_PV = 8;
        public static final int RECORD_REFRESH_DOWN = 9;
        public static final int RECORD_REFRESH_UP = 10;
        public static final int ORDER_STATUS = 11;
        public static final int MEMBER_DELETE = 12;

        /**
         * Sits at -1, outside the recorded range, and has no name or map entry. It asks
         * PayEventObserver to upload instead of storing an event.
         */
        public static final int SEND_EVENT = -1;
    }

    public static class Name {
        public static final String RECHARGE_PV = "recharge_pv";
        public static final String RECHARGE_PAYMENT_METHOD_DONE = "recharge_payment_method_done";
        public static final String RECHARGE_PAYMENT_AMOUNT_DONE = "recharge_payment_amount_done";
        /**
         * The mixed case is kept in the stored value, so this event is sent as
         * recharge_PINcode_done.
         */
        public static final String RECHARGE_PINCODE_DONE = "recharge_PINcode_done";
        public static final String RECHARGE_SERIAL_DONE = "recharge_serial_done";
        public static final String RECHARGE_SUBMIT_CLICK = "recharge_submit_click";
        public static final String RECHARGE_SUBMIT_SUCCESS = "recharge_submit_success";
        public static final String RECHARGE_FAILURE = "recharge_failure";
        public static final String RECORD_PV = "record_pv";
        public static final String RECORD_REFRESH_DOWN = "record_refresh_down";
        public static final String RECORD_REFRESH_UP = "record_refresh_up";
        public static final String ORDER_STATUS = "order_status";
        public static final String MEMBER_DELETE = "member_delete";

    }

    /**
     * Public, static and mutable: any caller can add or replace entries, and every reader shares
     * the same instance. Looking up a name that is absent returns null, and the block below does
     * not put in SEND_EVENT.
     */
    public static SimpleArrayMap<String, Integer> map;

    static {
        // Filled once when the class initializes, with 13 name-to-code pairs. The names are
        // distinct, so no put overwrites another.
        map = new SimpleArrayMap<>();
        map.put(Name.RECHARGE_PV, Code.RECHARGE_PV);
        map.put(Name.RECHARGE_PAYMENT_METHOD_DONE, Code.RECHARGE_PAYMENT_METHOD_DONE);
        map.put(Name.RECHARGE_PAYMENT_AMOUNT_DONE, Code.RECHARGE_PAYMENT_AMOUNT_DONE);
        map.put(Name.RECHARGE_PINCODE_DONE, Code.RECHARGE_PINCODE_DONE);
        map.put(Name.RECHARGE_SERIAL_DONE, Code.RECHARGE_SERIAL_DONE);
        map.put(Name.RECHARGE_SUBMIT_CLICK, Code.RECHARGE_SUBMIT_CLICK);
        map.put(Name.RECHARGE_SUBMIT_SUCCESS, Code.RECHARGE_SUBMIT_SUCCESS);
        map.put(Name.RECHARGE_FAILURE, Code.RECHARGE_FAILURE);
        map.put(Name.RECORD_PV, Code.RECORD_PV);
        map.put(Name.RECORD_REFRESH_DOWN, Code.RECORD_REFRESH_DOWN);
        map.put(Name.RECORD_REFRESH_UP, Code.RECORD_REFRESH_UP);
        map.put(Name.ORDER_STATUS, Code.ORDER_STATUS);
        map.put(Name.MEMBER_DELETE, Code.MEMBER_DELETE);
    }

}
