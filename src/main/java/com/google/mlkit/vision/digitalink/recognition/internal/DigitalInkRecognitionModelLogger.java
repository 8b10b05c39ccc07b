/*
 * Records the outcome of each model-management operation on a DigitalInkRecognitionModel as a
 * zzayp status, through a fresh zza builder bound to the shared eventLogger. The operations are
 * delete, delete maintenance, download start and end, downloaded-files lookup, downloaded-models
 * listing and the is-downloaded check. Each method casts the RemoteModel, picks a status, attaches
 * the model and elapsed time where it has them, and ends with zzn(). The three static maps turn a
 * zzaa result value into the status for their own operation. A result whose zzc() is false, or
 * whose value has no map entry, falls back to that operation's NULL_RESULT status.
 */
package com.google.mlkit.vision.digitalink.recognition.internal;

import com.google.android.gms.internal.mlkit_vision_digital_ink.zzaa;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzaig;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzamc;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzayp;
import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbup;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;

import java.util.List;

public final class DigitalInkRecognitionModelLogger extends zzbup<DigitalInkRecognitionModel> {
  /**
   * Each map has the same three keys (PENDING, UNSPECIFIED, DOWNLOADED), each pointing to its own
   * operation's status. Callers treat a null lookup exactly like an absent result.
   */
  private static final zzamc downloadStatusMap =
      zzamc.zzf(
          zzaa.PENDING, zzayp.DOWNLOAD_PENDING,
          zzaa.UNSPECIFIED, zzayp.DOWNLOAD_UNSPECIFIED,
          zzaa.DOWNLOADED, zzayp.DOWNLOAD_DOWNLOADED);

  private static final zzamc getDownloadedFilesStatusMap =
      zzamc.zzf(
          zzaa.PENDING, zzayp.GET_DOWNLOADED_FILES_PENDING,
          zzaa.UNSPECIFIED, zzayp.GET_DOWNLOADED_FILES_UNSPECIFIED,
          zzaa.DOWNLOADED, zzayp.GET_DOWNLOADED_FILES_DOWNLOADED);

  private static final zzamc isModelDownloadedStatusMap =
      zzamc.zzf(
          zzaa.PENDING, zzayp.IS_MODEL_DOWNLOADED_PENDING,
          zzaa.UNSPECIFIED, zzayp.IS_MODEL_DOWNLOADED_UNSPECIFIED,
          zzaa.DOWNLOADED, zzayp.IS_MODEL_DOWNLOADED_DOWNLOADED);

  private final zzc eventLogger;

  @Override
  public final void zza(RemoteModel remoteModel, zzaig result, long elapsedTimeMs) {
    // The cast throws ClassCastException if a different RemoteModel subtype is passed in.
    DigitalInkRecognitionModel digitalInkRecognitionModel = (DigitalInkRecognitionModel) remoteModel;
    zza logEventBuilder = new zza(eventLogger, 314, null);
    // zzc() gates reading zza(). If it is true, the value must be a Boolean: true gives SUCCESS
    // and false gives FAILURE. If it is false, the value is never read and NULL_RESULT is logged.
    logEventBuilder.zzm(
        result.zzc()
            ? (((Boolean) result.zza()).booleanValue()
            ? zzayp.DELETE_DOWNLOADED_MODEL_SUCCESS
            : zzayp.DELETE_DOWNLOADED_MODEL_FAILURE)
            : zzayp.DELETE_DOWNLOADED_MODEL_NULL_RESULT);
    logEventBuilder.zzi(digitalInkRecognitionModel);
    logEventBuilder.zzg(elapsedTimeMs);
    logEventBuilder.zzn();
  }

  @Override
  public final void zzb(RemoteModel remoteModel, long elapsedTimeMs) {
    DigitalInkRecognitionModel digitalInkRecognitionModel = (DigitalInkRecognitionModel) remoteModel;
    zza logEventBuilder = new zza(eventLogger, 314, null);
    // Maintenance has no result to inspect, so the status is fixed.
    logEventBuilder.zzm(zzayp.DELETE_DOWNLOADED_MODEL_MAINTENANCE_COMPLETED);
    logEventBuilder.zzi(digitalInkRecognitionModel);
    logEventBuilder.zzg(elapsedTimeMs);
    logEventBuilder.zzn();
  }

