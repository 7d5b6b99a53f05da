/*
 * Provides null-tolerant string checks: isSameString is false when either side is null, and
 * isEmpty treats null as empty.
 */
package com.norvodor.app.util;

public class TextUtil {

    public static boolean isSameString(String str1, String str2) {
        return (str1 != null && str2 != null && str1.equals(str2));
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }
}
