/*
 * Small helpers for lists and text: turning columns into rows, collecting regex matches, and
 * testing text for ASCII letters.
 */
package com.huawei.hms.translate.model.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List 操作相关
 *
 */
public class ListUtils {
    private static Pattern ALPHABET_REGEX = Pattern.compile("^[A-Za-z]+$");
    /**
     * 换列矩阵行列
     *
     * @param lists 待交换的列(等长)
     * @return 交换后的新矩阵
     */
    public static <T> List<List<T>> transposeColumns(List<? extends T>... lists) {
        // Row i collects the i-th element of each list in argument order. For [a,b,c] and [1,2]
        // the rows are [a,1], [b,2] and [c]; the last row is then dropped because its size differs
        // from the row before it.
        List<List<T>> output = new ArrayList<List<T>>();

        // Create the combined result list...
        for (List<? extends T> list : lists) {
            final int sourceSize = list.size();
            for (int i = 0; i < sourceSize; i++) {
                List<T> sourceRow;
                if (i >= output.size()) {
                    sourceRow = new ArrayList<T>();
                    output.add(sourceRow);
                } else {
                    sourceRow = output.get(i);
                }

                sourceRow.add(list.get(i));
            }
        }

        if (output.size() >= 2) {
            List<T> last = output.get(output.size() - 1);
            List<T> lastButOne = output.get(output.size() - 2);
            if (last.size() != lastButOne.size()) {
                output.remove(output.size() - 1);
            }
        }

        return output;
    }

    /**
     * 提取满足正则表达的子字符串
     *
     * @param regex 用于筛选的正则表达式
     * @param str   待处理的字符串
     * @return 满足条件的所有匹配
     */
    public static List<String> findAllMatches(String regex, String str) {
        // The pattern is compiled on every call. Matches are non-overlapping, returned in the
        // order found, and the list is empty if there are none.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        List<String> res = new ArrayList<>();
        while (m.find()) res.add(m.group());
        return res;
    }

    public static boolean containsLatinLetter(String text) {
        // DOTALL lets .* cross line breaks, so matches() is true when any ASCII letter occurs
        // anywhere in the text.
        Pattern pattern = Pattern.compile(".*[a-zA-Z]+.*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }
}
