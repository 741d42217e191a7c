// Stand-in for the host platform's ProcessOutput: what a finished process printed, and its exit code.
package com.intellij.execution.process;

import java.util.Arrays;
import java.util.List;

public class ProcessOutput {
  private final StringBuilder myStdout = new StringBuilder();
  private final StringBuilder myStderr = new StringBuilder();
  private int myExitCode = -1;
  private boolean myTimeout;
  private boolean myCancelled;

  public ProcessOutput() {
  }

  public ProcessOutput(String stdout, String stderr, int exitCode, boolean timeout, boolean cancelled) {
    myStdout.append(stdout);
    myStderr.append(stderr);
    myExitCode = exitCode;
    myTimeout = timeout;
    myCancelled = cancelled;
  }

  public void appendStdout(String text) { myStdout.append(text); }

  public void appendStderr(String text) { myStderr.append(text); }

  public String getStdout() { return myStdout.toString(); }

  public String getStderr() { return myStderr.toString(); }

  public List<String> getStdoutLines() { return lines(getStdout()); }

  public List<String> getStderrLines() { return lines(getStderr()); }

  private static List<String> lines(String text) {
    // Empty lines stay in the list here, so "a\n\nb" gives three entries; the platform's
    // getStdoutLines() and getStderrLines() leave empty lines out.
    return text.isEmpty() ? List.of() : Arrays.asList(text.split("\r?\n"));
  }

  public int getExitCode() { return myExitCode; }

  public void setExitCode(int exitCode) { myExitCode = exitCode; }

  public boolean isTimeout() { return myTimeout; }

  public void setTimeout() { myTimeout = true; }

  public boolean isCancelled() { return myCancelled; }

  public void setCancelled() { myCancelled = true; }

  public boolean checkSuccess(com.intellij.openapi.diagnostic.Logger logger) {
    if (myExitCode != 0 || myTimeout || myCancelled) {
      logger.info("Process failed with exit code " + myExitCode + ", stderr: " + getStderr());
      return false;
    }
    return true;
  }
}
