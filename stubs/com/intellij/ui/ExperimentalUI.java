// Stand-in for the host platform's ExperimentalUI: which look the UI has; this host has the classic one.
package com.intellij.ui;

public final class ExperimentalUI {
  public static boolean isNewUI() {
    return false;
  }
}
