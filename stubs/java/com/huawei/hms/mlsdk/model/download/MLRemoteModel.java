// Stand-in for Huawei HMS ML Kit's MLRemoteModel (not served by Maven Central): a model known by its name.
package com.huawei.hms.mlsdk.model.download;

public class MLRemoteModel {
    private final String modelName;

    public MLRemoteModel(String modelName) { this.modelName = modelName; }

    public String getModelName() { return modelName; }
}
