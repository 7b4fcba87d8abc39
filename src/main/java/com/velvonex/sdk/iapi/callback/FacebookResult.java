/*
 * Wraps a JSONObject of Facebook data that the constructor sets and nothing replaces afterwards.
 */
package com.velvonex.sdk.iapi.callback;

import org.json.JSONObject;

public class FacebookResult {

    private JSONObject facebookData;

    public FacebookResult(JSONObject facebookData) {
        this.facebookData = facebookData;
    }

    public JSONObject getFacebookData() {
        return facebookData;
    }
}
