/*
 * Records audio through DudioRecord as a process-wide singleton, writing to a file and, when PCM
 * output is enabled, running a worker thread that feeds each PCM chunk to VAD, a Base64 PCM
 * callback and an Opus encoder while an optional pluggable ASR engine runs alongside. Callers must
 * call init(context) once, then getInstance(), set listeners and the engine, call
 * startRecord(config), and later stopRecord(), which returns the file path. The caller's thread
 * and the PCM thread share isRecording, the listener fields, jniVad and opusEncoderHandle. Start
 * and stop notifications are posted to the main looper, and file editing is handed to
 * AudioProcessor.
 */
package io.fenbetor.recordlib;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.book.studio.opus.OpusBridge;

import dndroid.media.DudioRecord;

import io.fenbetor.recordlib.asr.IAsrEngine;
import io.fenbetor.recordlib.audio.AudioProcessor;
import io.fenbetor.recordlib.config.RecordConfig;
import io.fenbetor.recordlib.exception.RecordException;
import io.fenbetor.recordlib.listener.AsrListener;
import io.fenbetor.recordlib.listener.AudioProcessListener;
import io.fenbetor.recordlib.listener.OpusDataListener;
import io.fenbetor.recordlib.listener.PcmDataListener;
import io.fenbetor.recordlib.listener.RecordStateListener;
import io.fenbetor.recordlib.listener.VadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * RecordLib - 录音+ASR 统一库 (单例模式)
 * 
 * 支持：
 * - PCM 数据采集与输出
 * - Opus 编码输出
 * - VAD (语音活动检测)
 * - ASR 语音识别 (可插拔引擎)
 * - MP3 文件保存
 */
public class RecordLib {
    
    private static final String TAG = "RecordLib";
    
    /**
     * Volatile so the double-checked locking in init publishes a fully constructed instance to
     * other threads.
     */
    private static volatile RecordLib instance;
    
    private Context appContext;
    /**
     * Bound to the main looper, so state callbacks run on the UI thread whichever thread starts or
     * stops recording.
     */
    private final Handler mainHandler;
    
    // 当前状态
    private volatile boolean isRecording = false;
    /**
     * Kept after stopRecord so stopRecord and cancelRecord can tell whether ASR was enabled for
     * the last session.
     */
    private RecordConfig currentConfig;
    /**
     * Kept after stopping so copyRecordFile still works, while getCurrentRecordFile exposes it
     * only during recording.
     */
    private String recordFilePath;
    private String audioDir;
    
    // VAD 相关
    private JniVad jniVad;
    
    // ASR 引擎 (接口，可插拔)
    private IAsrEngine asrEngine;
    
    // Opus 编码相关
    private long opusEncoderHandle = 0;
    
    // 监听器
    private RecordStateListener stateListener;
    /**
     * These listeners are read by the PCM thread on every chunk without a lock, so replacing one
     * mid-recording takes effect from the next chunk.
     */
    private PcmDataListener pcmDataListener;
    private OpusDataListener opusDataListener;
    private VadListener vadListener;
    private AsrListener asrListener;
    private AudioProcessor audioProcessor;
    
    // PCM 读取线程
    private Thread pcmThread;
    
    /**
     * Keeps the application context so the singleton does not hold the caller's Activity, and
     * creates the audio directory up front.
     */
    private RecordLib(Context context) {
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        audioProcessor = new AudioProcessor(context);
        initDirectories();
    }
    
    /**
     * 初始化 RecordLib (须在 getInstance 之前调用)
     */
    public static void init(Context context) {
        // Double-checked locking: only the first call builds the instance, and later calls with
        // another context are ignored.
        if (instance == null) {
            synchronized (RecordLib.class) {
                if (instance == null) {
                    instance = new RecordLib(context);
                }
            }
        }
    }
    
    /**
     * 获取单例实例
     */
    public static RecordLib getInstance() {
        // Throws rather than creating lazily, because construction needs a Context.
        if (instance == null) {
            throw new IllegalStateException("RecordLib not initialized. Call RecordLib.init(context) first.");
        }
        return instance;
    }
    
