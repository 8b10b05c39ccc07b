package com.huawei.hms.mlsdk.translate.engine;

import com.huawei.hms.mlsdk.translate.MLTranslatorFactory;
import com.huawei.hms.mlsdk.translate.local.MLLocalTranslateSetting;

public class LocalModelLevel {
    // A fixed en-to-en local translator is created only to query the model level for the given text.
    public static int getLocalModelLevel(String inputText) {
        MLLocalTranslateSetting setting = new MLLocalTranslateSetting.Factory()
                .setSourceLangCode("en").setTargetLangCode("en")
                .create();
        return MLTranslatorFactory.getInstance().getLocalTranslator(setting).getModelLevel(inputText);

    }
}
