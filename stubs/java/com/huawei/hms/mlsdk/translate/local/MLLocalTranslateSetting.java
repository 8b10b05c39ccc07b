// Stand-in for Huawei HMS ML Kit's MLLocalTranslateSetting (not served by Maven Central).
package com.huawei.hms.mlsdk.translate.local;

public class MLLocalTranslateSetting {
    private final String sourceLangCode, targetLangCode;

    private MLLocalTranslateSetting(String source, String target) {
        sourceLangCode = source;
        targetLangCode = target;
    }

    public String getSourceLangCode() { return sourceLangCode; }

    public String getTargetLangCode() { return targetLangCode; }

    public static class Factory {
        private String source, target;

        public Factory setSourceLangCode(String v) { source = v; return this; }

        public Factory setTargetLangCode(String v) { target = v; return this; }

        public MLLocalTranslateSetting create() { return new MLLocalTranslateSetting(source, target); }
    }
}