  @Override
  public final void zzc(
      RemoteModel remoteModel,
      DownloadConditions downloadConditions,
      zzaig result,
      List otherModels,
      long elapsedTimeMs) {
    // For example, a result holding zzaa.DOWNLOADED maps to DOWNLOAD_DOWNLOADED. A result with
    // zzc() false skips the lookup and becomes DOWNLOAD_NULL_RESULT below.
    zzayp status =
        result.zzc() ? (zzayp) downloadStatusMap.get(result.zza()) : null;
    if (status == null) {
      status = zzayp.DOWNLOAD_NULL_RESULT;
    }
    DigitalInkRecognitionModel digitalInkRecognitionModel = (DigitalInkRecognitionModel) remoteModel;
    zza logEventBuilder =
            new zza(eventLogger, 314, null);
    logEventBuilder.zzm(status);
    logEventBuilder.zzi(digitalInkRecognitionModel);
    logEventBuilder.zzg(elapsedTimeMs);
    // The other models are attached only when the list is non-empty. A null list throws
    // NullPointerException here.
    if (!otherModels.isEmpty()) {
      logEventBuilder.zzb(otherModels);
    }
    logEventBuilder.zzn();
  }

  @Override
  public final void zzd(RemoteModel remoteModel, DownloadConditions downloadConditions) {
    DigitalInkRecognitionModel digitalInkRecognitionModel = (DigitalInkRecognitionModel) remoteModel;
    zza logEventBuilder = new zza(eventLogger, 314, null);
    // A start event records only the status and model, with no zzg elapsed-time call.
    logEventBuilder.zzm(zzayp.DOWNLOAD_MODEL_STARTED);
    logEventBuilder.zzi(digitalInkRecognitionModel);
    logEventBuilder.zzn();
  }

  @Override
  public final void zze(RemoteModel remoteModel, zzaig result, long elapsedTimeMs) {
    zzayp status =
        (result.zzc() ? (zzayp) getDownloadedFilesStatusMap.get(result.zza()) : null);
    if (status == null) {
      status = zzayp.GET_DOWNLOADED_FILES_NULL_RESULT;
    }
    DigitalInkRecognitionModel digitalInkRecognitionModel = (DigitalInkRecognitionModel) remoteModel;
    zza logEventBuilder = new zza(eventLogger, 314, null);
    logEventBuilder.zzm(status);
    logEventBuilder.zzi(digitalInkRecognitionModel);
    logEventBuilder.zzg(elapsedTimeMs);
    logEventBuilder.zzn();
  }

  @Override
  public final void zzf(boolean success, long elapsedTimeMs) {
    // No model is attached here; only the boolean outcome and the elapsed time are recorded.
    zza logEventBuilder = new zza(eventLogger, 314, null);
    logEventBuilder.zzm(
            success
            ? zzayp.GET_DOWNLOADED_MODELS_SUCCESS
            : zzayp.GET_DOWNLOADED_MODELS_FAILURE);
    logEventBuilder.zzg(elapsedTimeMs);
    logEventBuilder.zzn();
  }

  @Override
  public final void zzg(RemoteModel remoteModel, zzaig result, long elapsedTimeMs) {
    zzayp status =
        (result.zzc() ? (zzayp) isModelDownloadedStatusMap.get(result.zza()) : null);
    if (status == null) {
      status = zzayp.IS_MODEL_DOWNLOADED_NULL_RESULT;
    }
    DigitalInkRecognitionModel digitalInkRecognitionModel = (DigitalInkRecognitionModel) remoteModel;
    zza logEventBuilder = new zza(eventLogger, 314, null);
    logEventBuilder.zzm(status);
    logEventBuilder.zzi(digitalInkRecognitionModel);
    logEventBuilder.zzg(elapsedTimeMs);
    logEventBuilder.zzn();
  }

  /**
   * Every event method builds on this single eventLogger instance.
   */
  public DigitalInkRecognitionModelLogger(zzc eventLogger) {
    this.eventLogger = eventLogger;
  }
}
