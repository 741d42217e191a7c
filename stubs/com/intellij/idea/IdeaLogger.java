// Stand-in for the host platform's IdeaLogger: remembers the id of the last action performed, for error reports.
package com.intellij.idea;

public final class IdeaLogger {
  public static volatile String ourLastActionId = "";

  private IdeaLogger() {
  }
}
