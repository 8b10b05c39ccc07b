/*
 * Declares the components of the digital ink recognition module for the Firebase component
 * framework, along with how they depend on each other. The model manager needs a Context. The
 * manager is also added to the shared set of RemoteModelManagerRegistration entries. zzc needs
 * nothing, the logger and zzl are built on zzc, and zzk on zzl plus an ExecutorSelector. The
 * factories zzd through zzi create each component from its declared dependencies.
 */
package com.google.mlkit.vision.digitalink.recognition.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.mlkit_vision_digital_ink.zzalz;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.vision.digitalink.recognition.downloading.DigitalInkRecognitionModelManager;

import java.util.List;

public class DigitalInkRecognitionRegistrar implements ComponentRegistrar {
  public static final int DEFAULT_VALUE = 0;

  @Override
  public final List getComponents() {
    // A debug line is written each time the framework asks for this registrar's components.
    Log.d("DIRecoRegistrar", "DigitalInkRecognitionRegistrar.getComponents()");
    return zzalz.zzq(
        Component.builder(DigitalInkRecognitionModelManager.class)
                .add(Dependency.required(Context.class))
                .factory(new zzd())
                .build(),
        Component.intoSetBuilder(RemoteModelManager.RemoteModelManagerRegistration.class)
                .add(Dependency.requiredProvider(DigitalInkRecognitionModelManager.class))
                .factory(new zze())
                .build(),
        Component.builder(zzc.class).factory(new zzf()).build(),
        Component.builder(DigitalInkRecognitionModelLogger.class)
                .add(Dependency.required(zzc.class))
                .factory(new zzg())
                .build(),
        Component.builder(zzl.class)
                .add(Dependency.required(DigitalInkRecognitionModelManager.class))
                .add(Dependency.required(zzc.class))
                .factory(new zzh())
                .build(),
        Component.builder(zzk.class)
                .add(Dependency.required(zzl.class))
                .add(Dependency.required(ExecutorSelector.class))
                .factory(new zzi())
                .build());
  }
}
