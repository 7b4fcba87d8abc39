package com.velvonex.sdk.utils;

import java.util.regex.Pattern;

/**
 * Input checks of the account screens. Callers test for empty input first.
 */
public class Validator {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // The codes the server emails are 4 to 8 digits.
    private static final Pattern VERIFICATION_CODE = Pattern.compile("^\\d{4,8}$");
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean validateVerificationCode(String code) {
        return code != null && VERIFICATION_CODE.matcher(code).matches();
    }

    /**
     * 6 to 20 characters (velvonex_password_length_limit).
     */
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH
                && password.length() <= PASSWORD_MAX_LENGTH;
    }
}
