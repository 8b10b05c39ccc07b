/*
 * Chooses between the labels "mix" and "f32" by reading /proc/cpuinfo line by line and checking
 * the first "CPU part" value against a fixed set of part strings. getPhoneType builds a
 * three-layer reader chain and, however it exits, passes all three layers to closeStreams in its
 * finally block.
 */
package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class CpuTypeDetector {
    /**
     * Filled once by the static block. Values are compared exactly, so case and every character
     * must match the trimmed cpuinfo value.
     */
    private static Set<String> supportedCpuParts = new HashSet<>();

    static {
        supportedCpuParts.add("0xd05");
        supportedCpuParts.add("0xd0a");
        supportedCpuParts.add("0xd40");
        supportedCpuParts.add("0xd41");
    }

    // Returns "mix" when the first "CPU part" entry of /proc/cpuinfo is a listed part, "f32" otherwise.
    public static String getPhoneType() {
        File cpuinfoFile = new File("/proc/cpuinfo");
        if (!cpuinfoFile.exists()) {
            return "f32";
        }
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(cpuinfoFile);
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            String nextLine = null;
            while ((nextLine = bufferedReader.readLine()) != null) {
                if (nextLine.contains("CPU part")) {
                    // Only the first line containing "CPU part" decides the result. For example,
                    // "CPU part\t: 0xd05" splits into "CPU part\t" and " 0xd05", and trimming the
                    // second field gives "0xd05", which returns "mix".
                    String[] fields = nextLine.trim().split(":");
                    // A line with no colon leaves a single field, so the method falls back to
                    // "f32" instead of indexing past the array.
                    if (fields.length < 2) {
                        return "f32";
                    }
                    String cpuModelInfo = fields[1].trim();
                    if (supportedCpuParts.contains(cpuModelInfo)) {
                        return "mix";
                    }
                    return "f32";
                }
            }
        } catch (IOException e) {
            SmartLog.e("MLLocalModelManager", "getPhoneType get stream failed: " + e.getMessage());
        } finally {
            closeStreams(bufferedReader, inputStreamReader, inputStream);
        }
        // Reached when no line names a CPU part or when reading threw an IOException.
        return "f32";
    }

    /**
     * Each layer is null-checked because construction may have stopped partway. Each close has its
     * own try, so a failure is logged without skipping the remaining closes.
     */
    private static void closeStreams(BufferedReader reader, InputStreamReader streamReader, InputStream inputStream) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e.getMessage());
            }
        }
        if (streamReader != null) {
            try {
                streamReader.close();
            } catch (IOException e) {
                SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e.getMessage());
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e.getMessage());
            }
        }
    }
}
