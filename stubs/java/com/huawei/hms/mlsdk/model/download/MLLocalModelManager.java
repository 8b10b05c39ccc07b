// Stand-in for Huawei HMS ML Kit's MLLocalModelManager (not served by Maven Central). A model is present when its
// folder exists (noBackupFilesDir/com.huawei.hms.ml.model.download.<name>, the root ModelFileManager uses); with no
// model server here a download only lays out that folder, and the model files are put there by hand.
package com.huawei.hms.mlsdk.model.download;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import java.io.File;

public class MLLocalModelManager {
    private static final MLLocalModelManager INSTANCE = new MLLocalModelManager();

    public static MLLocalModelManager getInstance() { return INSTANCE; }

    public File getModelFolder(MLRemoteModel model) {
        File root = MLApplication.getInstance().getAppContext().getNoBackupFilesDir();
        return new File(root, "com.huawei.hms.ml.model.download." + model.getModelName());
    }

    public Task<Boolean> isModelExist(MLRemoteModel model) {
        return Task.call(() -> getModelFolder(model).isDirectory());
    }

    public Task<Void> downloadModel(MLRemoteModel model, MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        return Task.call(() -> {
            File dir = getModelFolder(model);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new MLException("cannot create " + dir, 2);
            if (listener != null) listener.onProcess(0, 0);
            return null;
        });
    }

    public Task<Void> deleteModel(MLRemoteModel model) {
        return Task.call(() -> {
            deleteTree(getModelFolder(model));
            return null;
        });
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
