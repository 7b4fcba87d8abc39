package com.velvonex.sdk.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.http.Model;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeSet;

/**
 * Request signs: the lower-case MD5 hex of the signed text followed by the sign_key of the
 * settings file. The server computes the same from what it receives.
 */
public class UrlParamsUtil {

    /**
     * Signs the model's JSON without "sign": keys sorted at every level, nulls and empty objects
     * and arrays left out, so any JSON text of the same values gives the same sign.
     */
    public static String getSign(Context context, Model model) {
        JsonObject json = new Gson().toJsonTree(model).getAsJsonObject();
        json.remove("sign");
        JsonElement canonical = canonical(json);
        return md5((canonical == null ? "" : canonical.toString()) + CoreConfig.getInstance(context).getSignKey());
    }

    /**
     * Signs the six invite fields of the bundle together with jh_app_id and jh_channel, the fields
     * sendFacebookInviteInfo posts besides sign, l and extra_data.
     */
    public static String getFacebookInviteSign(Context context, Bundle bundle) {
        Bundle signed = new Bundle();
        for (String key : new String[]{"from_open_id", "to_open_id", "user_id", "role_id", "role_name", "server_id"}) {
            signed.putString(key, bundle.getString(key));
        }
        signed.putString("jh_app_id", CoreConfig.getInstance(context).getAppId());
        signed.putString("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        return getBundleSign(context, signed);
    }

    public static String getFacebookActivitiesSign(Context context, Bundle bundle) {
        return getBundleSign(context, bundle);
    }

    public static String getNotifyFacebookActivitySign(Context context, Bundle bundle) {
        return getBundleSign(context, bundle);
    }

    /**
     * key=value pairs sorted by key and joined with "&"; a null value counts as "".
     */
    private static String getBundleSign(Context context, Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            builder.append(builder.length() == 0 ? "" : "&").append(key).append('=').append(value == null ? "" : value);
        }
        return md5(builder + CoreConfig.getInstance(context).getSignKey());
    }

    private static JsonElement canonical(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject result = new JsonObject();
            for (String key : new TreeSet<>(element.getAsJsonObject().keySet())) {
                JsonElement value = canonical(element.getAsJsonObject().get(key));
                if (value != null) {
                    result.add(key, value);
                }
            }
            return result.size() == 0 ? null : result;
        }
        if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                JsonElement value = canonical(item);
                result.add(value == null ? JsonNull.INSTANCE : value);
            }
            return result.size() == 0 ? null : result;
        }
        return element.isJsonNull() ? null : element;
    }

    /** Lowercase hex MD5 of the text's UTF-8 bytes; passwords are sent in this form too. */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
