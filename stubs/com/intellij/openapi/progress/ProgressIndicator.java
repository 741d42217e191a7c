// Stand-in for the host platform's ProgressIndicator: the texts, fraction and cancellation of running work.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  boolean isRunning();

  void cancel();

  boolean isCanceled();

  String getText();

  void setText(String text);

  String getText2();

  void setText2(String text);

  double getFraction();

  void setFraction(double fraction);

  boolean isIndeterminate();

  void setIndeterminate(boolean indeterminate);

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }
}
