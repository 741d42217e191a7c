// Stand-in for the host platform's FileFilters.
package com.intellij.openapi.util.io;

import java.io.FileFilter;

public final class FileFilters {
  private FileFilters() {
  }

  public static FileFilter withExtension(String extension) {
    return file -> FileUtilRt.extensionEquals(file.getName(), extension);
  }
}
