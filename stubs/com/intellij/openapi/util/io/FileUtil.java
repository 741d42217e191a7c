// Stand-in for the host platform's FileUtil: file and path helpers.
package com.intellij.openapi.util.io;

import java.io.File;

public class FileUtil extends FileUtilRt {
  public static boolean filesEqual(File file1, File file2) {
    if (file1 == null || file2 == null) return file1 == file2;
    return file1.getAbsoluteFile().toPath().normalize().equals(file2.getAbsoluteFile().toPath().normalize());
  }
}
