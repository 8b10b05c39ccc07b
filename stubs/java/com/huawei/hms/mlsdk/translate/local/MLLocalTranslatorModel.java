// Stand-in for Huawei HMS ML Kit's MLLocalTranslatorModel (not served by Maven Central): the offline model of one language.
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.mlsdk.model.download.MLRemoteModel;

public class MLLocalTranslatorModel extends MLRemoteModel {
    private MLLocalTranslatorModel(String langCode) { super("translate-" + langCode); }

    public static class Factory {
        private final String langCode;

        public Factory(String langCode) { this.langCode = langCode; }

        public MLLocalTranslatorModel create() { return new MLLocalTranslatorModel(langCode); }
    }
}
