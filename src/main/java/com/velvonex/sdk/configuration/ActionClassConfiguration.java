/*
 * Builds the SDK's four action objects by reflection from class names in the settings file. init
 * reads the file, then getAction handles each key in turn: it finds the class, requires a public
 * static getInstance with no arguments, calls it, and checks that the result has the expected
 * interface type. The four fields are set only after all four loads have succeeded. The instance
 * is a singleton created on first use and shared by every caller.
 */
package com.velvonex.sdk.configuration;

import android.content.Context;

import com.velvonex.sdk.iapi.IAccountAction;
import com.velvonex.sdk.iapi.account.IExitAction;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.iapi.social.IFacebookSocialAction;
import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * The actions named in the settings file (account_action, pay_action, facebook_social_action,
 * exit_action). Each is taken from its class's static getInstance(), so the getters hand out the
 * same objects as those getInstance() calls. The getters return null until init has succeeded.
 */
public class ActionClassConfiguration {

    private static ActionClassConfiguration instance;

    private IAccountAction accountAction;
    private IPayAction payAction;
    private IFacebookSocialAction facebookSocialAction;
    private IExitAction exitAction;

    private ActionClassConfiguration() {
    }

    public static ActionClassConfiguration newInstance() {
        if (instance == null) {
            instance = new ActionClassConfiguration();
        }
        return instance;
    }

    /**
     * Loads all four actions or none: a missing file, key or class, or a class without a static
     * getInstance() of the right type, throws.
     */
    public void init(Context context) throws JHConfigurationException {
        Properties properties;
        try {
            // A missing or unreadable asset arrives as an IOException. It is rethrown as the
            // configuration error, with the path and the original cause.
            properties = CoreConfig.loadSettings(context);
        } catch (IOException e) {
            throw new JHConfigurationException("VelvonexSDK configuration file assets/"
                    + CoreConfig.SETTINGS_FILE + " can not be read: " + e.getMessage(), e);
        }
        // All four loads go into locals first. If one throws, the assignments below are skipped,
        // so the fields never mix a new set with an old one.
        IAccountAction account = getAction(properties, "account_action", IAccountAction.class);
        IPayAction pay = getAction(properties, "pay_action", IPayAction.class);
        IFacebookSocialAction facebookSocial = getAction(properties, "facebook_social_action", IFacebookSocialAction.class);
        IExitAction exit = getAction(properties, "exit_action", IExitAction.class);
        accountAction = account;
        payAction = pay;
        facebookSocialAction = facebookSocial;
        exitAction = exit;
    }

    private static <T> T getAction(Properties properties, String key, Class<T> type) throws JHConfigurationException {
        // An absent key and a blank value count the same: "account_action=  " trims to "" and
        // throws.
        String className = properties.getProperty(key, "").trim();
        if ("".equals(className)) {
            throw new JHConfigurationException("VelvonexSDK configuration: " + key + " is not set in " + CoreConfig.SETTINGS_FILE);
        }
        try {
            // getMethod finds only public methods, inherited ones included. A private or protected
            // getInstance therefore ends in NoSuchMethodException.
            Method getInstance = Class.forName(className).getMethod("getInstance");
            // A public instance method named getInstance would need an object to be called on, so
            // it is refused before invoke.
            if (!Modifier.isStatic(getInstance.getModifiers())) {
                throw new JHConfigurationException("VelvonexSDK configuration: " + className + ".getInstance() is not static");
            }
            // A null receiver is allowed because the method is static. A null return fails the
            // isInstance check below.
            Object action = getInstance.invoke(null);
            if (!type.isInstance(action)) {
                throw new JHConfigurationException("VelvonexSDK configuration: " + className
                        + ".getInstance() does not return a " + type.getSimpleName());
            }
            Log.d("ActionClassConfiguration " + key + " = " + className);
            return type.cast(action);
        } catch (ClassNotFoundException e) {
            throw new JHConfigurationException("VelvonexSDK configuration: class " + className + " (" + key + ") not found", e);
        } catch (NoSuchMethodException e) {
            throw new JHConfigurationException("VelvonexSDK configuration: " + className + " has no public static getInstance()", e);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new JHConfigurationException("VelvonexSDK configuration: " + className + ".getInstance() failed: " + e, e);
        }
    }

    public IAccountAction getAccountAction() {
        return accountAction;
    }

    public IPayAction getPayAction() {
        return payAction;
    }

    public IFacebookSocialAction getFacebookSocialAction() {
        return facebookSocialAction;
    }

    public IExitAction getExitAction() {
        return exitAction;
    }
}
