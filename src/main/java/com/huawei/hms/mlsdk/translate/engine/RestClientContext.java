/*
 * Keeps an app's Android context and ML settings, and turns them into the standard headers for
 * translate REST calls. RequestHeaders.Builder calls buildHeaders while it is being constructed.
 * The factory reads the setting and context through the getters.
 */
package com.huawei.hms.mlsdk.translate.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.CountryCodeBean;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLApplicationSetting;

import java.util.Map;
import java.util.UUID;

/**
 * 上下文管理
 */
public final class RestClientContext {
    private final Context context;
    private final MLApplicationSetting setting;

    public RestClientContext(MLApplication app) {
        this.context = app.getAppContext();
        // Prefers settings set on the application object; only when none are set are they loaded
        // from resources.
        if (app.getAppSetting() != null) {
            this.setting = app.getAppSetting();
        } else {
            this.setting = MLApplicationSetting.fromResource(this.context);
        }
    }

    /**
     * Reads the translate service name from manifest meta-data. If the first lookup gives an empty
     * value, it looks again with the default UNKNOWN, so a missing entry yields that placeholder.
     */
    private String getServiceName() {
        final String NAME = "com.huawei.hms.client.service.name:ml-computer-translate";
        String version = getMetaData(context, NAME, "");
        if (!TextUtils.isEmpty(version)) {
            return version;
        }
        version = getMetaData(context, NAME, "UNKNOWN");
        return version;
    }

    /**
     * 构建http头文件
     */
    public Map<String, String> buildHeaders(RequestHeaders.Builder builder) {
        // A new random UUID per call gives each header set its own request ID.
        UUID uuid = UUID.randomUUID();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("X-Request-ID", String.valueOf(uuid));
        builder.addHeader("X-User-Agent", "X-User-Agent");
        builder.addHeader("appId", setting.getAppId());
        builder.addHeader("HMS-APPLICATION-ID", setting.getAppId());
        builder.addHeader("X-Package-Name", setting.getPackageName());//包名
        builder.addHeader("X-Country-Code", new CountryCodeBean(context, false).getCountryCode()); //区域
        builder.addHeader("supplierId", "supplierId");


        builder.addHeader("accept", "application/json");  // 可接受的内容
        builder.addHeader("certFingerprint", this.setting.getCertFingerprint());


        // The token is read from the MLApplication singleton on each call, not from the app this
        // context was built from.
        builder.addHeader("Authorization", "Bearer " + MLApplication.getInstance().getAuthorizationToken());
        builder.addHeader("X-Mlkit-Version", getServiceName());
        return builder.build().getHeaders();
    }

    public MLApplicationSetting getSetting() {
        return setting;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns defaultVal when there is no meta-data bundle, when the key is absent, or when the
     * package lookup fails, which is only logged.
     */
    private String getMetaData(Context context, String key, String defaultVal) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return defaultVal;
            }
            return appInfo.metaData.getString(key, defaultVal);
        } catch (PackageManager.NameNotFoundException e) {
            SmartLog.e("RestClientContext", "getMetadata PackageManager.NameNotFoundExp");
        }
        return defaultVal;
    }
}
