/*
 * Runs audio jobs through native methods from the myrecord library: merging several WAV files into
 * one MP3, cutting a span from an MP3, and converting a WAV to MP3. It also offers a recursive
 * delete. Each job method returns at once and works on a new thread. That thread ensures the
 * output's parent directory exists, calls the native method, treats a null or empty returned
 * string as failure, and reports through the listener. Callbacks are posted to a main-looper
 * Handler, so listeners run on the main thread, and a null listener is skipped.
 */
package io.fenbetor.recordlib.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.fenbetor.recordlib.listener.AudioProcessListener;

import java.io.File;

/**
 * 音频处理器
 * 负责音频合并、裁剪等处理操作
 */
public class AudioProcessor {

    private static final String TAG = "AudioProcessor";

    private Context context;
    /**
     * Bound to the main looper, and every listener callback is posted through it.
     */
    private Handler mainHandler;

    // 加载原生库
    static {
        // A failure to load onnxruntime is swallowed. A failure to load myrecord, which is always
        // attempted afterwards, propagates out of class initialization, and the class then cannot
        // be used.
        try {
            System.loadLibrary("onnxruntime");
        } catch (UnsatisfiedLinkError e) {
            // 可选依赖
        }
        System.loadLibrary("myrecord");
    }

    public AudioProcessor(Context context) {
        // Stores the application context instead of the passed one. A null context throws here,
        // before any handler is made.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 合并音频文件
     *
     * @param inputPaths 输入文件路径列表
     * @param outputPath 输出文件路径
     * @param listener   处理回调
     */
    public void mergeAudioFiles(String[] inputPaths, String outputPath, AudioProcessListener listener) {
        // Each call starts its own thread, so concurrent calls run in parallel rather than being
        // queued.
        new Thread(() -> {
            try {
                // 检查输入文件是否存在
                for (int i = 0; i < inputPaths.length; i++) {
                    // Fails fast on the first input that is missing or zero-length, before
                    // anything is written. For example, with three inputs where index 1 is empty,
                    // the error names input 1 and input 2 is never checked. An empty array skips
                    // the loop and reaches the native call, and a null array throws an exception
                    // that the catch reports.
                    File f = new File(inputPaths[i]);
                    Log.d(TAG, "Input file " + i + ": " + inputPaths[i]);
                    Log.d(TAG, "  exists: " + f.exists() + ", size: " + f.length());
                    if (!f.exists() || f.length() == 0) {
                        notifyError(listener, -1, "Input file " + i + " not found or empty: " + inputPaths[i]);
                        return;
                    }
                }

                // 确保输出目录存在
                File outFile = new File(outputPath);
                File outDir = outFile.getParentFile();
                // A path with no parent skips directory creation. If mkdirs returns false, the job
                // stops with an error.
                if (outDir != null && !outDir.exists()) {
                    boolean created = outDir.mkdirs();
                    if (!created) {
                        notifyError(listener, -1, "Failed to create output directory");
                        return;
                    }
                }

                Log.d(TAG, "Output path: " + outputPath);

                // 调用原生库合并
                String result = mergeWavToMp3(inputPaths, outputPath);
                Log.d(TAG, "Native merge result: " + result);

                // 检查输出文件
                Log.d(TAG, "Output file exists: " + outFile.exists() + ", size: " + outFile.length());

                // The returned string is the only success signal. Null or empty counts as failure
                // even if an output file exists, which is why the file's size goes into the
                // message. On success the string is passed to the listener unchanged.
                if (result == null || result.isEmpty()) {
                    String errorMsg = "Merge failed: native method returned empty";
                    Log.e(TAG, errorMsg);
                    notifyError(listener, -1, errorMsg + ". Output file size: " + outFile.length());
                    return;
                }

                Log.d(TAG, "Merge success, duration: " + result);
                notifySuccess(listener, outputPath, result);

            } catch (Exception e) {
                Log.e(TAG, "Merge audio failed", e);
                notifyError(listener, -1, "Merge failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 从 MP3 文件裁剪一段音频
     *
     * @param inputPath  输入 MP3 文件路径
     * @param outputPath 输出 MP3 文件路径
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param listener   处理回调
     */
    public void cutAudio(String inputPath, String outputPath, int startTime, int endTime, AudioProcessListener listener) {
        // Unlike merging, this method does not check the input file first, so a missing input is
        // left to the native call to handle.
        new Thread(() -> {
            try {
                // 确保输出目录存在
                File outDir = new File(outputPath).getParentFile();
                if (outDir != null && !outDir.exists()) {
                    if (!outDir.mkdirs()) {
                        notifyError(listener, -1, "Failed to create output directory");
                        return;
                    }
                }

                // 调用原生库裁剪
                String result = cutMp3(inputPath, startTime, endTime, outputPath);

                if (result == null || result.isEmpty()) {
                    notifyError(listener, -1, "Cut failed: native method returned empty");
                    return;
                }

                Log.d(TAG, "Cut success, result: " + result);
                notifySuccess(listener, outputPath, result);

            } catch (Exception e) {
                Log.e(TAG, "Cut audio failed", e);
                notifyError(listener, -1, "Cut failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 将 WAV 文件转换为 MP3
     *
     * @param wavPath  输入 WAV 文件路径
     * @param mp3Path  输出 MP3 文件路径
     * @param listener 处理回调
     */
    public void wavToMp3(String wavPath, String mp3Path, AudioProcessListener listener) {
        new Thread(() -> {
            try {
                // 确保输出目录存在
                File outDir = new File(mp3Path).getParentFile();
                if (outDir != null && !outDir.exists()) {
                    if (!outDir.mkdirs()) {
                        notifyError(listener, -1, "Failed to create output directory");
                        return;
                    }
                }

                // Same flow as cutting: ensure the directory, call native code, and treat an empty
                // result as failure.
                String result = wavToMp3Native(wavPath, mp3Path);

                if (result == null || result.isEmpty()) {
                    notifyError(listener, -1, "Convert failed: native method returned empty");
                    return;
                }

                Log.d(TAG, "Convert success, result: " + result);
                notifySuccess(listener, mp3Path, result);

            } catch (Exception e) {
                Log.e(TAG, "WAV to MP3 conversion failed", e);
                notifyError(listener, -1, "Convert failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 删除目录
     *
     * @param dirPath 目录路径
     * @return 是否删除成功
     */
    public boolean deleteDirectory(String dirPath) {
        File dir = new File(dirPath);
        // A path that does not exist counts as success. A path to a plain file is deleted too,
        // because the recursive step also handles files.
        if (!dir.exists()) {
            return true;
        }
        return deleteDirRecursive(dir);
    }

    /**
     * Deletes children depth-first before the node itself. Each child's result is ignored, so the
     * return value reports only whether this node was removed, and that fails if any child
     * remained.
     */
    private boolean deleteDirRecursive(File file) {
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            // listFiles returns null on an I/O error. In that case the children are skipped and
            // the delete below is tried directly.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirRecursive(child);
                }
            }
        }
        return file.delete();
    }

    // ==================== 内部方法 ====================

    private void notifySuccess(AudioProcessListener listener, String outputPath, String result) {
        // With no listener, the outcome is dropped, but the work has still run.
        if (listener != null) {
            // Posting moves the callback from the worker thread to the main thread.
            mainHandler.post(() -> listener.onProcessSuccess(outputPath, result));
        }
    }

    private void notifyError(AudioProcessListener listener, int errorCode, String errorMsg) {
        if (listener != null) {
            mainHandler.post(() -> listener.onProcessError(errorCode, errorMsg));
        }
    }

    // ==================== 原生方法 ====================

    /**
     * 合并 WAV 文件为 MP3
     *
     * @param inputPath  输入 WAV 文件路径数组
     * @param outputPath 输出 MP3 文件路径
     * @return 处理结果信息
     */
    private native String mergeWavToMp3(String[] inputPath, String outputPath);

    /**
     * 裁剪 MP3 文件
     *
     * @param inputMp3  输入 MP3 文件路径
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param cutMp3    输出 MP3 文件路径
     * @return 处理结果信息
     */
    private native String cutMp3(String inputMp3, int startTime, int endTime, String cutMp3);

    /**
     * 将 WAV 文件转换为 MP3
     *
     * @param wavPath  输入 WAV 文件路径
     * @param mp3Path  输出 MP3 文件路径
     * @return 处理结果信息
     */
    private native String wavToMp3Native(String wavPath, String mp3Path);
}
