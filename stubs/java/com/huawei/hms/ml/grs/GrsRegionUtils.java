// Stand-in for Huawei's GRS region lookup (not served by Maven Central): no routing service here, so no country code.
package com.huawei.hms.ml.grs;

public class GrsRegionUtils {
    public static String getGrsCountryCode() { return null; }
}
