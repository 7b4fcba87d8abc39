package com.velvonex.sdk.configuration;

/**
 * The settings file is missing or names an action that cannot be loaded; init reports it as 101.
 */
public class JHConfigurationException extends Exception {

    public JHConfigurationException(String message) {
        super(message);
    }

    public JHConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
