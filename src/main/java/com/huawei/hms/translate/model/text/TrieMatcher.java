/*
 * Converts text by replacing dictionary terms, using a trie keyed by Unicode code points that is
 * built from whitespace-separated source/target pairs in asset files. initRoot must run before
 * insert or loadDictionaries, because both walk from root; while root is null, convert returns its
 * input unchanged. Each node stores a pair of source prefix and target text. convert walks the
 * input greedily, emits the stored target of the deepest node it reaches, and restarts at the root
 * whenever no child matches.
 */
package com.huawei.hms.translate.model.text;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TrieMatcher {
    private static final Pattern SPACE_PATTERN = Pattern.compile("[ \t]+");
    static class TrieNode {
        /**
         * First is the source prefix up to this node and second is its target text: the aligned
         * target prefix on inner nodes, and the whole target on nodes where an entry ends.
         */
        Pair<String, String> value;
        Map<Integer, TrieNode> children;
        public TrieNode(Pair<String, String> value,
                        Map<Integer, TrieNode> children) {
            this.value = value;
            this.children = children;
        }
    }

    private TrieNode root;

    public void initRoot() {
        this.root = new TrieNode(null, new HashMap<>());
    }

    public void insert(String source, String target) {
        TrieNode node = root;
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        ArrayList<Integer> codePoints = new ArrayList<>();
        toCodePoints(target, codePoints);
        int i = 0;
        for (int offset = 0, len = source.length(); offset < len; i++) {
            int next = offset + 1;
            // Surrogate pairs are merged into one code point the same way toCodePoints does, so
            // the keys match what convert looks up.
            final int codePoint = source.charAt(offset);
            int code = codePoint;
            if (Character.isHighSurrogate((char) code) && next < len) { //is unicode
                final char secondCodePoint = source.charAt(next);
                if (Character.isLowSurrogate(secondCodePoint)) {
                    code = Character.toCodePoint((char) codePoint, secondCodePoint);
                    next = offset + 2;
                }
            }

            key.append(Character.toChars(code));
            // The value only grows while target code points remain.
            if (i < codePoints.size()) {
                // Target code points are aligned with source code points by index, so for "ab" →
                // "XY" the node for "a" gets the value ("a", "X").
                value.append(Character.toChars(codePoints.get(i)));
            } else {
                value.append(new char[0]);
            }
            offset = next;

            // An existing node keeps the prefix value from the entry that created it; only the
            // final node of this entry is overwritten below.
            TrieNode childNode = node.children.get(code);
            if (childNode == null) {
                node.children.put(
                        code,
                        new TrieNode(new Pair<>(key.toString(), value.toString()),
                                         new HashMap<>())
                );
                childNode = node.children.get(code);
            }
            node = childNode;
        }

        // The end node stores the full target, even when the target is longer or shorter than the
        // source.
        node.value = new Pair<>(key.toString(), target);

    }


    public void loadDictionaries(Context context, List<String> dictionaries) {
        final long startBuildTimeStamp = System.currentTimeMillis();
        for (String dictionary : dictionaries) {
            // Null names are skipped, and an IOException on one file is only logged, so the
            // remaining files still load.
            if (dictionary == null) {
                continue;
            }

            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;

            try {
                inputStream = context.getAssets().open(dictionary);
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Each line is split on runs of spaces or tabs; the first token is the source
                    // term, the second is the target, and any further tokens are ignored.
                    String[] tokens = SPACE_PATTERN.split(line);
                    insert(tokens[0], tokens[1]);
                    line = bufferedReader.readLine();
                }
            } catch (IOException e) {
                Log.e("b0", "loadNode IOException :" + e.getMessage());
            } finally {
                // Readers are closed from the outermost inward, each in its own try, so one
                // failing close does not skip the others.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        SmartLog.e("b0", "close failed: " + e.getMessage());
                    }
                }

                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        SmartLog.e("b0", "close failed: " + e.getMessage());
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        SmartLog.e("b0", "close failed: " + e.getMessage());
                    }
                }
            }
        }
        final long finishBuildZhHantTimeStamp = System.currentTimeMillis();
        SmartLog.i("TimePrint", "load node spend time :" + (finishBuildZhHantTimeStamp - startBuildTimeStamp));
    }

    public String convert(String input) {
        if (root == null) {
            return input;
        }

        List<String> output = TextUtils.isEmpty(input) ? new ArrayList<String>(0) : new ArrayList<String>();
        if (!TextUtils.isEmpty(input)) {
            List<Integer> codePoints = new ArrayList<>();
            toCodePoints(input, codePoints);

            TrieNode cur = root;
            // i advances only when a character is consumed; when a match fails below a non-root
            // node, the same character is tried again from root.
            for (int i = 0; i < codePoints.size(); ) {
                int code = codePoints.get(i);
                final TrieNode nextNode = cur.children == null ? null : cur.children.get(code);
                if (nextNode == null) {
                    // A character that starts no dictionary term is copied through unchanged.
                    if (cur == root) {
                        output.add(new String(Character.toChars(code)));
                        i++;
                        continue;
                    } else {
                        // There is no backtracking, so the deepest node's value is emitted even if
                        // no entry ends there; with only "ab" → "XY", the input "ac" gives "X" and
                        // then "c".
                        output.add(cur.value.second != null ? cur.value.second : cur.value.first);
                        cur = root;
                        continue;
                    }
                }

                // Reaching a leaf ends the match at once; the input "ab" reaches the "b" leaf and
                // emits "XY".
                if (nextNode.children == null || nextNode.children.size() <= 0) {
                    output.add(nextNode.value.second != null ? nextNode.value.second : nextNode.value.first);
                    cur = root;
                } else {
                    cur = nextNode;
                }
                i++;
            }

            // Flushes a match that is still open when the input ends.
            if (cur != root) {
                output.add(cur.value.second != null ? cur.value.second : cur.value.first);
            }
        }


        return StringUtils.join("", output);
    }

    private void toCodePoints(String text, List<Integer> store) {
        for (int offset = 0, len = text.length(); offset < len; ) {
            final int codePoint = text.charAt(offset);
            // A high surrogate that is not followed by a low one, or that ends the text, is stored
            // as its own value.
            if (Character.isHighSurrogate((char) codePoint) && offset + 1 < len) {
                final char c = text.charAt(offset + 1);
                if (!Character.isLowSurrogate(c)) {
                    store.add(codePoint);
                    ++offset;
                } else {
                    offset += 2;
                    store.add(Character.toCodePoint((char) codePoint, c));
                }
            } else {
                store.add(codePoint);
                ++offset;
            }
        }
    }

}
