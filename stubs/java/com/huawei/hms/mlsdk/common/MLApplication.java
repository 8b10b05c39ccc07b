// Stand-in for Huawei HMS ML Kit's MLApplication (not served by Maven Central): holds the API key, region and app context.
package com.huawei.hms.mlsdk.common;

import android.content.Context;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();
    private Context appContext;
    private String apiKey;
    private int userRegion;

    public static MLApplication getInstance() { return INSTANCE; }

    public static MLApplication initialize(Context context) {
        INSTANCE.appContext = context.getApplicationContext();
        return INSTANCE;
    }

    /** 未调用 initialize 时取当前进程的 Application。 */
    public Context getAppContext() {
        if (appContext == null) {
            try {
                appContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return appContext;
    }

    public String getApiKey() { return apiKey; }

    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public int getUserRegion() { return userRegion; }

    public void setUserRegion(int userRegion) { this.userRegion = userRegion; }
}
