package com.huawei.hms.translate.model.text;

import android.content.Context;

import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;

public class ChineseConverter2 {
    private TraditionalChineseConverter zhSimpleDict = new TraditionalChineseConverter();
    private ChineseConverter zhTraditionalDict = new ChineseConverter();

    public String convertChinese(Context context, String line, String targetLangCode, String sourceLangCode) {
        if (LanguageCodeUtil.getZHSet().contains(targetLangCode)) {
            switch (targetLangCode) {
                case "zh-HK":
                    if (!zhTraditionalDict.getHkEnabled()) {
                        zhTraditionalDict.initHkConverter(context);
                    }
                    break;
                case "zh-TW":
                    if (!zhTraditionalDict.getTwEnabled()) {
                        zhTraditionalDict.initTwConverter(context);
                    }
                    break;
                default:
                    if (!zhTraditionalDict.getHkEnabled()) {
                        zhTraditionalDict.initHkConverter(context);
                    }
                    if (!zhTraditionalDict.getTwEnabled()) {
                        zhTraditionalDict.initTwConverter(context);
                    }
                    break;
            }
            line = zhTraditionalDict.convert(targetLangCode, line);
        } else if (LanguageCodeUtil.getZHSet().contains(sourceLangCode)) {
            switch (sourceLangCode) {
                case "zh-HK":
                    if (!zhSimpleDict.isHkReady()) {
                        zhSimpleDict.initHkConverter(context);
                    }
                    break;
                case "zh-TW":
                    if (!zhSimpleDict.isTwReady()) {
                        zhSimpleDict.initTwConverter(context);
                    }
                    break;
                default:
                    if (!zhSimpleDict.isHkReady()) {
                        zhSimpleDict.initHkConverter(context);
                    }
                    if (!zhSimpleDict.isTwReady()) {
                        zhSimpleDict.initTwConverter(context);
                    }
                    break;
            }
            line = zhSimpleDict.convert(sourceLangCode, line);
        }
        return line;
    }
}
