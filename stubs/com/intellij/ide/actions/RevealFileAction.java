// Stand-in for the host platform's RevealFileAction: this headless host has no file manager, so it names
// the file it would show.
package com.intellij.ide.actions;

import com.intellij.idea.HostConsole;

import java.io.File;

public final class RevealFileAction {
  public static String getFileManagerName() {
    return "File Manager";
  }

  /** The name of the action that shows a file in the file manager. */
  public static String getActionName() {
    return "Reveal in " + getFileManagerName();
  }

  public static void openFile(File file) {
    HostConsole.getOutput().println("Open file: " + file.getAbsolutePath());
  }

  public static void openFile(java.nio.file.Path file) {
    openFile(file.toFile());
  }

  public static void openDirectory(File directory) {
    HostConsole.getOutput().println("Open folder: " + directory.getAbsolutePath());
  }
}
