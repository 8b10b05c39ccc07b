package io.fenbetor.recordlib.config;

/** ASR 引擎配置基类 */
public abstract class AsrConfig {

    protected AsrConfig() {
    }

    public abstract String getEngineType();

    public abstract boolean isValid();
}
