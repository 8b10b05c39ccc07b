// Stand-in for Huawei HMS ML Kit's MLAnalyzerFactory (not served by Maven Central).
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.text.MLRemoteTextSetting;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

public class MLAnalyzerFactory {
    private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

    public static MLAnalyzerFactory getInstance() { return INSTANCE; }

    public MLTextAnalyzer getRemoteTextAnalyzer() { return new MLTextAnalyzer(new MLRemoteTextSetting.Factory().create()); }

    public MLTextAnalyzer getRemoteTextAnalyzer(MLRemoteTextSetting setting) { return new MLTextAnalyzer(setting); }
}
