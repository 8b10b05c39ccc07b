/*
 * Translates text on the device. It loads a SentencePiece tokenizer, a token-to-id vocabulary, an
 * IdMatcher and a Bolt model for one model name, and reloads them when a different name is
 * requested. Each request is split into lines and its punctuation is normalized. Protected terms
 * are masked, then lines are tokenized and cut into sentences and into chunks of at most 60
 * tokens, and trivial chunks are set aside. The remaining chunks become id arrays for the model,
 * and the output ids are mapped back to tokens. The recorded counts (noMeanInfo, cutInfo,
 * paraInfo) are then replayed in reverse to rebuild the original lines before protected terms are
 * restored and target-side rules run.
 */
package com.huawei.hms.translate.model.text;

import android.text.TextUtils;

import com.github.google.sentencepiece.SentencePieceProcessor;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.translate.IdMatcher;
import com.huawei.noah.bolttranslator.BoltModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one loaded model set at a time. The model fields stay null until loadModel assigns them,
 * and they are reused by every later translate call with the same model name.
 */
public class MachineTranslator {

    private SentencePieceProcessor spmProcessor;
    private Map<String, String> vocab;
    /**
     * Inverse of vocab, from id string to token, built in loadModel. If two tokens share an id,
     * the one iterated last wins.
     */
    private Map<String, String> idToToken;
    private IdMatcher idMatcher;
    private BoltModelWrapper boltModel;

    /**
     * Id used for any piece absent from vocab or mapped to an empty value.
     */
    private String defaultTokenId = "1";

    /**
     * Appended after the last piece of every input row. The decoder likewise stops at id 0.
     */
    private int padId = 0;
    private String modelName;
    /**
     * True only after every loadModel step finished without an IOException. While it is false,
     * translate returns the input text unchanged.
     */
    private boolean loaded = false;

    /**
     * Returns the value under key as a string list, or a new empty list when the value is missing
     * or not a List. Element types are not checked.
     */
    private List<String> getList(Map<String, Object> map, String key) {
        List<String> list = new ArrayList<>();
        if (map.get(key) instanceof List<?>) {
            list = (List<String>) map.get(key);
        }
        return list;
    }

