package com.velvonex.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class StringUtil {

    /**
     * The address the last getIPAddress call found; DeviceInfo reports it with the device facts.
     */
    private static String sIPAddress = "";

    /**
     * Language tag of the device locale, e.g. "en-US" or "zh-TW"; only the language when the locale
     * has no country.
     */
    public static String getLocalLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return "".equals(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * Finds the device's IPv4 address (the first non-loopback interface address, else the Wi-Fi
     * one) and keeps it for getStoredIPAddress. "" when none is found.
     */
    public static String getIPAddress(Context context) {
        String address = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        address = inetAddress.getHostAddress();
                        break;
                    }
                }
                if (!"".equals(address)) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("StringUtil getIPAddress, network interfaces unreadable: " + e.getMessage());
        }
        if ("".equals(address)) {
            address = getWifiIPAddress(context);
        }
        Log.d("StringUtil getIPAddress = " + address);
        sIPAddress = address;
        return address;
    }

    public static String getStoredIPAddress() {
        return sIPAddress;
    }

    private static String getWifiIPAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
                return "";
            }
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            if (ip == 0) {
                return "";
            }
            // The int holds the address in little-endian byte order.
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
        } catch (SecurityException e) {
            Log.w("StringUtil getWifiIPAddress, no permission: " + e.getMessage());
            return "";
        }
    }

    /**
     * The password as sent to the server: the lowercase hex MD5 of its UTF-8 bytes (null counts as
     * "").
     */
    public static String generatePassword(String password) {
        return UrlParamsUtil.md5(password == null ? "" : password);
    }
}
