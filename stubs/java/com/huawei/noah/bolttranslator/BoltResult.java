// Stand-in for Huawei Noah's Bolt inference result (not served by Maven Central).
package com.huawei.noah.bolttranslator;

public class BoltResult {
    private final float[][] data;

    public BoltResult(float[][] data) { this.data = data; }

    public float[][] getResultData() { return data; }
}
