/*
 * Turns loosely typed values into numbers, booleans and strings. A Number is converted directly.
 * Any other value goes through String.valueOf and trim before it is parsed, so null becomes the
 * text null and fails to parse.
 */
package com.common.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Lenient conversions: a value that can't be converted gives the default (0, false or the one
 * given).
 */
public class CommonStringUtils {

    public static int toInt(Object value) {
        return toIntOrDefault(value, 0);
    }

    public static int toIntOrDefault(Object value, int def) {
        if (value instanceof Number) {
            // A Number is narrowed, not rounded: 3.9 gives 3, and a long outside the int range
            // wraps.
            return ((Number) value).intValue();
        }
        try {
            // The text is trimmed first, so " 42 " gives 42. A decimal such as "3.5" fails to
            // parse here and gives def.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float toFloat(Object value) {
        return (float) toDouble(value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "true", in any letter case, gives true; null, "1" and "yes" all give false.
        return Boolean.parseBoolean(String.valueOf(value).trim());
    }

    public static String toStringOrDefault(Object value, String def) {
        // Only null takes def; any other value, an empty one included, becomes its string form.
        return value == null ? def : String.valueOf(value);
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Plain decimal notation, at most four decimals: 2500.0 gives "2500", 0.5 gives "0.5".
     */
    public static String doubleToString(double value) {
        // setScale rounds half up at the fourth decimal, so 1.23456 gives "1.2346". toPlainString
        // is needed because stripTrailingZeros turns 2500 into 2.5E+3.
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * A reported price is the per-impression revenue in micros, so micros are given as they are.
     */
    public static String microsToPrice(long micros) {
        // The long widens to a double, so 1500000 gives "1500000".
        return doubleToString(micros);
    }
}
