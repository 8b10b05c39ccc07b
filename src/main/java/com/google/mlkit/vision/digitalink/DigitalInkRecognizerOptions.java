/*
 * Abstract options for ink recognition; builder() returns a builder already holding the chosen
 * model and a maximum result count of 10, which setMaxResultCount can replace before build().
 */
package com.google.mlkit.vision.digitalink;

import java.util.concurrent.Executor;

public abstract class DigitalInkRecognizerOptions {
    public static Builder builder(DigitalInkRecognitionModel model) {
        zza paramBuilder = new zza();
        paramBuilder.zza(model);
        paramBuilder.setMaxResultCount(10);
        return paramBuilder;
    }

    public abstract DigitalInkRecognitionModel zzb();

    public abstract Executor zzc();

    public abstract int zza();

    public static abstract class Builder {
        public abstract Builder setMaxResultCount(int maxResultCount);

        public abstract Builder setExecutor(Executor executor);

        public abstract DigitalInkRecognizerOptions build();
    }
}
