/*
 * Provides null-tolerant string checks and a join that places the separator only between items.
 */
package com.taobao.vipserver.client.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean equals(String str1, String str2) {
        // Two nulls count as equal.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static String join(Collection collection, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : collection) {
            builder.append(item).append(separator);
        }
        if (builder.length() > 0) {
            // This drops the separator after the last item. For example, [a, b] with "," builds
            // "a,b," and is trimmed to "a,b". An empty collection stays "". Null items are written
            // as "null".
            builder.setLength(builder.length() - separator.length());
        }
        return builder.toString();
    }
}
