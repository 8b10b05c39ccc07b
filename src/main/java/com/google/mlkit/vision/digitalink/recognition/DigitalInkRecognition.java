package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.digitalink.recognition.internal.zzk;

public class DigitalInkRecognition {
	public static DigitalInkRecognizer getClient(final DigitalInkRecognizerOptions digitalrecognizeroptions) {
	    return MlKitContext.getInstance().get(zzk.class)
	            .zza(digitalrecognizeroptions);
	}

	private DigitalInkRecognition() {
	}
}
