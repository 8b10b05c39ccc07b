// Stand-in for Huawei HMS ML Kit's MLRemoteTextSetting (not served by Maven Central).
package com.huawei.hms.mlsdk.text;

import java.util.ArrayList;
import java.util.List;

public class MLRemoteTextSetting {
    final int fontScene, densityScene;
    final List<String> languages;
    final String borderType;

    private MLRemoteTextSetting(Factory f) {
        fontScene = f.fontScene;
        densityScene = f.densityScene;
        languages = f.languages;
        borderType = f.borderType;
    }

    public static class Factory {
        private int fontScene, densityScene;
        private List<String> languages = new ArrayList<>();
        private String borderType = "ARC";

        public Factory setTextFontScene(int v) { fontScene = v; return this; }

        public Factory setTextDensityScene(int v) { densityScene = v; return this; }

        public Factory setLanguageList(List<String> v) { languages = v; return this; }

        public Factory setBorderType(String v) { borderType = v; return this; }

        public MLRemoteTextSetting create() { return new MLRemoteTextSetting(this); }
    }
}
