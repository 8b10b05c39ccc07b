package com.google.mlkit.vision.digitalink.recognition.downloading;

import android.content.Context;

import com.google.android.gms.internal.mlkit_vision_digital_ink.zzbur;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.internal.DigitalInkRecognitionModelLogger;

public class DigitalInkRecognitionModelManager extends zzbur<DigitalInkRecognitionModel, DownloadedFileGroup> {
    public DigitalInkRecognitionModelManager(final Context context) {
        super(context, new DigitalInkRecognitionFileDependencyManager(context), MlKitContext.getInstance().get(DigitalInkRecognitionModelLogger.class));
    }

    public Task<DownloadedFileGroup> getDownloadedFilesForModel(final DigitalInkRecognitionModel model) {
        return super.zzg(model);
    }
}
