// Stand-in for the host platform's WriteIntentReadAction: runs an action on the UI thread with the right to start a write.
package com.intellij.openapi.application;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() {
  }

  public static void run(Runnable action) {
    ApplicationManager.getApplication().runReadAction(action);
  }
}
