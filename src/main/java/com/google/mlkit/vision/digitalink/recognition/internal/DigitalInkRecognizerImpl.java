/*
 * Wraps a DigitalInkRecognizerJni handle for use as a DigitalInkRecognizer, with an explicit
 * lifetime. The constructor pins the handle and close unpins it at most once. Each recognize call
 * checks that the handle is still set, then queues the handle's zzc call through callAfterLoad on
 * the given executor. All queued calls share one cancellation token source.
 */
package com.google.mlkit.vision.digitalink.recognition.internal;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.digitalink.common.RecognitionResult;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions;
import com.google.mlkit.vision.digitalink.recognition.Ink;
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext;
import com.google.mlkit.vision.digitalink.recognition.WritingArea;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class DigitalInkRecognizerImpl implements DigitalInkRecognizer {

  /**
   * Holds the handle while the recognizer is open; null means it has been closed.
   */
  public final AtomicReference jniRef;
  private final DigitalInkRecognizerOptions options;
  private final Executor executor;
  private final CancellationTokenSource cancellationTokenSource;

  /**
   * Used by the one-argument recognize: an empty pre-context and a writing area of 0 by 0.
   */
  public static final RecognitionContext DEFAULT_CONTEXT =
      RecognitionContext.builder()
          .setPreContext("")
          .setWritingArea(new WritingArea(0.0f, 0.0f))
          .build();

  public DigitalInkRecognizerImpl(
      DigitalInkRecognizerJni jni, DigitalInkRecognizerOptions options, Executor executor) {
    this.jniRef = new AtomicReference(jni);
    this.options = options;
    this.executor = executor;
    this.cancellationTokenSource = new CancellationTokenSource();
    // This pin is balanced by the single unpin in close.
    jni.pin();
  }

  /**
   * The annotation lets a lifecycle this object observes close it on ON_DESTROY.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  @Override
  public void close() {
    // getAndSet makes close idempotent. A second or concurrent call gets null back, so unpin never
    // runs twice.
    DigitalInkRecognizerJni jni = (DigitalInkRecognizerJni) jniRef.getAndSet(null);
    if (jni != null) {
      jni.unpin(executor);
    }
  }

  @Override
  public final Task<RecognitionResult> recognize(Ink ink) {
    AtomicReference jniRef = this.jniRef;
    RecognitionContext defaultContext = DEFAULT_CONTEXT;
    // The lambda captures this local handle, so a close after the check does not change which
    // handle an already-queued task uses.
    DigitalInkRecognizerJni jni = (DigitalInkRecognizerJni) jniRef.get();
    // Fails immediately with IllegalStateException once close has cleared the reference.
    Preconditions.checkState(jni != null, "Recognizer has been closed");
    DigitalInkRecognizerImpl impl = this;
    Callable callable = () -> {
      DigitalInkRecognizerOptions options = impl.options;
      return jni.zzc(ink,defaultContext,options);
    };
    return jni.callAfterLoad(executor, callable, cancellationTokenSource.getToken());
  }

  @Override
  public final Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
    DigitalInkRecognizerJni jni = (DigitalInkRecognizerJni) jniRef.get();
    Preconditions.checkState(jni != null, "Recognizer has been closed");

    // Same path as the one-argument overload, but it passes the caller's context instead of
    // DEFAULT_CONTEXT.
    Callable callable = () -> {
      return jni.zzc(ink,context,options);

    };
    return jni.callAfterLoad(executor, callable, cancellationTokenSource.getToken());
  }
}
