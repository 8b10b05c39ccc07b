/*
 * Keeps downloaded model files under the app's no-backup files directory, one folder per model,
 * and computes SHA-256 hashes of what it stores. A strategy chosen per model supplies the folder
 * name, an optional inner file path and whether the download must be unzipped. saveModelFile
 * clears the model's old files, copies the download into the folder, deletes the download,
 * optionally unzips, and returns a hash. getModelPath and deleteModelFile build the same path to
 * locate or remove a model. The root path is resolved once in the constructor and shared by every
 * path built later.
 */
package com.huawei.hms.mlsdk.model.download.impl;

import android.content.Context;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.strategy.ModelFileManagerStrategy;
import com.huawei.hms.mlsdk.model.download.strategy.ModelStrategyFactory;
import com.huawei.hms.mlsdk.model.download.util.ModelFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ModelFileManager {
    /**
     * Source of the per-model strategy; every public path-building method asks it again for the
     * model passed in.
     */
    private ModelStrategyFactory strategyFactory;

    /**
     * Stays empty if the context is gone or resolution fails, so every built path then starts with
     * the separator, e.g. "/com.huawei.hms.ml.model.download.<folder>".
     */
    private String modelRootPath = "";

    public ModelFileManager(WeakReference<Context> context, ModelStrategyFactory strategyFactory) {
        this.strategyFactory = strategyFactory;
        // The context is weakly held; if it has already been collected, no root is resolved.
        Context appContext = context.get();
        if (appContext != null) {
            try {
                modelRootPath = appContext.getNoBackupFilesDir().getCanonicalPath();
            } catch (IOException e) {
                SmartLog.e("MLSDK_MODEL_FileFolderUtils", "getModelRootPath failed");
            }
        }
    }

    /**
     * Returns the hash of the stored model, null when the folder cannot be created, the copy fails
     * or a required delete fails, and "" when the unzipped folder's canonical path cannot be read.
     */
    public String saveModelFile(MLRemoteModel remoteModel, File orgFile) throws MLException {
        ModelFileManagerStrategy strategy = strategyFactory.getStrategy(remoteModel);
        String modelFolder = strategy.getModelFolderPath(remoteModel);
        String folderPath = modelRootPath + File.separator + "com.huawei.hms.ml.model.download." + modelFolder;
        File folderFile = new File(folderPath);

        // The model file name is the last segment of the downloaded file's path
        String modelName = "";
        try {
            String path = orgFile.getCanonicalPath();
            // Takes the text after the last "/", e.g. "/cache/tmp/model.zip" gives "model.zip"; if
            // the canonical path fails the name stays "".
            String[] paths = path.split("\\/");
            modelName = paths[paths.length - 1];
        } catch (IOException e) {
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "processName failed: " + e.getMessage());
        }
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "saveModelFile modelFileName: " + modelName);
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "saveModelFile modelPath: " + folderPath);

        // 删除需要存放模型文件路径下的所有内容(包括整个目录)
        ModelFileManagerStrategy currentStrategy = strategyFactory.getStrategy(remoteModel);
        modelFolder = currentStrategy.getModelFolderPath(remoteModel);
        // When the strategy gives an inner path for this file name, only that subpath is removed
        // rather than the whole model folder.
        String modelPath = modelRootPath + File.separator + "com.huawei.hms.ml.model.download." + modelFolder;
        String filePath = currentStrategy.getModelFilePath(remoteModel, modelName);
        if (filePath != null && !filePath.isEmpty()) {
            modelPath = modelPath + File.separator + filePath;
        }
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "deleteModelFile from path: " + modelPath);

        deleteFile(modelPath);

        // Runs after the delete, which may have removed the folder itself.
        if (!(folderFile.exists() || folderFile.mkdirs())) {
            return null;
        }
        File destFile = new File(folderPath + File.separator + modelName);
        // An existing destination is removed first; if that delete fails the copy is skipped and
        // only logged.
        if (!destFile.exists() || destFile.delete()) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(orgFile);
                out = new FileOutputStream(destFile);

                // Copies in 1 KB chunks until read reports -1 at end of stream.
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.flush();
            } catch (IOException e) {
                SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile failed: " + e.getMessage());
                return null;
            } finally {
                // Each stream is closed separately so a failure closing one does not leave the
                // other open; close errors are only logged.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e.getMessage());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e.getMessage());
                    }
                }
            }
        } else {
            SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile delete failed");
        }
        // The download is removed only after the copy; if this fails, null is returned even though
        // the copy is in place.
        if (!orgFile.delete()) {
            SmartLog.w("MLSDK_MODEL_ModelFileManager", "saveModelFile delete failed");
            return null;
        }

        // The archive is extracted into the model folder and then deleted, so the folder keeps
        // only the extracted content.
        if (strategy.isNeedUnCompress()) {
            ModelFileUtils.unzipFile(destFile, folderFile);
            if (!destFile.delete()) {
                SmartLog.w("MLSDK_MODEL_ModelFileManager", "saveModelFile delete destFile file failed");
                return null;
            }
        }

        String hashCode = "";
        if (strategy.isNeedUnCompress()) {
            String rootPathString = "";
            try {
                rootPathString = folderFile.getCanonicalPath();
            } catch (IOException e) {
                SmartLog.e("MLSDK_MODEL_ModelFileManager", "saveModelFile faild");
                return "";
            }
            // Hashes just the strategy's inner path when one is given, otherwise the whole
            // extracted folder.
            String modelFilePath = strategy.getModelFilePath(remoteModel, modelName);
            if (modelFilePath != null && !modelFilePath.isEmpty()) {
                rootPathString = rootPathString + File.separator + modelFilePath;
            }
            File folder = new File(rootPathString);
            hashCode = ModelFileUtils.getFolderSha256(folder);
            SmartLog.d("MLSDK_MODEL_ModelFileManager", "FolderSha256: " + hashCode);
        } else {
            // Without unzipping, the hash covers the single copied file.
            hashCode = ModelFileUtils.getFileSha256(destFile);
            SmartLog.d("MLSDK_MODEL_ModelFileManager", "FolderSha256: " + hashCode);
        }
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "saveModelFile hashCode: " + hashCode);
        return hashCode;
    }

    /**
     * Uses the same layout as saveModelFile, but the inner path comes from the config map; with
     * root R and folder F and no inner path the result is "R/com.huawei.hms.ml.model.download.F".
     */
    public String getModelPath(MLRemoteModel remoteModel, Map<String, String> config) {
        ModelFileManagerStrategy strategy = strategyFactory.getStrategy(remoteModel);

        String modelFolder = strategy.getModelFolderPath(remoteModel);

        String filePath = strategy.getModelFilePath(remoteModel, config);

        String folderPath = modelRootPath + File.separator + "com.huawei.hms.ml.model.download." + modelFolder;
        if (filePath != null && !filePath.isEmpty()) {
            return folderPath + File.separator + filePath;
        }
        return folderPath;
    }

    /**
     * A failed delete is only logged, so callers get no signal.
     */
    public void deleteTempFile(File tempFile) {
        if (!tempFile.delete()) {
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "handleIntegrityCheckFail delete temp file failed");
        }
    }

    /**
     * Returns the recursive delete's result for the folder, or for the inner path when the
     * strategy gives one for this config.
     */
    public boolean deleteModelFile(MLRemoteModel model, Map<String, String> config) {
        ModelFileManagerStrategy strategy = strategyFactory.getStrategy(model);
        String modelFolder = strategy.getModelFolderPath(model);
        String folderPath = modelRootPath + File.separator + "com.huawei.hms.ml.model.download." + modelFolder;
        String filePath = strategy.getModelFilePath(model, config);
        if (filePath != null && !filePath.isEmpty()) {
            folderPath = folderPath + File.separator + filePath;
        }
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "deleteModelFile from path : " + folderPath);
        return ModelFileUtils.deleteRecursively(new File(folderPath));
    }

    public boolean checkIntegrity(File file, String originHash) {
        // A missing expected hash counts as a failed check and no hashing is done.
        if (originHash == null || originHash.isEmpty()) {
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "integrityCheck originHash invalid");
            return false;
        }

        String sha256 = ModelFileUtils.getFileSha256(file);
        // An empty or null computed hash also fails the check instead of matching an empty
        // expectation.
        if (sha256 == null || sha256.isEmpty()) {
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "integrityCheck sha256 invalid");
            return false;
        }

        SmartLog.d("MLSDK_MODEL_ModelFileManager", "integrityCheck: " + originHash + " / " + sha256);
        // Plain case-sensitive string comparison, so both hashes must use the same text form.
        return sha256.equals(originHash);
    }

    private boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return ModelFileUtils.deleteRecursively(file);
    }

    /**
     * Directories are hashed as a folder and anything else as a single file, matching the two
     * cases in saveModelFile.
     */
    public String computeHash(File file) {
        String hashCode = "";
        if (file.isDirectory()) {
            hashCode = ModelFileUtils.getFolderSha256(file);
        } else {
            hashCode = ModelFileUtils.getFileSha256(file);
        }
        return hashCode;
    }
}
