/*
 * ASR state codes for loading, ready and finished, under a fixed JVM class name.
 */
@file:JvmName("SherpaOfflineAsrEngineKt")

package io.fenbetor.recordlib.asr.sherpa

// ASR 状态码
const val STATE_LOADING = 100
const val STATE_READY = 101
const val STATE_FINISHED = 102
