package com.google.mlkit.vision.digitalink.recognition;

import java.util.concurrent.Executor;

final class AutoValue_DigitalInkRecognizerOptions extends DigitalInkRecognizerOptions {

  private final DigitalInkRecognitionModel model;
  private final int maxResultCount;
  private final Executor executor;

  @Override
  public final boolean equals(final Object object) {
    if (object == this) {
      return true;
    }
    if (object instanceof DigitalInkRecognizerOptions) {
      final DigitalInkRecognizerOptions other = (DigitalInkRecognizerOptions) object;
      return this.model.equals(other.getModel())
          && this.maxResultCount == other.getMaxResultCount()
          && (this.executor == null ? other.getExecutor() == null : this.executor.equals(other.getExecutor()));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return (((this.model.hashCode() ^ 1000003) * 1000003 ^ this.maxResultCount) * 1000003) ^ (this.executor == null ? 0 : this.executor.hashCode());
  }

  @Override
  public final String toString() {
    final Executor executor = this.executor;
    final String valueOf = String.valueOf(this.model);
    final String valueOf2 = String.valueOf(executor);
    return new StringBuilder("DigitalInkRecognizerOptions{model=").append(valueOf).append(", maxResultCount=").append(this.maxResultCount).append(", executor=").append(valueOf2).append("}").toString();
  }

  @Override
  public final Executor getExecutor() {
    return this.executor;
  }

  @Override
  public final int getMaxResultCount() {
    return this.maxResultCount;
  }

  @Override
  public final DigitalInkRecognitionModel getModel() {
    return this.model;
  }

  AutoValue_DigitalInkRecognizerOptions(final DigitalInkRecognitionModel model, final int maxResultCount, final Executor executor, final zzb object) {
    this.model = model;
    this.maxResultCount = maxResultCount;
    this.executor = executor;
  }
}
