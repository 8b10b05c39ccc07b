// Stand-in for Huawei HMS ML Kit's MLTranslateLanguage (not served by Maven Central): the offline languages are those
// of the carried LanguageCodeUtil.
package com.huawei.hms.mlsdk.translate;

import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;
import java.util.Set;
import java.util.TreeSet;

public class MLTranslateLanguage {
    public static Set<String> syncGetLocalAllLanguages() {
        Set<String> all = new TreeSet<>(LanguageCodeUtil.getNoahSet());
        all.addAll(LanguageCodeUtil.getMttlSet());
        return all;
    }
}
