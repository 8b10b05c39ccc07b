/*
 * Picks the list of service URLs for the app. When a registered country code is known, it builds a
 * GRS vision-search client for that country and asks it for URLs; otherwise it asks GrsUtils for
 * the default list using the application context.
 */
package com.huawei.hms.ml.language.common.utils;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.grs.GrsRegionUtils;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.List;

/**
 * grs
 *
 */
public class ResultDomainList {
    private static final String TAG = "ResultDomainList";

    public static List<String> getDomainListUrl() {
        // Obtain the country code of the registered region.
        String grsCountryCode = GrsRegionUtils.getGrsCountryCode();
        SmartLog.i(TAG, "GRS countryCode is " + grsCountryCode);
        if (grsCountryCode != null) {
            return GrsUtils.getVisionSearchUrls(GrsUtils.initGrsVisionSearchClientWithCountry(MLApplication.getInstance().getAppContext(), grsCountryCode));
        }
        // No country code available: use the default URLs.
        return GrsUtils.getUrls(MLApplication.getInstance().getAppContext(), false);
    }
}
