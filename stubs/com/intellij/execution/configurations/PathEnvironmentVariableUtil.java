// Stand-in for the host platform's PathEnvironmentVariableUtil: finds an executable on the PATH.
package com.intellij.execution.configurations;

import java.io.File;

public final class PathEnvironmentVariableUtil {
  public static File findInPath(String fileBaseName) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      File file = new File(dir, fileBaseName);
      if (file.isFile() && file.canExecute()) return file;
    }
    return null;
  }

  public static File findExecutableInPathOnAnyOS(String baseName) {
    File file = findInPath(baseName);
    // Tries only the bare name, then that name plus '.exe', on every OS; the platform tries the
    // PATHEXT extensions on Windows.
    return file != null ? file : findInPath(baseName + ".exe");
  }
}
