/*
 * Immutable engine settings reported under the engine type "huawei", created only through the
 * nested Builder because the constructor is private. The Builder starts from defaults (region code
 * 1002, start mute 3000, end mute 700, punctuation on) and lets callers override each one. build()
 * then copies these values into a new config, but only after it requires a non-empty API key.
 * isValid applies the same key rule, and apiKey is final, so every instance returned by build()
 * reports valid.
 */
package io.fenbetor.recordlib.asr.huawei;

import io.fenbetor.recordlib.config.AsrConfig;

/**
 * 华为 ASR 引擎配置
 */
public class HuaweiAsrConfig extends AsrConfig {

    // ==================== 区域常量 ====================
    public static final int REGION_CHINA = 1002;      // 中国大陆
    public static final int REGION_ASIA_PACIFIC = 1003; // 亚太非洲
    public static final int REGION_EUROPE = 1004;     // 欧洲欧非中东
    public static final int REGION_RUSSIA = 1005;     // 俄罗斯

    // ==================== 配置字段 ====================
    private final String apiKey;
    /**
     * Meant to hold one of the REGION_ constants, but region(int) accepts any int as given.
     */
    private final int region;
    private final int vadStartMuteDuration;
    private final int vadEndMuteDuration;
    private final boolean punctuationEnabled;

    /**
     * Copies the builder's values at build time, so later setter calls on that builder do not
     * change this instance.
     */
    private HuaweiAsrConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.region = builder.region;
        this.vadStartMuteDuration = builder.vadStartMuteDuration;
        this.vadEndMuteDuration = builder.vadEndMuteDuration;
        this.punctuationEnabled = builder.punctuationEnabled;
    }

    @Override
    public String getEngineType() {
        // Fixed identifier, the same for every instance.
        return "huawei";
    }

    @Override
    public boolean isValid() {
        // Same non-null, non-empty key rule that build() enforces.
        return apiKey != null && !apiKey.isEmpty();
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getRegion() {
        return region;
    }

    public int getVadStartMuteDuration() {
        return vadStartMuteDuration;
    }

    public int getVadEndMuteDuration() {
        return vadEndMuteDuration;
    }

    public boolean isPunctuationEnabled() {
        return punctuationEnabled;
    }

    // ==================== Builder ====================

    public static class Builder {
        private String apiKey;
        /**
         * These defaults apply whenever the matching setter is never called.
         */
        private int region = REGION_CHINA;
        private int vadStartMuteDuration = 3000;
        private int vadEndMuteDuration = 700;
        private boolean punctuationEnabled = true;

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder region(int region) {
            this.region = region;
            return this;
        }

        public Builder vadStartMuteDuration(int duration) {
            this.vadStartMuteDuration = duration;
            return this;
        }

        public Builder vadEndMuteDuration(int duration) {
            this.vadEndMuteDuration = duration;
            return this;
        }

        public Builder punctuationEnabled(boolean enabled) {
            this.punctuationEnabled = enabled;
            return this;
        }

        public HuaweiAsrConfig build() {
            // Rejects both a null key and an empty string. No other field is checked, so region
            // and the mute durations pass through exactly as set.
            if (apiKey == null || apiKey.isEmpty()) {
                throw new IllegalArgumentException("API Key is required");
            }
            // The builder is not reset here, so it can produce further configs that share the same
            // values.
            return new HuaweiAsrConfig(this);
        }
    }
}
