package com.huawei.hms.ml.language.common.utils;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.Map;

/**
 * Verification method class
 *
 */
public class RuleVerificationUtil {
    private static final String TAG = "RuleVerificationUtil";

    /**
     * Return true if the header does not pass the verifyed (any of the three header fields appId, APIKey, packageName is empty), false if it passes.
     * @param header
     * @return boolean
     */
    public static boolean isHeaderInvalidate(Map<String, String> header) {

        // Check headers
        String appId = header.get("appId");
        if (appId == null || appId.isEmpty()) {
            SmartLog.e(TAG, "header app_id is empty");
            return true;
        }

        String authorization = header.get("Authorization");
        if (authorization == null || authorization.replace("Bearer ", "").isEmpty()) {
            SmartLog.e(TAG, "header file api_key is empty");
            return true;
        }

        String package_name = header.get("X-Package-Name");
        if (package_name == null || package_name.isEmpty()) {
            SmartLog.e(TAG, "header file package_name is empty");
            return true;
        }

        return false;
    }
}
