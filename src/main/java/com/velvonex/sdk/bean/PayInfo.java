/*
 * A plain holder of one purchase's fields, with a getter and setter for each and no checks, so
 * values reach the pay flow exactly as the game set them. Every value except platform is kept as
 * text. roleInfo is held by reference, so changing that RoleInfo after setRoleInfo also changes
 * this order.
 */
package com.velvonex.sdk.bean;

import java.io.Serializable;

/**
 * One purchase as the game describes it. Serializable, so PayAction hands it to PayActivity under
 * "action_params". amount is a whole number of hundredths as text, e.g. "1999" for 19.99.
 */
public class PayInfo implements Serializable {

    /**
     * Fixed at 1 so that Java serialization of this object stays stable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The pay platform id. The demo sets -999, the value for which PayConfiguration supplies the
     * default_pay_platform setting, or 8 when that is unset.
     */
    private int platform;
    private String orderId;
    private String amount;
    private String currencyCode;
    /**
     * The SDK's product id, kept apart from productId, the game's own. In the sample these are
     * "velvonex.gem.60" and "gem_60".
     */
    private String velvonexProductId;
    private String productName;
    /**
     * The quantity as text, e.g. "1". rate is text as well.
     */
    private String count;
    private String notifyUrl;
    private String velvonexOrderId;
    private RoleInfo roleInfo;
    private String productId;
    private String rate;

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getVelvonexProductId() {
        return velvonexProductId;
    }

    public void setVelvonexProductId(String velvonexProductId) {
        this.velvonexProductId = velvonexProductId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getVelvonexOrderId() {
        return velvonexOrderId;
    }

    public void setVelvonexOrderId(String velvonexOrderId) {
        this.velvonexOrderId = velvonexOrderId;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
