package com.velvonex.sdk.usercenter.bean;

/**
 * One entry of the float window menu: its label, icon address and the page it opens.
 */
public class UserCenterItem {

    private String iconUrl;
    private String text;
    private String viewUrl;

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }
}
