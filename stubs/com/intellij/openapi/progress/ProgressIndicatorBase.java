// Stand-in for the host platform's ProgressIndicatorBase: an indicator that keeps what it is told.
package com.intellij.openapi.progress;

public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile boolean myRunning;
  private volatile boolean myCanceled;
  private volatile String myText;
  private volatile String myText2;
  private volatile double myFraction;
  private volatile boolean myIndeterminate = true;

  /**
   * start neither checks nor reports a second start while already running, unlike the platform's
   * indicator, which reports that as an error.
   */
  @Override public void start() { myRunning = true; myCanceled = false; }
  @Override public void stop() { myRunning = false; }
  @Override public boolean isRunning() { return myRunning; }
  @Override public void cancel() { myCanceled = true; }
  @Override public boolean isCanceled() { return myCanceled; }
  @Override public String getText() { return myText; }
  @Override public void setText(String text) { myText = text; }
  @Override public String getText2() { return myText2; }
  @Override public void setText2(String text) { myText2 = text; }
  @Override public double getFraction() { return myFraction; }
  @Override public void setFraction(double fraction) { myFraction = fraction; }
  @Override public boolean isIndeterminate() { return myIndeterminate; }
  @Override public void setIndeterminate(boolean indeterminate) { myIndeterminate = indeterminate; }

  @Override
  public String toString() {
    return "ProgressIndicator(text=" + myText + ", text2=" + myText2 + ", fraction=" + myFraction + ", canceled=" + myCanceled + ")";
  }
}
