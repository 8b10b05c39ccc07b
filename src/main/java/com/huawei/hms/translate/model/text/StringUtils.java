/*
 * Helpers that count null, empty and whitespace-only text as blank, and that join a list or an
 * array by putting the separator after each element and then trimming the last one.
 */
package com.huawei.hms.translate.model.text;

import java.util.List;

/**
 * 字符串操作相关方法
 *
 */

public class StringUtils {
    /**
     * 判定字符串是否为空串
     *
     * @param cs 待判定的字符串
     * @return true代表空串
     */
    public static boolean isBlank(CharSequence cs) {
        int strLen;
        // Assigning strLen inside the condition means length() is read only after the null check.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用分隔符连接字符串，并去掉末尾多余的分隔符
     *
     * @param concatenater 分隔符
     * @param stringList   待连接的字符串
     * @return 连接后的字符串
     */
    public static String join(String concatenater, List<String> stringList) {
        StringBuilder sb = new StringBuilder();
        for (String string : stringList) {
            sb.append(string + concatenater);
        }
        // Example: join(", ", [a, b]) builds "a, b, " and this step cuts it to "a, b"; an empty
        // list skips the cut.
        if (concatenater.length() > 0 && sb.length() > concatenater.length())
            sb.delete(sb.length() - concatenater.length(), sb.length());
        return sb.toString();
    }

    public static String join(String concatenater, String[] stringList) {
        StringBuilder sb = new StringBuilder();
        for (String string : stringList) {
            sb.append(string + concatenater);
        }
        // The array overload removes the trailing separator the same way.
        if (concatenater.length() > 0 && sb.length() > concatenater.length())
            sb.delete(sb.length() - concatenater.length(), sb.length());
        return sb.toString();
    }
}
