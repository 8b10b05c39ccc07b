// Stand-in for Huawei HMS ML Kit's MLLocalTranslator (not served by Maven Central). It hands the text to the project's
// carried engine, MachineTranslator, with the pair model translate-<src>_<tgt>.{model,txt,bin,bolt} taken from the
// source language's model folder; without those files the engine gives the text back as it is.
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLLocalModelManager;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.translate.model.text.MachineTranslator;

public class MLLocalTranslator {
    private final MLLocalTranslateSetting setting;
    private final MachineTranslator engine = new MachineTranslator();

    public MLLocalTranslator(MLLocalTranslateSetting setting) { this.setting = setting; }

    private MLLocalTranslatorModel model(String lang) { return new MLLocalTranslatorModel.Factory(lang).create(); }

    public Task<Void> preparedModel(MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        MLLocalModelManager manager = MLLocalModelManager.getInstance();
        for (String lang : new String[]{setting.getSourceLangCode(), setting.getTargetLangCode()}) {
            Task<Void> t = manager.downloadModel(model(lang), strategy, listener);
            if (!t.isSuccessful()) return t;
        }
        return Task.forResult(null);
    }

    public Task<String> asyncTranslate(String text) { return Task.call(() -> syncTranslate(text)); }

    public synchronized String syncTranslate(String text) throws MLException {
        MLLocalModelManager manager = MLLocalModelManager.getInstance();
        String src = setting.getSourceLangCode(), tgt = setting.getTargetLangCode();
        if (!manager.getModelFolder(model(src)).isDirectory() || !manager.getModelFolder(model(tgt)).isDirectory()) {
            throw new MLException("model not downloaded", 11301);
        }
        String dir = manager.getModelFolder(model(src)).getPath();
        return engine.translate(dir, "translate-" + src + "_" + tgt, text, src, tgt);
    }

    public synchronized void stop() { engine.release(); }
}
