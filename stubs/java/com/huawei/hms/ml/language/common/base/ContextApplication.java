// Stand-in for Huawei HMS ML Kit's ContextApplication (not served by Maven Central): the app context of MLApplication.
package com.huawei.hms.ml.language.common.base;

import android.content.Context;
import com.huawei.hms.mlsdk.common.MLApplication;

public class ContextApplication {
    public static Context getContext() { return MLApplication.getInstance().getAppContext(); }
}
