/*
 * Static factory: looks up the zzk component in the shared MlKitContext and has it build a
 * recognizer from the given options; the class cannot be instantiated.
 */
package com.google.mlkit.vision.digitalink;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.digitalink.internal.zzk;

public class DigitalInkRecognition {
    /**
     * Get an ink recognizer.
     */
    public static DigitalInkRecognizer getClient(DigitalInkRecognizerOptions options) {
        return MlKitContext.getInstance().get(zzk.class).zza(options);
    }

    private DigitalInkRecognition() {
    }
}
