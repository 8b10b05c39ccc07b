package io.fenbetor.recordlib.config;

/** 录音配置 */
public class RecordConfig {

    private final boolean enableAsr;
    private final String asrLanguage;
    private final String asrScene;
    private final boolean enablePcm;
    private final boolean enableOpus;
    private final boolean enableVad;
    private final String outputPath;

    private RecordConfig(Builder builder) {
        this.enableAsr = builder.enableAsr;
        this.asrLanguage = builder.asrLanguage;
        this.asrScene = builder.asrScene;
        this.enablePcm = builder.enablePcm;
        this.enableOpus = builder.enableOpus;
        this.enableVad = builder.enableVad;
        this.outputPath = builder.outputPath;
    }

    public boolean isEnableAsr() {
        return enableAsr;
    }

    public String getAsrLanguage() {
        return asrLanguage;
    }

    public String getAsrScene() {
        return asrScene;
    }

    public boolean isEnablePcm() {
        return enablePcm;
    }

    public boolean isEnableOpus() {
        return enableOpus;
    }

    public boolean isEnableVad() {
        return enableVad;
    }

    /** 未设置时为 null（使用默认录音文件） */
    public String getOutputPath() {
        return outputPath;
    }

    public static class Builder {
        private boolean enableAsr;
        private String asrLanguage = "zh-CN";
        private String asrScene = "";
        private boolean enablePcm;
        private boolean enableOpus;
        private boolean enableVad;
        private String outputPath;

        public Builder enableAsr(boolean enable) {
            this.enableAsr = enable;
            return this;
        }

        public Builder asrLanguage(String language) {
            this.asrLanguage = language;
            return this;
        }

        public Builder asrScene(String scene) {
            this.asrScene = scene;
            return this;
        }

        public Builder enablePcm(boolean enable) {
            this.enablePcm = enable;
            return this;
        }

        public Builder enableOpus(boolean enable) {
            this.enableOpus = enable;
            return this;
        }

        public Builder enableVad(boolean enable) {
            this.enableVad = enable;
            return this;
        }

        public Builder outputPath(String path) {
            this.outputPath = path;
            return this;
        }

        public RecordConfig build() {
            return new RecordConfig(this);
        }
    }
}
