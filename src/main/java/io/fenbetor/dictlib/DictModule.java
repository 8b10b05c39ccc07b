/*
 * Wraps one shared JniDict behind a lazily created singleton and serializes every access to it on
 * dictLock. loadDict parses the two file paths from JSON on a new thread, builds the dictionary,
 * installs it and reports a JSON result or error through the Callback. The query methods and
 * getDictSize return placeholder values until a load has finished, and again after destroy.
 * destroy releases the current dictionary, and a later loadDict installs a new one.
 */
package io.fenbetor.dictlib;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 词典模块单例类
 */
public class DictModule {

    private static final String TAG = "DictModule";

    // 单例实例
    private static volatile DictModule instance;

    // JniDict实例
    private JniDict jniDict;

    // 同步锁
    private final Object dictLock = new Object();

    // 加载 native 库
    static {
        // Runs once when the class is first initialized, before any instance exists; if the
        // library cannot be loaded, the class fails to initialize.
        System.loadLibrary("dictlib");
    }

    // 回调接口
    public interface Callback {
        /**
         * Called on the worker thread started by loadDict, not on the caller's thread.
         */
        void onResult(String jsonResult);
    }

    // 私有构造函数
    private DictModule() {
    }

    /**
     * 获取单例实例
     */
    public static DictModule getInstance() {
        // Double-checked locking; the volatile field makes sure another thread never sees a partly
        // constructed instance.
        if (instance == null) {
            synchronized (DictModule.class) {
                if (instance == null) {
                    instance = new DictModule();
                }
            }
        }
        return instance;
    }

    /**
     * 加载词典（异步方法，在子线程执行）
     *
     * @param context   Context
     * @param paramsJson 参数JSON字符串，格式：{"dictFilePath":"/path/dict.bin","cacheFilePath":"/path/cache.bin"}
     * @param callback  回调函数，返回JSON格式的结果
     */
    public void loadDict(Context context, String paramsJson, Callback callback) {
        // 在子线程执行
        new Thread(() -> {
            try {
                // 解析参数
                JSONObject params = new JSONObject(paramsJson);
                // getString throws JSONException when a key is missing, so a request lacking
                // either path is reported as a parse failure with code -1.
                String dictFilePath = params.getString("dictFilePath");
                String cacheFilePath = params.getString("cacheFilePath");

                // 创建JniDict实例
                JniDict dict = new JniDict(context, dictFilePath, cacheFilePath);

                // 获取日志和词典大小
                String log;
                int dictSize;
                // The dictionary is built outside the lock, so queries on the old dictionary are
                // not blocked while loading; swapping and reading log and size in one block keeps
                // them tied to the dictionary just installed.
                synchronized (dictLock) {
                    jniDict = dict;
                    log = dict.getLoadLog();
                    dictSize = dict.getDictSize();
                }

                // 构造返回结果
                JSONObject result = new JSONObject();
                // Success uses code 0, and sendError uses -1, so callers can branch on code alone.
                result.put("code", 0);
                result.put("message", "词典加载成功");
                result.put("dictFilePath", dictFilePath);
                result.put("cacheFilePath", cacheFilePath);
                result.put("dictSize", dictSize);
                result.put("log", log);

                // 返回结果
                callback.onResult(result.toString());

            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error", e);
                sendError(callback, "参数解析失败: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Load dict error", e);
                sendError(callback, "加载词典失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 获取单个单词的索引（同步方法）
     *
     * @param word 要查询的单词
     * @return 索引字符串，词典未加载时返回"_"
     */
    public String getWordIndex(String word) {
        // 加锁保护native调用
        synchronized (dictLock) {
            // Not loaded yields "_", whereas the batch and prefix methods yield "" in the same
            // case.
            if (jniDict == null) {
                Log.e(TAG, "词典未加载");
                return "_";
            }
            return jniDict.getWordIndex(word);
        }
    }

    /**
     * 批量获取索引（同步方法）
     *
     * @param texts 多个单词
     * @return 结果字符串，词典未加载时返回空字符串
     */
    public String getWordIndexBatch(String texts) {
        // 加锁保护native调用
        synchronized (dictLock) {
            if (jniDict == null) {
                Log.e(TAG, "词典未加载");
                return "";
            }
            return jniDict.getWordIndexBatch(texts);
        }
    }

    /**
     * 前缀搜索
     *
     * @param prefix 前缀字符串
     * @param limit  最多返回数量
     * @return 结果字符串，词典未加载时返回空字符串
     */
    public String prefixSearch(String prefix, int limit) {
        // 加锁保护native调用
        synchronized (dictLock) {
            if (jniDict == null) {
                Log.e(TAG, "词典未加载");
                return "";
            }
            return jniDict.prefixSearch(prefix, limit);
        }
    }

    /**
     * 获取词典大小
     *
     * @return 词典中单词数量
     */
    public int getDictSize() {
        // 加锁保护native调用
        synchronized (dictLock) {
            // Returning 0 makes an unloaded dictionary look the same as an empty one.
            if (jniDict == null) {
                return 0;
            }
            return jniDict.getDictSize();
        }
    }

    /**
     * 销毁词典实例，释放资源
     */
    public void destroy() {
        synchronized (dictLock) {
            // Clearing the field sends later queries to the not-loaded branch instead of the
            // destroyed object.
            if (jniDict != null) {
                jniDict.destroy();
                jniDict = null;
            }
        }
    }

    /**
     * 发送错误信息到回调
     */
    private void sendError(Callback callback, String errorMessage) {
        // JSONException can only come from put here; if it happens, the callback is never invoked
        // and the caller gets no result.
        try {
            JSONObject error = new JSONObject();
            error.put("code", -1);
            error.put("message", errorMessage);
            callback.onResult(error.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating error response", e);
        }
    }
}
