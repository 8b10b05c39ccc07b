/*
 * Coordinates downloading, locating, checking, deleting and listing remote models stored on the
 * device. The cloud client, the file manager, the config store and the download conditions checker
 * all share one strategy factory and a weak reference to the context. Every public method works
 * under one read-write lock: download and delete take the write lock, and the lookup methods take
 * the read lock. A download goes through these steps in order: query the cloud, decide whether a
 * download is needed, fetch a temp file, verify its hash, save it, then record the new config.
 */
package com.huawei.hms.mlsdk.model.download.impl;

import android.content.Context;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.strategy.ModelStrategyFactory;
import com.huawei.hms.mlsdk.model.download.util.DownloadProgressReporter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ModelManagerDelegate {
    private static final String TAG = "MLSDK_MODEL_ModelManagerDelegate";

    private DownloadConditions downloadConditions;

    private ModelFileManager modelFileManager;

    private ModelConfigStore modelConfig;

    private CloudModelClient cloudClient;

    /**
     * Reentrant, so download can call isModelDownloaded, which takes the read lock while the write
     * lock is held, and isModelDownloaded can call getRecentModelFile, which takes the read lock a
     * second time.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public ModelManagerDelegate(Context context) {
        // A weak reference keeps the helpers from holding the context alive, so each helper has to
        // cope with the context being cleared.
        WeakReference<Context> wContext = new WeakReference<>(context);
        ModelStrategyFactory factory = new ModelStrategyFactory();
        downloadConditions = new DownloadConditions(wContext);
        modelFileManager = new ModelFileManager(wContext, factory);
        modelConfig = new ModelConfigStore(wContext, factory);
        cloudClient = new CloudModelClient(wContext, factory);
    }

    /**
     * Returns Void (always null) and reports every failure as an MLException whose code says what
     * went wrong: 8 if already downloading, 3 if conditions are unmet, 18 if the hash does not
     * match, and 2 for other download, save or config failures.
     */
    public Void download(MLRemoteModel model, MLModelDownloadStrategy strategy, MLModelDownloadListener listener)
        throws MLException {
        SmartLog.i(TAG, "start download: " + model.getModelName());
        DownloadProgressReporter reporter = null;
        // The busy check and the conditions check run before the write lock is taken, so a
        // rejected call never waits for the lock.
        if (cloudClient.isDownloading(model)) {
            SmartLog.w(TAG, "The Model: " + model.getModelName() + " already in the download progress");
            throw new MLException("The model is already in the download process", 8);
        }
        if (!downloadConditions.checkConditions(strategy)) {
            SmartLog.e(TAG, "The download conditions are not met");
            throw new MLException("The download conditions are not met", 3);
        }
        try {
            lock.writeLock().lock();
            ModelResponse modelResponse = cloudClient.queryModelInfo(model, strategy.getRegion());
            // A null response skips this failure handling and is passed on as it is to the steps
            // below.
            if (modelResponse != null && !modelResponse.isSuccessful()) {
                SmartLog.e(TAG, "Failed to query model information from the cloud");
                cloudClient.handleQueryFailure(model, modelResponse);
            }
            String haField = cloudClient.getHaField(model, modelResponse);
            if (haField == null || haField.isEmpty()) {
                SmartLog.w(TAG, "download getHaField failed, use default value");
                // The haField only labels the progress reports, so a missing value falls back to
                // this fixed label instead of failing the download.
                haField = "ModelDownload";
            }

            // Returning here still runs the finally block, so the write lock is released, and no
            // progress report is sent.
            if (!needsDownload(model, modelResponse)) {
                SmartLog.i(TAG, "download model: " + model.getModelName() + " no need download");
                return null;
            }

            // The reporter is created only after the download is known to be needed, and every
            // later failure reports the same code it throws.
            reporter = new DownloadProgressReporter();
            DownloadListenerAdapter listenerAdapter = new DownloadListenerAdapter(listener);
            cloudClient.downloadModel(model, listenerAdapter, modelResponse);
            // The adapter holds the file that downloadModel delivers through it, and a null file
            // means the transfer produced nothing usable.
            File tempFile = listenerAdapter.getDownloadedFile();
            if (tempFile == null) {
                reporter.reportFailure(haField, String.valueOf(2));
                SmartLog.e(TAG, "Download model file failed");
                throw new MLException("Download model file failed", 2);
            }
            String originHash = modelConfig.getOriginHash(model, modelResponse);
            if (!modelFileManager.checkIntegrity(tempFile, originHash)) {
                // 完整性校验失败后删除临时文件
                modelFileManager.deleteTempFile(tempFile);
                reporter.reportFailure(haField, String.valueOf(18));
                SmartLog.e(TAG, "The model downloaded from the cloud side, integrity check failed");
                throw new MLException("The model downloaded from the cloud side, integrity check failed", 18);
            }
            // The returned hash is what gets written into the config, and an empty result counts
            // the same as a failed save.
            String hashCode = modelFileManager.saveModelFile(model, tempFile);
            if (hashCode == null || hashCode.isEmpty()) {
                reporter.reportFailure(haField, String.valueOf(2));
                SmartLog.e(TAG, "Failed to save the model file");
                throw new MLException("Failed to save the model file", 2);
            }
            // The file is already saved at this point, so a failed config update leaves a file on
            // disk that the config does not record.
            if (!modelConfig.updateModelConfig(model, hashCode, modelResponse)) {
                reporter.reportFailure(haField, String.valueOf(2));
                SmartLog.e(TAG, "Failed to update the model config");
                throw new MLException("Failed to update the model config", 2);
            }
            reporter.reportSuccess(haField);
            SmartLog.i(TAG, "finish download: " + model.getModelName());
        } finally {
            lock.writeLock().unlock();
        }
        return null;
    }

    /**
     * Reads the model's stored config and lets the file manager resolve the path from it, throwing
     * code 7 when the config is missing or empty, or when the resolved path is empty.
     */
    public File getRecentModelFile(MLRemoteModel model) throws MLException {
        try {
            SmartLog.i(TAG, "start getRecentModelFile: " + model.getModelName());
            lock.readLock().lock();

            Map<String, String> config = modelConfig.getModelConfig(model);
            if (config == null || config.isEmpty()) {
                SmartLog.e(TAG, "The model: " + model.getModelName() + " not download already");

                throw new MLException("The model not download already", 7);
            }
            String modelPath = modelFileManager.getModelPath(model, config);
            if (modelPath.isEmpty()) {
                SmartLog.e(TAG, "The model: " + model.getModelName() + " not download already");
                throw new MLException("The model not download already", 7);
            }
            SmartLog.i(TAG, "finish getRecentModelFile: " + model.getModelName());
            return new File(modelPath);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns false when there is no config or the local file hashes to nothing. If a config
     * exists but yields an empty path, the code-7 exception from getRecentModelFile is thrown
     * instead of a false result.
     */
    public Boolean isModelDownloaded(MLRemoteModel model) throws MLException {
        try {
            SmartLog.i(TAG, "start isModelDownloaded: " + model.getModelName());
            lock.readLock().lock();
            Map<String, String> config = modelConfig.getModelConfig(model);
            if (config == null || config.isEmpty()) {
                SmartLog.e(TAG, "The model: " + model.getModelName() + " not download already");
                return false;
            }
            File localFile = getRecentModelFile(model);
            String localHashCode = modelFileManager.computeHash(localFile);
            if (localHashCode == null || localHashCode.isEmpty()) {
                SmartLog.e(TAG, "The model: " + model.getModelName() + " not download already");
                return false;
            }
            // The freshly computed hash is added under "currentHash" so that isModelOutdated can
            // compare the file on disk against the config.
            config.put("currentHash", localHashCode);
            SmartLog.i(TAG, "finish isModelDownloaded: " + model.getModelName());
            return !modelConfig.isModelOutdated(model, config);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Deletes the file before the config. If the config deletion then fails, code 2 is thrown
     * after the file is already gone.
     */
    public Void deleteModel(MLRemoteModel remoteModel) throws MLException {
        try {
            SmartLog.i(TAG, "start deleteModel: " + remoteModel.getModelName());
            lock.writeLock().lock();
            Map<String, String> config = modelConfig.getModelConfig(remoteModel);
            if (config == null || config.isEmpty()) {
                SmartLog.i(TAG, "The model: " + remoteModel.getModelName() + " not download already");
                throw new MLException("The model not download already", 7);
            }
            if (!modelFileManager.deleteModelFile(remoteModel, config)) {
                SmartLog.e(TAG, "Delete model file failed");
                throw new MLException("Delete model file failed", 2);
            }
            if (!modelConfig.deleteModelConfig(remoteModel)) {
                SmartLog.e(TAG, "Delete config failed");
                throw new MLException("Delete model file failed", 2);
            }
            SmartLog.i(TAG, "finish deleteModel: " + remoteModel.getModelName());
        } finally {
            lock.writeLock().unlock();
        }
        return null;
    }

    /**
     * Builds a throwaway instance of the requested type to look up its configs, then loads a
     * manager class from the same package and lets it turn those configs into model objects.
     */
    public <T extends MLRemoteModel> Set<T> getModels(Class<T> model) throws MLException {
        try {
            SmartLog.i(TAG, "start getModels: " + model.getName());
            lock.readLock().lock();
            String className = model.getName();

            MLRemoteModel instance = null;
            try {
                Class ctl = Class.forName(className);
                // The model type must declare a constructor taking one String. It is given an
                // empty name because the instance serves only as a key for getModelConfigs.
                Constructor constructor = ctl.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);
                instance = (MLRemoteModel) constructor.newInstance("");
                constructor.setAccessible(false);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException
                | InvocationTargetException e) {
                SmartLog.e(TAG, "getModels failed: " + e.getMessage());
                throw new MLException("getModels failed: " + e.getMessage(), 7);
            }

            Map<String, String> config = modelConfig.getModelConfigs(instance);

            if (config == null) {
                throw new MLException("The specificed model type not found", 7);
            }

            // A class in the default package has no dot, so lastIndexOf gives -1 and the call
            // fails with code 5.
            int packageEndPos = className.lastIndexOf(".");
            if (packageEndPos == -1) {
                SmartLog.e(TAG, "Invalid className: " + className);
                throw new MLException("GetModels invalid className", 5);
            }
            // Keeps the package and its trailing dot, so a class named com.example.MyModel becomes
            // com.example.ModelManager.
            className = className.substring(0, packageEndPos + 1);
            className += "ModelManager";
            RemoteModelManagerInterface modelManager = null;
            try {
                Class ctl = Class.forName(className);
                // Class.newInstance needs an accessible no-argument constructor, and the loaded
                // class must implement RemoteModelManagerInterface, or the cast fails.
                modelManager = (RemoteModelManagerInterface) ctl.newInstance();
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                SmartLog.e(TAG, "getModels failed: " + e.getMessage());
                throw new MLException("getModels failed: " + e.getMessage(), 7);
            }

            SmartLog.i(TAG, "finish getModels: " + model.getName());
            return modelManager.getDownloadedModels(config);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Called from download while it holds the write lock. Returns false only when the model counts
     * as downloaded, its config is present and the cloud response shows no newer version.
     */
    private boolean needsDownload(MLRemoteModel model, ModelResponse modelResponse) throws MLException {
        if (!isModelDownloaded(model)) {
            SmartLog.w(TAG, "the model: " + model.getModelName() + " not download already");
            return true;
        }
        // The config is read again here because isModelDownloaded does not return the map it
        // looked at.
        Map<String, String> config = modelConfig.getModelConfig(model);
        if (config == null || config.isEmpty()) {
            SmartLog.w(TAG, "The model: " + model.getModelName() + " not download already");
            return true;
        }
        if (modelConfig.hasNewVersion(model, modelResponse, config)) {
            SmartLog.w(TAG, "The model: " + model.getModelName() + " not download already");
            return true;
        }
        return false;
    }
}
