/*
 * Null-safe string checks; null input never throws and yields false or null.
 */
package kr.ixtevio.lib.zoneplayer.util;

import java.util.Locale;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    public static boolean isBlank(CharSequence cs) {
        // Whitespace-only text counts as blank: "  " gives true.
        return cs == null || cs.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Compares characters, so a String and a StringBuilder with the same content are equal;
        // two nulls are equal.
        return a == null ? b == null : b != null && a.toString().contentEquals(b);
    }

    public static boolean contains(String str, String search) {
        return str != null && search != null && str.contains(search);
    }

    public static boolean startsWith(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix);
    }

    public static String lowerCase(String str) {
        return str == null ? null : str.toLowerCase(Locale.ROOT);
    }
}
