package com.caltalor.utilities;

import android.text.TextUtils;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * String.format with a fixed locale, so numbers in logs and messages keep ASCII digits and a
     * dot whatever the tablet's language is.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * At most two decimals, trailing zeros dropped: 54.1666 gives "54.17", 50.0 gives "50".
     */
    public static String doubleToString(Double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
