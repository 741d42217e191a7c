// Stand-in for the host platform's AppMode: this host always runs headless, from a build, or as a dev build with -Didea.dev.build=true.
package com.intellij.idea;

public final class AppMode {
  public static boolean isHeadless() {
    return true;
  }

  public static boolean isRunningFromDevBuild() {
    return Boolean.getBoolean("idea.dev.build");
  }
}
