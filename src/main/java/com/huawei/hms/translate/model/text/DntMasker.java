package com.huawei.hms.translate.model.text;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DntMasker {

    /**
     * Returns a raw map with "line" (masked text) and "dntListPerLine" (one term per remaining
     * marker). sentencesDntList supplies, in order, the terms for "#*@$1" markers already in
     * input. The UTF-8 byte check below is why UnsupportedEncodingException is declared.
     */
    public static Map maskDntTerms(String input, List sentencesDntList, Map<String,String> dntTermsDict) throws UnsupportedEncodingException {
        String[] tokens = input.replaceAll("(#\\*@\\$\\d)(\\S)", "$1 $2").replaceAll("([^\u2581\\s])(#\\*@\\$\\d)", "$1 $2").split(" ");
        List<String> columnsDntList = new ArrayList<String>();
        List<String> temp = new ArrayList<String>();
        List<String> maskedDntList = new ArrayList<String>();
        Set<String> dntTermsDictKey;

        for (int i = 0; i < tokens.length; i++) {

            dntTermsDictKey = dntTermsDict.keySet();
            if (!TokenTable.keys.contains(tokens[i].replace("(","").replace(")","").replace("\u2581",""))){
                // A token joins the current run only if the dictionary is non-empty, the token is
                // not one of its keys, and it has at least 3 UTF-8 bytes. So an empty dictionary
                // masks nothing, and an ASCII "ab" (2 bytes) is kept.
                if (dntTermsDictKey.size() > 0
                        && !dntTermsDictKey.contains(tokens[i])
                        && tokens[i].getBytes("utf-8").length>=3) {
                    temp.add(tokens[i]);
                } else {
                    if (temp.size() != 0) {
                        maskedDntList.add("#*@$2");
                        String tempStr = StringUtils.join(" ", temp).replace(" ","").replace("\u2581"," ").trim();
                        columnsDntList.add(tempStr);
                        temp = new ArrayList<String>();
                    }
                    maskedDntList.add(tokens[i]);
                }
            } else {
                if (temp.size() != 0) {
                    maskedDntList.add("#*@$2");
                    String tempStr = StringUtils.join(" ", temp).replace(" ","").replace("\u2581"," ").trim();
                    columnsDntList.add(tempStr);
                    temp = new ArrayList<String>();
                }
                maskedDntList.add(tokens[i]);
            }
            // A run still open at the last token is flushed here, since no later token would close
            // it.
            if (i == tokens.length - 1 && temp.size() != 0) {
                maskedDntList.add("#*@$2");
                String tempStr = StringUtils.join(" ", temp).replace(" ","").replace("\u2581"," ").trim();
                columnsDntList.add(tempStr);
                temp = new ArrayList<String>();
            }
        }

        String maskedDntStr = StringUtils.join(" ", maskedDntList);

        String maskedReplacedColumns = "";
        Map dntMap = new HashMap();
        int sentenceDntIndex = 0;
        int columnDntIndex = 0;
        List dntListPerLine = new ArrayList();

        // Without sentence terms, "#*@$1" markers already in the input are deleted and the column
        // markers take their name, so the term list is just the column terms.
        if (sentencesDntList.size() == 0) {

            maskedReplacedColumns = maskedDntStr.replace("#*@$1","").replace("#*@$2","#*@$1");
            dntMap.put("text", maskedReplacedColumns);
            dntMap.put("dntListPerLine", columnsDntList);
        } else {
            // Splitting before each "#*@$" leaves at most one marker, at the start of each piece,
            // which lets markers be paired with terms in text order.
            String[] replacedArray = maskedDntStr.replace("#*@$", System.lineSeparator() + "#*@$")
                    .split(System.lineSeparator());
            for (int l = 0; l < replacedArray.length; l++) {
                String piece = replacedArray[l];
                // Each column marker takes the next column term; once those run out, any extra
                // marker is removed from the text so markers and terms stay one-to-one.
                if (piece.startsWith("#*@$2")) {
                    if (columnDntIndex < columnsDntList.size()) {
                        dntListPerLine.add(columnsDntList.get(columnDntIndex));
                        columnDntIndex++;
                    } else {
                        piece = piece.replace("#*@$2", "");
                    }
                }
                // Sentence markers take the next caller-supplied term in the same way, so
                // dntListPerLine holds both kinds interleaved in marker order.
                if (piece.startsWith("#*@$1")) {
                    if (sentenceDntIndex < sentencesDntList.size()) {
                        dntListPerLine.add(sentencesDntList.get(sentenceDntIndex));
                        sentenceDntIndex++;
                    } else {
                        piece = piece.replace("#*@$1", "");
                    }
                }
                replacedArray[l] = piece;
            }
            // Joining with no separator undoes the split; afterwards both marker kinds share the
            // name "#*@$1".
            maskedReplacedColumns = StringUtils.join("", replacedArray);
            maskedReplacedColumns = maskedReplacedColumns.replace("#*@$2","#*@$1");
            dntMap.put("text", maskedReplacedColumns);
            dntMap.put("dntListPerLine", dntListPerLine);
        }

        maskedReplacedColumns = ((String) dntMap.get("text")).replace("#*@$1","\u2581#*@$1").replace("#*@$2","\u2581#*@$1");
        maskedReplacedColumns = maskedReplacedColumns.replace("\u2581\u2581", "\u2581").replace("\u2581 \u2581","\u2581");


        List group = (List)dntMap.get("dntListPerLine");
        if (group != null && !group.isEmpty()){

            // adjacent markers are merged into one, their terms joined
            List<String> combineDntList = new ArrayList<String>();
            List<String> dntTempList = new ArrayList<String>();
            List mergedDntList = new ArrayList();
            tokens = maskedReplacedColumns.split(" ");
            String tempTarget;
            String target = "";
            int dntIndex = 0;

            for (int i=0; i<tokens.length; i++) {
                tempTarget = tokens[i];
                if (tempTarget.trim().equals("\u2581#*@$1")) {
                    dntTempList.add((String) group.get(dntIndex));
                    dntIndex += 1;
                    target = "\u2581#*@$1";
                } else {

                    if (!target.isEmpty()){
                        combineDntList.add(target);
                        mergedDntList.add(StringUtils.join("\u2581", dntTempList));
                        dntTempList = new ArrayList<String>();
                        target = "";
                    }
                    combineDntList.add(tempTarget);
                }

                if (i == tokens.length-1 && !target.isEmpty()) {
                    combineDntList.add(target);
                    mergedDntList.add(StringUtils.join("\u2581", dntTempList));
                    dntTempList = new ArrayList<String>();
                    target = "";
                }
            }
            group = mergedDntList;
            maskedReplacedColumns = StringUtils.join(" ", combineDntList);
        }

        // The returned map replaces the intermediate one, with "text" renamed to "line"; with no
        // terms, the empty list set above is passed through.
        Map maskedDntPerLine = new HashMap();
        maskedDntPerLine.put("line", maskedReplacedColumns);
        maskedDntPerLine.put("dntListPerLine", group);
        dntMap = maskedDntPerLine;

        return dntMap;
    }
}