    /**
     * 初始化目录
     */
    private void initDirectories() {
        // The default directory is "recordaudio" inside the app's external Music directory,
        // created when missing.
        audioDir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/recordaudio";
        File dir = new File(audioDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Log.d(TAG, "Audio directory: " + audioDir);
    }
    
    // ==================== 监听器设置 ====================
    
    /**
     * 设置 ASR 引擎 (可插拔)
     */
    public void setAsrEngine(IAsrEngine engine) {
        // Each engine is initialised when set and given any ASR listener set earlier, so
        // setAsrEngine and setAsrListener may be called in either order.
        this.asrEngine = engine;
        if (engine != null) {
            engine.init(appContext);
            if (asrListener != null) {
                engine.setAsrListener(asrListener);
            }
            Log.d(TAG, "ASR engine set: " + engine.getEngineName());
        }
    }
    
    /**
     * 设置录音状态监听器
     */
    public void setRecordStateListener(RecordStateListener listener) {
        this.stateListener = listener;
    }
    
    /**
     * 设置 PCM 数据监听器
     */
    public void setPcmDataListener(PcmDataListener listener) {
        this.pcmDataListener = listener;
    }
    
    /**
     * 设置 Opus 数据监听器
     */
    public void setOpusDataListener(OpusDataListener listener) {
        this.opusDataListener = listener;
    }
    
    /**
     * 设置 VAD 监听器
     */
    public void setVadListener(VadListener listener) {
        this.vadListener = listener;
    }
    
    /**
     * 设置 ASR 监听器
     */
    public void setAsrListener(AsrListener listener) {
        // Also forwarded to the current engine, if any.
        this.asrListener = listener;
        if (asrEngine != null) {
            asrEngine.setAsrListener(listener);
        }
    }
    
    // ==================== 录音控制 ====================
    
    /**
     * 开始录音
     */
    public void startRecord(RecordConfig config) throws RecordException {
        // All checks run before any field changes: 1002 already recording, 1009 null config, 1008
        // ASR with no engine, 1007 engine unavailable.
        if (isRecording) {
            throw new RecordException(1002, "Already recording");
        }
        
        if (config == null) {
            throw new RecordException(1009, "Config is null");
        }
        
        // 检查 ASR 是否可用
        if (config.isEnableAsr()) {
            if (asrEngine == null) {
                throw new RecordException(1008, "ASR enabled but engine is null");
            }
            if (!asrEngine.isAvailable()) {
                throw new RecordException(1007, "ASR engine not available");
            }
        }
        
        this.currentConfig = config;
        
        // 设置录音文件路径
        if (config.getOutputPath() != null) {
            // Without an output path every session writes to the same fixed audioDir/record.mp3.
            recordFilePath = config.getOutputPath();
        } else {
            recordFilePath = audioDir + "/record.mp3";
        }
        
        // 初始化录音设备
        try {
            // Any recorder setup failure becomes RecordException 1005 before VAD, threads or
            // encoder are touched.
            DudioRecord.readyall(recordFilePath);
        } catch (Exception e) {
            throw new RecordException(1005, "Failed to initialize audio recorder", e);
        }
        
        // 初始化 VAD
        if (config.isEnableVad()) {
            // Each VAD session gets a new JniVad and the old one is closed first; with VAD off the
            // old instance stays but is not fed, since the thread checks enableVad.
            if (jniVad != null) {
                jniVad.close();
            }
            jniVad = new JniVad();
        }
        
        // 开始录音
        DudioRecord.startall(config.isEnableAsr(), config.isEnablePcm());
        // Set only after startall returns, so a throwing startall leaves the library in the
        // not-recording state.
        isRecording = true;
        Log.d(TAG, "Recording started");
        
        // 初始化 Opus 编码器
        if (config.isEnablePcm() && opusDataListener != null && opusEncoderHandle == 0) {
            // The encoder is created only if PCM output is on and an Opus listener was set before
            // this call; a listener set later gets no Opus data this session. 16000 Hz mono
            // matches the 640-byte frame size used in the PCM thread.
            initOpusEncoder(16000, 1, 10);
        }
        
        // 通知开始
        notifyRecordStart();
        
        // 启动 PCM 处理线程
        if (config.isEnablePcm()) {
            // Started after the encoder exists so the thread sees a non-zero handle from its first
            // chunk.
            startPcmThread(config.isEnableVad());
        }
        
        // 启动 ASR
        if (config.isEnableAsr() && asrEngine != null) {
            asrEngine.startRecognition(config.getAsrLanguage(), config.getAsrScene());
        }
    }
    
    /**
     * 停止录音
     */
    public String stopRecord() {
        // Returns null and does nothing when not recording.
        if (!isRecording) {
            Log.w(TAG, "Not recording");
            return null;
        }
        
        // Cleared first so a second concurrent stopRecord returns early.
        isRecording = false;
        
        // 中断 PCM 线程
        Thread stoppingThread = pcmThread;
        // The thread was saved in stoppingThread before the field is cleared so it can still be
        // joined; the interrupt ends its loop at the next check.
        if (pcmThread != null) {
            pcmThread.interrupt();
            pcmThread = null;
        }
        
        // 停止 ASR
        if (currentConfig != null && currentConfig.isEnableAsr() && asrEngine != null) {
            asrEngine.stopRecognition();
        }
        
        // 停止录音
        DudioRecord.stopall();
        
        // 等待 PCM 线程结束
        if (stoppingThread != null) {
            // Waits for the thread to flush leftover PCM as a final Opus frame, which needs the
            // encoder; releasing the encoder before this join would cut off that frame.
            try {
                stoppingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // 释放 Opus 编码器
        releaseOpusEncoder();
        
        Log.d(TAG, "Recording stopped, file: " + recordFilePath);
        
        // 通知停止
        notifyRecordStop(recordFilePath);
        
        // The stop callback is posted asynchronously, so this return usually comes before the
        // listener runs.
        return recordFilePath;
    }
    
    /**
     * 取消 ASR 识别
     */
    public void cancelRecord() {
        // 取消 ASR
        if (currentConfig != null && currentConfig.isEnableAsr() && asrEngine != null) {
            // Only cancels recognition; the recorder and PCM thread keep running until stopRecord.
            asrEngine.cancelRecognition();
        }
    }
    
    /**
     * 是否正在录音
     */
    public boolean isRecording() {
        return isRecording;
    }
    
    /**
     * 获取当前录音文件路径
     */
    public String getCurrentRecordFile() {
        return isRecording ? recordFilePath : null;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Stops any active session first so the thread and encoder are freed, then releases the
        // engine and VAD; the instance and AudioProcessor remain usable.
        if (isRecording) {
            stopRecord();
        }
        
        if (asrEngine != null) {
            asrEngine.release();
            asrEngine = null;
        }
        
        if (jniVad != null) {
            jniVad.close();
            jniVad = null;
        }
        
        stateListener = null;
        pcmDataListener = null;
        opusDataListener = null;
        vadListener = null;
        asrListener = null;
        
        Log.d(TAG, "RecordLib released");
    }
    
    // ==================== PCM 处理 ====================
    
    private void startPcmThread(boolean enableVad) {
        // A previous thread is interrupted but not joined here.
        if (pcmThread != null) {
            pcmThread.interrupt();
            pcmThread = null;
        }
        
        pcmThread = new Thread(() -> {
            // Holds one encoded Opus packet; its first `encoded` bytes are copied out per frame.
            byte[] opusBuffer = new byte[1500];
            // 16000 samples/s × 0.02 s = 320 samples × 2 bytes = 640 bytes per frame.
            int opusFrameBytes = 640; // 20ms @ 16kHz PCM 16bit mono
            
            // Carries PCM bytes shorter than one frame over to the next chunk.
            ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream(opusFrameBytes * 2);
            StringBuilder opusDataBuilder = new StringBuilder();
            
            // A null chunk is skipped and polling continues at once until the thread is
            // interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                byte[] pcmData = DudioRecord.getPcmData();
                if (pcmData == null) {
                    continue;
                }
                
                // VAD 处理
                if (enableVad && jniVad != null && pcmData.length > 0) {
                    String vadResult = jniVad.feed(pcmData, pcmData.length);
                    
                    if (vadListener != null) {
                        vadListener.onVadResult(vadResult);
                    }
                }
                
                // PCM 数据输出
                if (pcmDataListener != null) {
                    // PCM is sent per chunk as NO_WRAP Base64 on this worker thread, not the main
                    // thread.
                    String base64Pcm = Base64.encodeToString(pcmData, Base64.NO_WRAP);
                    pcmDataListener.onPcmData(base64Pcm);
                }
                
                // Opus 编码处理
                if (opusDataListener != null && opusEncoderHandle != 0) {
                    try {
                        // Example: with 0 bytes buffered, a 1000-byte chunk yields one 640-byte
                        // frame and keeps 360; the next 1000-byte chunk makes 1360, giving two
                        // frames and keeping 80.
                        pcmBuffer.write(pcmData);
                        
                        byte[] allPcm = pcmBuffer.toByteArray();
                        int offset = 0;
                        
                        while (allPcm.length - offset >= opusFrameBytes) {
                            byte[] frame = Arrays.copyOfRange(allPcm, offset, offset + opusFrameBytes);
                            offset += opusFrameBytes;
                            
                            short[] shortFrame = OpusBridge.toShortArray(frame);
                            int encoded = OpusBridge.encode(opusEncoderHandle, shortFrame, 0, opusBuffer);
                            
                            if (encoded > 0) {
                                byte[] opusFrame = Arrays.copyOf(opusBuffer, encoded);
                                // Packets from one chunk are joined with commas into a single
                                // string.
                                if (opusDataBuilder.length() > 0) {
                                    opusDataBuilder.append(",");
                                }
                                opusDataBuilder.append(Base64.encodeToString(opusFrame, Base64.NO_WRAP));
                            }
                        }
                        
                        // The buffer is rebuilt to hold only the unconsumed tail, so frames never
                        // overlap or skip bytes.
                        pcmBuffer.reset();
                        if (allPcm.length - offset > 0) {
                            pcmBuffer.write(allPcm, offset, allPcm.length - offset);
                        }
                        
                        // At most one Opus callback per chunk, and none when no full frame was
                        // ready.
                        if (opusDataBuilder.length() > 0) {
                            String opusData = opusDataBuilder.toString();
                            opusDataListener.onOpusData(opusData);
                            opusDataBuilder.setLength(0);
                        }
                        
                    } catch (Exception e) {
                        // On any failure the buffered PCM and pending packets are dropped and the
                        // loop goes on with the next chunk.
                        pcmBuffer.reset();
                        opusDataBuilder.setLength(0);
                    }
                }
            }
            
            // 处理剩余数据（不足一帧时补零）
            if (opusDataListener != null && opusEncoderHandle != 0) {
                // Example: 80 leftover bytes are zero-padded by copyOf to 640 and encoded as one
                // last packet.
                byte[] remaining = pcmBuffer.toByteArray();
                if (remaining.length > 0) {
                    byte[] frame = Arrays.copyOf(remaining, opusFrameBytes);
                    short[] shortFrame = OpusBridge.toShortArray(frame);
                    int encoded = OpusBridge.encode(opusEncoderHandle, shortFrame, 0, opusBuffer);
                    if (encoded > 0) {
                        byte[] opusFrame = Arrays.copyOf(opusBuffer, encoded);
                        String opusData = Base64.encodeToString(opusFrame, Base64.NO_WRAP);
                        opusDataListener.onOpusData(opusData);
                    }
                }
            }
        });
        
        pcmThread.start();
    }
    
    // ==================== Opus 编码 ====================
    
    public void initOpusEncoder(int sampleRate, int channels, int bitrate) {
        // Any existing encoder is freed first; on failure the handle stays 0, which switches Opus
        // encoding off in the PCM thread.
        releaseOpusEncoder();
        opusEncoderHandle = OpusBridge.createEncoder(sampleRate, channels, bitrate);
        if (opusEncoderHandle == 0) {
            Log.e(TAG, "initOpusEncoder failed: handle=0");
        }
    }
    
    public void releaseOpusEncoder() {
        // Resetting to 0 makes repeated calls harmless.
        if (opusEncoderHandle != 0) {
            OpusBridge.destroyEncoder(opusEncoderHandle);
            opusEncoderHandle = 0;
        }
    }
    
    // ==================== 回调通知 ====================
    
    private void notifyRecordStart() {
        // Copies the field so the posted task uses the listener present now, even if release later
        // clears it.
        final RecordStateListener listener = stateListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onRecordStart());
        }
    }
    
