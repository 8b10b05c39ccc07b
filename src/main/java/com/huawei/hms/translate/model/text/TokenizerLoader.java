/*
 * Reads tokenizer resources from the file system: a serialized SentencePiece model into a
 * processor, and a vocabulary text file into a map from token to line index. Each loader logs a
 * short tagged message on IOException, rethrows it, and closes its file stream in a finally block.
 */
package com.huawei.hms.translate.model.text;

import com.github.google.sentencepiece.SentencePieceProcessor;
import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads SentencePiece tokenizers and vocabularies from files.
 */
public class TokenizerLoader {
    private static final String TAG = "t";

    /**
     * Loads a SentencePiece model file from the given file path.
     */
    public static SentencePieceProcessor loadProcessor(String spmPath) throws IOException {
        SentencePieceProcessor processor = new SentencePieceProcessor();
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(spmPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole model file is buffered in memory in 10240-byte chunks because
            // loadFromSerializedProto takes a byte array. read returns -1 at end of file, which
            // ends the loop.
            byte[] buffer = new byte[10240];
            while (true) {
                int length = fileInput.read(buffer, 0, 10240);
                if (length <= 0) {
                    break;
                }
                baos.write(buffer, 0, length);
            }
            byte[] bytes = baos.toByteArray();
            baos.close();
            processor.loadFromSerializedProto(bytes);
            return processor;
        } catch (IOException e) {
            SmartLog.e(TAG, "initSpm error");
            throw e;
        } finally {
            if (fileInput != null) {
                fileInput.close();
            }
        }
    }

    /**
     * Loads a vocabulary file into a token-to-id map.
     */
    public static Map<String, String> loadVocabMap(String vocabPath) throws IOException {
        // An initial capacity of 30000 sizes the map for large vocabularies and reduces rehashing
        // while lines are added.
        Map<String, String> vocabMap = new HashMap<>(30000);
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(vocabPath);
            List<String> lines = readLines(fileInput);
            // Ids are zero-based line numbers stored as strings, so the first line maps to "0". A
            // token repeated on a later line keeps that later line's id.
            for (int i = 0; i < lines.size(); i++) {
                vocabMap.put(lines.get(i), i + "");
            }
            return vocabMap;
        } catch (IOException e) {
            SmartLog.e(TAG, "initVoc error");
            throw e;
        } finally {
            if (fileInput != null) {
                fileInput.close();
            }
        }
    }

    /**
     * Reads all lines from an input stream.
     */
    public static List<String> readLines(InputStream input) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader br = null;
        InputStreamReader isr = null;
        try {
            // Lines are decoded as UTF-8. Closing the BufferedReader in finally also closes the
            // stream that was passed in, so the caller cannot read from it afterwards.
            isr = new InputStreamReader(input, "utf-8");
            br = new BufferedReader(isr);
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    return lines;
                }
                lines.add(line);
            }
        } catch (IOException e) {
            SmartLog.e(TAG, "getVocList error");
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
        }
    }
}
