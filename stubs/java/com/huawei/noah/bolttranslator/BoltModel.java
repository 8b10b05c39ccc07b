// Plain stand-in for Huawei Noah's Bolt inference engine (not served by Maven Central): it runs no network; the
// decoder output points at each shortlist entry in turn, so the ids fed in come back out.
package com.huawei.noah.bolttranslator;

public class BoltModel {
    /** affinity */
    public enum a { CPU_HIGH_PERFORMANCE, CPU_LOW_POWER, GPU }

    /** data format */
    public enum b { NORMAL, NCHW, NHWC }

    /** data type */
    public enum c { FP32, FP16, INT32, UINT32 }

    public BoltModel(String modelPath, a affinity, int numInputs, String[] inputNames, int[] inputSizes,
                     int[] maxInputSizes, int[] inputDims, int[] outputDims, c[] types, b[] formats,
                     int numOutputs, String[] outputNames) {
    }

    public BoltResult run(int numInputs, String[] inputNames, int[] baseSizes, int[] inputSizes, int[] inputDims,
                          int[] outputDims, c[] types, b[] formats, float[][] data) {
        int n = inputSizes[inputSizes.length - 1];
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = i;
        return new BoltResult(new float[][]{out});
    }

    public void destRuctor() {}
}