    /**
     * Returns the translation joined with the platform line separator, or text itself if no model
     * could be loaded. rootDirPath and modelName locate the .model, .txt, .bin and .bolt files.
     */
    public String translate(String rootDirPath, String modelName, String text, String sourceTag, String targetTag) {
        // For example, "de" becomes "<de>", which is later prefixed to every model input row.
        String targetLanguageTag = "<" + targetTag + ">";
        if (!loaded) {
            loadModel(rootDirPath, modelName, targetLanguageTag);
        } else if (!this.modelName.equalsIgnoreCase(modelName)) {
            if (boltModel != null) {
                boltModel.release();
            }
            if (idMatcher != null) {
                idMatcher.a();
            }
            // Cleared before reloading so that a failed reload makes translate return the input
            // instead of using the released objects.
            loaded = false;
            loadModel(rootDirPath, modelName, targetLanguageTag);
        }

        if (loaded) {
            long start = System.currentTimeMillis();
            /* 逐行分割 */
            List<String> lines = PunctuationNormalizer.splitLines(text);
            lines = PunctuationNormalizer.normalizePunctuation(lines, sourceTag, targetTag);

            DntProcessor dntProcessor = new DntProcessor();
            // The result's "newLines" holds the text with protected terms replaced, and "dntLists"
            // holds the terms per line. A missing entry falls back to an empty list.
            Map<String, Object> pre_dnt = dntProcessor.protectTexts(lines, sourceTag, targetTag);
            List<List<String>> dntLists = new ArrayList<>();
            if (pre_dnt.get("dntLists") instanceof List<?>) {
                dntLists = (List<List<String>>) pre_dnt.get("dntLists");
            }
            List<String> newLines = getList(pre_dnt, "newLines");
            SentencePieceProcessor spm = this.spmProcessor;
            List<String> tokedLines = new ArrayList<>();
            for (int i = 0; i < newLines.size(); i++) {
                // encodeAsPieces splits each line into subword pieces. They are joined by single
                // spaces so later stages can split on spaces.
                List<String> tokens = spm.encodeAsPieces(newLines.get(i));
                tokedLines.add(StringUtils.join(" ", tokens));
            }
            Map<String, String> vocab = this.vocab;
            Map<String, Object> dnts = new HashMap<>();
            List<List<String>> dnt_list = new ArrayList<>();
            List<String> final_lines_muti = new ArrayList<>();
            try {
                // Pairs the i-th tokenized line with the i-th term list, giving rows of [line,
                // terms].
                List<List<Object>> linesOut_dntList = (List<List<Object>>) ListUtils.transposeColumns(tokedLines, dntLists);
                for (List<Object> lineInfo : linesOut_dntList) {
                    String line = String.valueOf(lineInfo.get(0));
                    if ("fa".equals(sourceTag) || "fa".equals(targetTag)) {
                        // For Persian input or output, the marker whose digit tokenization split
                        // off is rejoined as one "▁#*@$1" piece.
                        line = line.replace("#*@$ 1", " ▁#*@$1 ");
                    }

                    List<String> dntListPerLine = new ArrayList<>();
                    if (lineInfo.get(1) instanceof List<?>) {
                        dntListPerLine = (List<String>) lineInfo.get(1);
                    }
                    // maskDntTerms returns the rewritten "line" and an updated "dntListPerLine".
                    // That list replaces the line's term list for later restoration.
                    Map<String, Object> result = DntMasker.maskDntTerms(line, dntListPerLine, vocab);
                    List<String> linesOut = new ArrayList<>();
                    if (result.get("dntListPerLine") instanceof List<?>) {
                        linesOut = (List<String>) result.get("dntListPerLine");
                    }

                    dnt_list.add(linesOut);
                    final_lines_muti.add(String.valueOf(result.get("line")));
                }
            } catch (UnsupportedEncodingException e) {
                SmartLog.e("OutVocDnt", "UnsupportedEncodingException :" + e.getMessage());
            }
            dnts.put("linesOut", final_lines_muti);
            dnts.put("dntList", dnt_list);

            List<String> linesOut = getList(dnts, "linesOut");
            List<List<String>> res_dnt_list = new ArrayList<>();
            if (dnts.get("dntList") instanceof List<?>) {
                res_dnt_list = (List<List<String>>) dnts.get("dntList");
            }
            List<String> afterFormatterLines = new ArrayList<>();
            List<List<Object>> linesOut_dntList = (List<List<Object>>) ListUtils.transposeColumns(linesOut, res_dnt_list);
            for (List<Object> lineInfo : linesOut_dntList) {
                String line = String.valueOf(lineInfo.get(0));
                List<String> dntListPerLine = new ArrayList<>();
                if (lineInfo.get(1) instanceof List<?>) {
                    dntListPerLine = (List<String>) lineInfo.get(1);
                }
                // Each line is formatted with its own term list. afterFormatterLines is kept
                // because its markers are later compared with the translation.
                line = TemplateFormatter.format(line, dntListPerLine);
                afterFormatterLines.add(line);
            }

            /*   按断句规则断句,并保存标记   */
            Map<String, Object> joinLines = TextSegmenter.splitParagraphs(sourceTag, afterFormatterLines);
            // paraInfo[i] is the number of sentences produced from formatted line i, or 0 for an
            // empty line. It drives the final regrouping.
            List<String> paraLines = getList(joinLines, "lines");
            List<Integer> paraInfo = getIntList(joinLines, "paraInfo");


            /*   切分过长的句子,并保存标记   */
            Map<String, Object> joinLines2 = TextSegmenter.split_long_lines(sourceTag, paraLines);
            List<String> aftLines = getList(joinLines2, "aftLines");
            // cutInfo[k] is the number of chunks produced from sentence k, or 0 for an empty
            // sentence. The counts add up to the size of aftLines.
            List<Integer> cutInfo = getIntList(joinLines2, "cutInfo");

            List<String> afterNomeanRemove = new ArrayList<>();
            Map<String, Object> nomean = new HashMap<>();
            List<String> surplusLines = new ArrayList<>();//无意义的行
            List<Integer> noMeanInfo = new ArrayList<>();//nomean 标记

            for (String a : aftLines) {
                String trimmed = a.trim();
                int isMeaningful = 0;
                if (trimmed.length() != 0) {
                    // A chunk skips the model when it is empty or one character long. It also
                    // skips when it is a single space-free token that is 30 or more characters
                    // long or is one of TemplateFormatter's index labels or indexes.
                    isMeaningful = (trimmed.length() == 1 || (trimmed.split(" ").length == 1 && (trimmed.length() >= 30 || TemplateFormatter.getIndexLabels().contains(trimmed) || TemplateFormatter.getIndexes().contains(trimmed)))) ? 0 : 1;
                    if (isMeaningful == 1) {//过滤无意义,不可变行
                        // Also set aside are chunks that, after turning "▁" into spaces and
                        // trimming, are one character containing a Latin letter, for example "▁a".
                        isMeaningful = (trimmed.replace("▁", " ").trim().length() == 1 && ListUtils.containsLatinLetter(trimmed.replace("▁", " ").trim())) ? 0 : 1;
                    }
                } else {
                    isMeaningful = 0;
                }
                // noMeanInfo keeps one flag per chunk in order, so mergeByFlags can interleave
                // model output (flag 1) with the untouched surplus lines (flag 0).
                if (isMeaningful == 1) {
                    noMeanInfo.add(1);
                    afterNomeanRemove.add(a);
                } else {
                    noMeanInfo.add(0);
                    surplusLines.add(a);
                }
            }

            nomean.put("linesOut", afterNomeanRemove);
            nomean.put("noMeanLines", surplusLines);
            nomean.put("noMeanInfo", noMeanInfo);

            List<String> linesOut1 = getList(nomean, "linesOut");
            List<String> noMeanLines = getList(nomean, "noMeanLines");
            List<Integer> noMeanInfo1 = getIntList(nomean, "noMeanInfo");

            // Every model input starts with the target tag piece, for example "▁<de> ▁Hello".
            String ptag = "▁" + targetLanguageTag + " ";
            List<String> prefixLines = new ArrayList<>();
            for (int i = 0; i < linesOut1.size(); i++) {
                prefixLines.add(ptag + linesOut1.get(i));
            }
            long startRunModel = System.currentTimeMillis();
            String defaultStr = this.defaultTokenId;
            int padId = this.padId;
            List<float[]> data = new ArrayList<>();
            // Maps every space-separated piece to its vocab id as a float, plus one padId slot at
            // the end. For example, pieces [▁<de>, ▁Hi] with ids 7 and 42 give {7, 42, 0}.
            for (String line : prefixLines) {
                String[] lineSplit = line.split(" ");
                float[] tem = new float[lineSplit.length + 1];
                int i = 0;
                for (; i < lineSplit.length; i++) {
                    // Unknown pieces and pieces mapped to an empty string both fall back to
                    // defaultTokenId. A non-numeric vocab value makes parseInt throw
                    // NumberFormatException.
                    String word = vocab.get(lineSplit[i]);
                    if (word == null) {
                        if (!vocab.containsKey(lineSplit[i])) {
                            word = defaultStr;
                        }
                    }
                    if (TextUtils.isEmpty(word)) {
                        word = defaultStr;
                    }
                    tem[i] = Integer.parseInt(word);
                }
                tem[i] = padId;
                data.add(tem);
            }
            // The model returns one int id array per input row, in input order.
            List<int[]> translatedIds = boltModel.translate(data, idMatcher);

            Map<String, String> idToToken = this.idToToken;

            List<String> sentences = new ArrayList<>(translatedIds.size());
            for (int[] ids : translatedIds) {
                // 逐句解码,按本地词表文件得到的id-token映射还原成词
                List<String> tokens = new ArrayList<>(ids.length);
                for (int id : ids) {
                    // Decoding stops at the first 0, matching the padId terminator written on
                    // input.
                    if (id == 0) {
                        break;
                    }
                    String word1 = idToToken.get(id + "");
                    tokens.add(word1);
                }
                sentences.add(StringUtils.join(" ", tokens));
            }

            SmartLog.i("TimePrint", "MttlTranslate" + ": model MT spend: " + (System.currentTimeMillis() - startRunModel) + " ms");

            /*
             * 根据标记信息恢复回原行
             */
            sentences = TextPostProcessor.mergeByFlags(sentences, noMeanLines, noMeanInfo1);

            // After the merge, sentences again has one entry per chunk, and cutInfo regroups
            // chunks into sentences. For example, cutInfo [1,2] over [a,b,c] gives ["a", "b c"],
            // and a count of 0 yields an empty string so empty lines stay aligned.
            List<String> cutLines = new ArrayList<>();
            int start_pos = 0;
            for (int t : cutInfo) {
                int end_pos = start_pos + t;
                cutLines.add(StringUtils.join(" ", sentences.subList(start_pos, end_pos)));
                start_pos += t;
            }


            List<String> mergedLines = new ArrayList<>();
            start_pos = 0;
            // paraInfo regroups sentences into formatted lines the same way, so mergedLines lines
            // up index by index with afterFormatterLines and res_dnt_list.
            for (int t : paraInfo) {
                List<String> subLines = cutLines.subList(start_pos, start_pos + t);
                mergedLines.add(StringUtils.join(" ", subLines));
                start_pos += t;
            }
            List<String> curLines = new ArrayList<>();

            // Rows of [translated line, formatted input line, term list]. srcPos holds the markers
            // found in the translated line, and tgtPos holds those in the formatted input line.
            List<List<Object>> mergedLines_dntList = (List<List<Object>>) ListUtils.transposeColumns(mergedLines, afterFormatterLines, res_dnt_list);

            for (List<Object> lineInfo : mergedLines_dntList) {
                String line = String.valueOf(lineInfo.get(0));
                String tgtLine = String.valueOf(lineInfo.get(1));

                List<String> dntListPerLine = new ArrayList<>();
                if (lineInfo.get(2) instanceof List<?>) {
                    dntListPerLine = (List<String>) lineInfo.get(2);
                }
                List<String> srcPos = TextPostProcessor.extractMarkers(line);//源文
                List<String> tgtPos = TextPostProcessor.extractMarkers(tgtLine);//目的
                // Removes spaces the model may put around markers inside parentheses and before ,
                // . ; ) or :. For example, "( #*@$1 )" becomes "(#*@$1)".
                line = line.replaceAll("\\( ?(#\\*@\\$\\d) ?\\)", "($1)");
                line = line.replaceAll("(#\\*@\\$\\d) ?(,|\\.|;|\\)|:)", "$1$2");
                int dntsTotalLen = tgtPos.size();
                if (dntListPerLine.size() > 0) {
                    Map<String, List<String>> tmpDntListPerLine = new HashMap<>();

                    // Hands out stored terms in order to the markers of the formatted input,
                    // consuming the shared term list. A marker appearing twice collects two terms.
                    for (String flag : tgtPos) {
                        if (!tmpDntListPerLine.containsKey(flag)) {
                            tmpDntListPerLine.put(flag, new ArrayList<>());
                        }
                        String tmpFlag = String.valueOf(dntListPerLine.get(0));
                        dntListPerLine.remove(0);
                        List<String> tmpFlags = tmpDntListPerLine.get(flag);
                        tmpFlags.add(tmpFlag);
                    }

                    // Each marker in the translation is replaced by its next term, and markers the
                    // input line lacked are deleted. The last term for a marker is kept, so extra
                    // occurrences reuse it.
                    for (String tmpDnt : srcPos) {
                        if (!tmpDntListPerLine.containsKey(tmpDnt)) {
                            line = line.replaceFirst(tmpDnt, "");
                            continue;
                        }
                        List<String> dntValues = tmpDntListPerLine.get(tmpDnt);
                        String flag = String.valueOf(dntValues.get(0));
                        // replaceFirst reads its first argument as a regex and its second as a
                        // replacement string. Marker characters are therefore escaped, and the
                        // term's backslashes and dollar signs are escaped so they are inserted
                        // literally.
                        tmpDnt = tmpDnt.replace("$", "\\$").replace("#", "\\#").replace("*", "\\*").replace("@", "\\@");
                        flag = flag.replace("\\", "\\\\").replace("$", "\\$").replace("#", "\\#").replace("*", "\\*").replace("@", "\\@");

                        line = line.replaceFirst(tmpDnt, flag);
                        if (dntValues.size() > 1) {
                            dntValues.remove(0);
                        }
                    }
                }
                curLines.add(line);
            }

            List<String> hppeResLines = new ArrayList<>();
            for (String line : curLines) {
                // Undoes SentencePiece spacing by removing all whitespace and then turning "▁"
                // into spaces. For example, "▁Hello ▁wor ld" becomes " Hello world".
                line = line.replaceAll("\\s+", "").replace("▁", " ");
                hppeResLines.add(line);
            }

            // Target-side intervention rules for this language pair are applied to every line
            // through DntProcessor.applyAll.
            List<List> rules = new InterventionConfig(sourceTag, targetTag).getDstIntervences();
            int len = hppeResLines.size();
            for (int i = 0; i < len; i++) {
                String raw_sent = hppeResLines.get(i);
                String sent = dntProcessor.applyAll(raw_sent, rules, targetTag);
                hppeResLines.set(i, sent);
            }
            // postProcess receives the original split lines alongside the translations.
            List<String> finalLines = TextPostProcessor.postProcess(lines, hppeResLines, sourceTag, targetTag);
            String sents = StringUtils.join(System.lineSeparator(), finalLines);
            SmartLog.i("TimePrint", "MttlTranslate" + ": translate process spend: " + (System.currentTimeMillis() - start) + " ms");
            return sents;
        }
        return text;
    }

