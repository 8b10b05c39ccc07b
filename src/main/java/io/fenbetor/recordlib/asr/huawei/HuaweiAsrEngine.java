/*
 * Runs Huawei ML Kit speech recognition as a chain of short rounds that restarts until the caller
 * stops it. startRecognition sets the recognitionActive flag and posts startRecognizerInternal
 * after 200 ms, which builds a fresh recognizer whose HuaweiAsrListener receives the SDK
 * callbacks. When a round yields a result, the listener reports it as MIDDLE and, while
 * recognitionActive is still set, schedules the next round the same way. stopRecognition,
 * cancelRecognition and release clear both flags and destroy the recognizer, so later callbacks
 * are either ignored or reported as FINAL. Every listener notification is posted to the main
 * looper, and init must run before startRecognition.
 */
package io.fenbetor.recordlib.asr.huawei;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hms.mlsdk.asr.MLAsrListener;
import com.huawei.hms.mlsdk.asr.MLAsrRecognizer;
import com.huawei.hms.mlsdk.common.MLApplication;

import io.fenbetor.recordlib.asr.AsrResult;
import io.fenbetor.recordlib.asr.IAsrEngine;
import io.fenbetor.recordlib.listener.AsrListener;

/**
 * 华为 ASR 语音识别引擎实现
 * 使用华为 ML Kit 进行语音识别
 */
public class HuaweiAsrEngine implements IAsrEngine {

    private static final String TAG = "HuaweiAsrEngine";

    private Context context;
    private AsrListener asrListener;
    private Handler mainHandler;

    private MLAsrRecognizer speechRecognizer;
    private HuaweiAsrConfig config;

    /**
     * Set while the caller wants recognition to continue; only startRecognition sets it, and stop,
     * cancel and release clear it, which ends the round chain.
     */
    private boolean recognitionActive = false;
    /**
     * True from the moment a recognizer is created until its first onResults, or until stop or
     * cancel; onResults uses it to tell a finished round apart from a result arriving after
     * stopping.
     */
    private boolean roundInProgress = false;

