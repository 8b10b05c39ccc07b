package io.fenbetor.recordlib.asr;

import android.content.Context;

import io.fenbetor.recordlib.listener.AsrListener;

/**
 * ASR 引擎接口
 * 定义语音识别引擎的基本操作
 */
public interface IAsrEngine {

    /**
     * 初始化引擎
     *
     * @param context Android 上下文
     */
    void init(Context context);

    /**
     * 开始识别
     *
     * @param language 语言代码
     * @param scene    场景标识（可选）
     */
    void startRecognition(String language, String scene);

    /**
     * 停止识别
     */
    void stopRecognition();

    /**
     * 取消识别
     */
    void cancelRecognition();

    /**
     * 设置识别监听器
     *
     * @param listener 识别回调接口
     */
    void setAsrListener(AsrListener listener);

    /**
     * 检查引擎是否可用
     *
     * @return true 表示可用
     */
    boolean isAvailable();

    /**
     * 获取引擎名称
     *
     * @return 引擎名称
     */
    String getEngineName();

    /**
     * 释放资源
     */
    void release();
}