    private void notifyRecordStop(String filePath) {
        final RecordStateListener listener = stateListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onRecordStop(filePath));
        }
    }
    
    /**
     * Same pattern as start and stop, passing the code and message through unchanged.
     */
    private void notifyRecordError(int code, String message) {
        final RecordStateListener listener = stateListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onRecordError(code, message));
        }
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 复制录音文件到指定路径
     */
    public boolean copyRecordFile(String destPath) {
        // Returns false when nothing has been recorded yet, the source is missing, or copying
        // fails; an existing destination is overwritten.
        if (recordFilePath == null) return false;
        
        File src = new File(recordFilePath);
        if (!src.exists()) return false;
        
        File dest = new File(destPath);
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dest)) {
            
            // Copies in 1 KB blocks until read reports end of stream.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy file", e);
            return false;
        }
    }
    public AudioProcessor getAudioProcessor() {
        return audioProcessor;
    }
    /**
     * 合并多个音频文件
     * @param inputPaths 输入文件路径数组
     * @param outputPath 输出文件路径
     * @param listener 进度和结果回调
     */
    public void mergeAudioFiles(String[] inputPaths, String outputPath, AudioProcessListener listener) {
        // This and the methods below pass straight to AudioProcessor, which decides threading and
        // when the listener is called.
        audioProcessor.mergeAudioFiles(inputPaths, outputPath, listener);
    }

    /**
     * 裁剪音频文件
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @param startTimeMs 开始时间
     * @param endTimeMs 结束时间
     * @param listener 进度和结果回调
     */
    public void cutAudio(String inputPath, String outputPath, int startTimeMs, int endTimeMs, AudioProcessListener listener) {
        audioProcessor.cutAudio(inputPath, outputPath, startTimeMs, endTimeMs, listener);
    }

    /**
     * WAV 转 MP3
     * @param wavPath 输入 WAV 文件路径
     * @param mp3Path 输出 MP3 文件路径
     * @param listener 进度和结果回调
     */
    public void wavToMp3(String wavPath, String mp3Path, AudioProcessListener listener) {
        audioProcessor.wavToMp3(wavPath, mp3Path, listener);
    }

    /**
     * 删除目录
     */
    public boolean deleteDirectory(String dirPath) {
        return audioProcessor.deleteDirectory(dirPath);
    }
}
