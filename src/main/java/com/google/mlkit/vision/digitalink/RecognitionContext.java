/*
 * Abstract value pairing a writing area with preceding text; builder() hands out a new zzg on each
 * call, whose setters fill it before build() produces the context.
 */
package com.google.mlkit.vision.digitalink;

public abstract class RecognitionContext {
    public abstract WritingArea getWritingArea();

    public abstract String getPreContext();

    public static Builder builder() {
        return new zzg();
    }

    public static abstract class Builder {
        public abstract Builder setWritingArea(WritingArea area);

        public abstract Builder setPreContext(String context);

        public abstract RecognitionContext build();
    }
}
