// Stand-in for HMS ML Kit's MLApplication (app-level API key and region); no cloud here.
package com.huawei.hms.mlsdk.common;

public class MLApplication {

    private static final MLApplication INSTANCE = new MLApplication();

    private String apiKey;
    private int userRegion;

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setUserRegion(int region) {
        this.userRegion = region;
    }

    public int getUserRegion() {
        return userRegion;
    }
}
