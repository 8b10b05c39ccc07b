// Stand-in for Huawei's GRS service-URL lookup (not served by Maven Central): no routing service here, so no URLs.
package com.huawei.hms.ml.grs;

import android.content.Context;
import java.util.Collections;
import java.util.List;

public class GrsUtils {
    public static Context initGrsVisionSearchClientWithCountry(Context context, String countryCode) { return context; }

    public static List<String> getVisionSearchUrls(Context client) { return Collections.emptyList(); }

    public static List<String> getUrls(Context context, boolean vision) { return Collections.emptyList(); }
}