    /**
     * A null or invalid config fails here rather than at init, so a constructed engine always has
     * usable settings.
     */
    public HuaweiAsrEngine(HuaweiAsrConfig config) {
        if (config == null || !config.isValid()) {
            throw new IllegalArgumentException("Invalid HuaweiAsrConfig");
        }
        this.config = config;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void init(Context context) {
        // Keeps the application context instead of the one passed in; the API key and region are
        // applied to the MLApplication instance before any recognizer is created.
        this.context = context.getApplicationContext();
        MLApplication.getInstance().setApiKey(config.getApiKey());
        MLApplication.getInstance().setUserRegion(config.getRegion());
        Log.d(TAG, "Huawei ASR Engine initialized");
    }

    @Override
    public void startRecognition(String language, String scene) {
        if (context == null) {
            Log.e(TAG, "Context is null, please call init() first");
            notifyError(-1, "Engine not initialized");
            return;
        }

        // The flag is set right away, but the recognizer only starts 200 ms later; a stop inside
        // that window clears the flag and the posted task then returns without starting.
        recognitionActive = true;

        // 延迟 200ms 启动识别
        mainHandler.postDelayed(() -> startRecognizerInternal(language, scene), 200);
    }

    private void startRecognizerInternal(String language, String scene) {
        // Also checked by the chained restarts from onResults, so a stop between rounds prevents a
        // new recognizer.
        if (!recognitionActive || context == null) {
            return;
        }
        // 销毁旧的识别器
        if (speechRecognizer != null) {
            // Each round gets a new recognizer, so the previous one is destroyed first to avoid
            // two recognizers holding the microphone.
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        roundInProgress = true;
        speechRecognizer = MLAsrRecognizer.createAsrRecognizer(context);
        speechRecognizer.setAsrListener(new HuaweiAsrListener(language, scene));

        Intent intent = new Intent("com.huawei.hms.mlsdk.action.RECOGNIZE_SPEECH");
        // Voice-activity timeouts and punctuation come from the config; the listener keeps
        // language and scene so the next round is started with the same values.
        intent.putExtra("LANGUAGE", language)
                .putExtra("FEATURE", 11)
                .putExtra("vadStartMuteDuration", config.getVadStartMuteDuration())
                .putExtra("vadEndMuteDuration", config.getVadEndMuteDuration())
                .putExtra("PUNCTUATION_ENABLE", config.isPunctuationEnabled());

        // 如果有场景参数，设置场景识别
        if (scene != null && !scene.isEmpty()) {
            // Only the "shopping" scene adds an extra; any other non-empty scene is accepted but
            // ignored.
            if ("shopping".equals(scene)) {
                intent.putExtra("scenes", "shopping");
            }
        }

        try {
            speechRecognizer.startRecognizing(intent);
            Log.d(TAG, "ASR started, language: " + language);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start ASR", e);
            notifyError(-1, "Failed to start recognition: " + e.getMessage());
        }
    }

    @Override
    public void stopRecognition() {
        // Clearing both flags first makes onResults treat any late result as FINAL and makes
        // onError ignore late errors.
        recognitionActive = false;
        roundInProgress = false;

        destroyRecognizer("Error stopping ASR: ");
        Log.d(TAG, "ASR stopped");
    }

    @Override
    public void cancelRecognition() {
        recognitionActive = false;
        roundInProgress = false;
        destroyRecognizer("Error cancelling ASR: ");
        Log.d(TAG, "ASR cancelled");
    }

    /**
     * A failure while destroying is only logged, and the field is cleared anyway so no later call
     * reuses a broken recognizer.
     */
    private void destroyRecognizer(String errorLog) {
        if (speechRecognizer != null) {
            try {
                speechRecognizer.destroy();
            } catch (Exception e) {
                Log.w(TAG, errorLog + e.getMessage());
            }
            speechRecognizer = null;
        }
    }

    @Override
    public void setAsrListener(AsrListener listener) {
        this.asrListener = listener;
    }

    @Override
    public boolean isAvailable() {
        // Checks whether the SDK class is on the classpath without loading the SDK itself.
        try {
            Class.forName("com.huawei.hms.mlsdk.asr.MLAsrRecognizer");
            return true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Huawei ML SDK not found");
            return false;
        }
    }

    @Override
    public String getEngineName() {
        return "HuaweiASR";
    }

    @Override
    public void release() {
        // After this the listener is null, so a later startRecognition finds no context and its
        // error notification is dropped.
        stopRecognition();
        asrListener = null;
        context = null;
        Log.d(TAG, "ASR engine released");
    }

    // ==================== 内部方法 ====================

    private void notifyStateChange(int state) {
        // The listener is checked again inside the posted task because release may clear it before
        // the main looper runs the task.
        if (asrListener != null) {
            mainHandler.post(() -> { if (asrListener != null) asrListener.onAsrStateChange(state); });
        }
    }

    private void notifyPartialResult(String text) {
        if (asrListener != null) {
            mainHandler.post(() -> { if (asrListener != null) asrListener.onAsrPartialResult(text); });
        }
    }

    private void notifyFinalResult(AsrResult.Type type, String text) {
        if (asrListener != null) {
            // The result object is built on the calling thread, so the posted task only hands it
            // over.
            AsrResult result = new AsrResult(type, text);
            mainHandler.post(() -> { if (asrListener != null) asrListener.onAsrFinalResult(result); });
        }
    }

    private void notifyError(int errorCode, String errorMsg) {
        if (asrListener != null) {
            mainHandler.post(() -> { if (asrListener != null) asrListener.onAsrError(errorCode, errorMsg); });
        }
    }

    // ==================== 内部类 ====================

    private class HuaweiAsrListener implements MLAsrListener {

        private final String language;
        private final String scene;

        public HuaweiAsrListener(String language, String scene) {
            this.language = language;
            this.scene = scene;
        }

        @Override
        public void onState(int state, Bundle params) {
            Log.d(TAG, "onState: " + state);

            // State 1 is forwarded unchanged, which is the same value the else branch would
            // produce; only 6 and 7 become 0.
            if (state == 1) {
                HuaweiAsrEngine.this.notifyStateChange(state);
                return;
            }

            // 状态 7 和 6 视为停止，其余视为识别中
            if (state == 7 || state == 6) {
                HuaweiAsrEngine.this.notifyStateChange(0);
            } else {
                HuaweiAsrEngine.this.notifyStateChange(1);
            }
        }

        @Override
        public void onRecognizingResults(Bundle partialResults) {
            String text = partialResults.getString("results_recognizing");
            Log.d(TAG, "Partial result: " + text);
            if (text != null && !text.isEmpty()) {
                HuaweiAsrEngine.this.notifyPartialResult(text);
            }
        }

        @Override
        public void onResults(Bundle results) {
            String text = results.getString("results_recognized");
            Log.d(TAG, "Final result: " + text);

            // Example: during continuous recognition each round ends here with the flag set, sends
            // MIDDLE, and restarts after 200 ms; after stopRecognition the flag is false, so a
            // result that still arrives is sent as FINAL.
            if (HuaweiAsrEngine.this.roundInProgress) {
                // 本轮识别结束，需要时开启下一轮识别
                HuaweiAsrEngine.this.roundInProgress = false;

                // 发送中间结果
                HuaweiAsrEngine.this.notifyFinalResult(AsrResult.Type.MIDDLE,
                        text != null ? text : "");

                // 检查是否还需要继续识别
                if (HuaweiAsrEngine.this.recognitionActive) {
                    // Delayed restart mirrors startRecognition, and startRecognizerInternal
                    // rechecks recognitionActive when it runs.
                    mainHandler.postDelayed(() ->
                            startRecognizerInternal(language, scene), 200);
                }
            } else {
                // 识别完全结束
                if (!HuaweiAsrEngine.this.recognitionActive) {
                    // If the flag is already false but recognition is active, nothing is sent,
                    // since that result belongs to no round.
                    HuaweiAsrEngine.this.notifyFinalResult(AsrResult.Type.FINAL,
                            text != null ? text : "");
                }
            }
        }

        @Override
        public void onError(int error, String errorMessage) {
            Log.e(TAG, "ASR error: " + error + " - " + errorMessage);

            // 状态为停止时不通知错误
            if (!HuaweiAsrEngine.this.recognitionActive && !HuaweiAsrEngine.this.roundInProgress) {
                Log.d(TAG, "ASR already stopped, ignoring error");
                return;
            }

            // Reached while either flag is set, so errors during a round or between chained rounds
            // reach the listener on the main thread.
            HuaweiAsrEngine.this.notifyError(error, errorMessage);
        }

        @Override
        public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
            // 语音数据回调
        }

        @Override
        public void onStartListening() {
            // 开始监听
        }

        @Override
        public void onStartingOfSpeech() {
            // 开始说话
        }
    }
}
