package com.velvonex.sdk.usercenter.bean;

/**
 * One entry of the float window menu: its label, icon address and the page it opens.
 */
public class UserCenterItem {

    private String iconUrl;
    private String item;
    private String viewUrl;

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }
}