    /**
     * Derives four files from rootDirPath and modelName: .model for the tokenizer, .txt for the
     * vocab, .bin for the IdMatcher and .bolt for the Bolt model. Fields are assigned as each file
     * loads, but modelName and loaded change only after all steps succeed. Only an IOException is
     * caught.
     */
    private void loadModel(String rootDirPath, String modelName, String targetLanguageTag) {
        String modelPath = rootDirPath + File.separator + modelName + ".model";
        String vocPath = rootDirPath + File.separator + modelName + ".txt";
        try {
            long start = System.currentTimeMillis();
            SentencePieceProcessor spm = TokenizerLoader.loadProcessor(modelPath);
            this.spmProcessor = spm;
            SmartLog.i("TimePrint", "MttlTranslate" + ": load spm spend: " + (System.currentTimeMillis() - start) + " ms");

            long start2 = System.currentTimeMillis();
            Map<String, String> vocab = TokenizerLoader.loadVocabMap(vocPath);
            this.vocab = vocab;
            Map<String, String> id_to_token = new HashMap<>(vocab.size());
            for (Map.Entry<String, String> entry : vocab.entrySet()) {
                id_to_token.put(entry.getValue(), entry.getKey());
            }
            this.idToToken = id_to_token;
            String dataBinPath = rootDirPath + File.separator + modelName + ".bin";
            String dataLangPath = rootDirPath + File.separator + modelName + ".bolt";


            SmartLog.i("TimePrint", "MttlTranslate" + ": load voc spend: " + (System.currentTimeMillis() - start2) + " ms");
            long start1 = System.currentTimeMillis();
            IdMatcher idMatcher = new IdMatcher(dataBinPath);
            this.idMatcher = idMatcher;
            idMatcher.b();
            SmartLog.i("TimePrint", "MttlTranslate" + ": loadIdMatcher spend: " + (System.currentTimeMillis() - start1) + " ms");

            // The Bolt model is built from the .bolt file with the CPU_HIGH_PERFORMANCE option,
            // and loadModel runs before the set is marked loaded.
            BoltModelWrapper boltModel = new BoltModelWrapper(dataLangPath, BoltModel.a.CPU_HIGH_PERFORMANCE);
            this.boltModel = boltModel;
            boltModel.loadModel();

            this.modelName = modelName;
            this.loaded = true;
        } catch (IOException e) {
            SmartLog.e("MachineTranslateCenter", "load model file  error:" + e.getMessage());
        }
    }

    /**
     * Same fallback as getList, applied to the integer count lists.
     */
    private List<Integer> getIntList(Map<String, Object> joinLines2, String key) {
        List<Integer> cutLines = new ArrayList<>();
        if (joinLines2.get(key) instanceof List<?>) {
            cutLines = (List<Integer>) joinLines2.get(key);
        }
        return cutLines;
    }

    /**
     * Releases the Bolt model and the IdMatcher but does not reset loaded or modelName.
     */
    public void release() {
        if (boltModel != null) {
            boltModel.release();
        }
        if (idMatcher != null) {
            idMatcher.a();
        }
    }

}
