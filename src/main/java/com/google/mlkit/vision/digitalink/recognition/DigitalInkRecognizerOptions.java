package com.google.mlkit.vision.digitalink.recognition;

import java.util.concurrent.Executor;

public abstract class DigitalInkRecognizerOptions {


    public static Builder builder(final DigitalInkRecognitionModel model) {
        zza builder = new zza();
        builder.zza(model);
        builder.setMaxResultCount(10);
        return builder;
    }

    public abstract Executor getExecutor();

    public abstract int getMaxResultCount();

    public abstract DigitalInkRecognitionModel getModel();

    public abstract static class Builder {


        public abstract DigitalInkRecognizerOptions build();

        public abstract Builder setExecutor(Executor executor);

        public abstract Builder setMaxResultCount(int maxResultCount);
    }
}
