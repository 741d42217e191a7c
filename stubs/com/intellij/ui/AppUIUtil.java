// Stand-in for the host platform's AppUIUtil: the window class name the desktop knows the application by.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationNamesInfo;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  /** "jetbrains-" and the product's lower-case name with spaces as dashes, as the Linux desktop entry is named. */
  public static String getFrameClass() {
    String name = ApplicationNamesInfo.getInstance().getFullProductName().toLowerCase(java.util.Locale.ROOT).replace(' ', '-');
    return "jetbrains-" + name;
  }
}
