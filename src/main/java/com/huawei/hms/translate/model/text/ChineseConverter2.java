/*
 * Converts a line between Chinese script variants during translation, choosing a converter from
 * the language codes. The target code is checked first, so when both codes are in the Chinese set
 * only t2sConverter runs; when neither is, the line comes back unchanged. Each converter keeps its
 * HK and TW tables across calls, and they are initialized only while the converter reports them
 * not ready.
 */
package com.huawei.hms.translate.model.text;

import android.content.Context;

import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;

public class ChineseConverter2 {
    private TraditionalChineseConverter s2tConverter = new TraditionalChineseConverter();
    private ChineseConverter t2sConverter = new ChineseConverter();

    /**
     * The code that picks the branch is also the key passed to convert: zh-HK loads only the HK
     * tables, zh-TW only the TW ones, and any other Chinese code loads both before converting.
     */
    public String convertChinese(Context context, String line, String targetLangCode, String sourceLangCode) {
        if (LanguageCodeUtil.getZHSet().contains(targetLangCode)) {
            switch (targetLangCode) {
                case "zh-HK":
                    if (!t2sConverter.getHkEnabled()) {
                        t2sConverter.initHkConverter(context);
                    }
                    break;
                case "zh-TW":
                    if (!t2sConverter.getTwEnabled()) {
                        t2sConverter.initTwConverter(context);
                    }
                    break;
                default:
                    if (!t2sConverter.getHkEnabled()) {
                        t2sConverter.initHkConverter(context);
                    }
                    if (!t2sConverter.getTwEnabled()) {
                        t2sConverter.initTwConverter(context);
                    }
                    break;
            }
            line = t2sConverter.convert(targetLangCode, line);
        } else if (LanguageCodeUtil.getZHSet().contains(sourceLangCode)) {
            switch (sourceLangCode) {
                case "zh-HK":
                    if (!s2tConverter.isHkReady()) {
                        s2tConverter.initHkConverter(context);
                    }
                    break;
                case "zh-TW":
                    if (!s2tConverter.isTwReady()) {
                        s2tConverter.initTwConverter(context);
                    }
                    break;
                default:
                    if (!s2tConverter.isHkReady()) {
                        s2tConverter.initHkConverter(context);
                    }
                    if (!s2tConverter.isTwReady()) {
                        s2tConverter.initTwConverter(context);
                    }
                    break;
            }
            line = s2tConverter.convert(sourceLangCode, line);
        }
        return line;
    }
}
