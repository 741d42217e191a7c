// Stand-in for the host platform's FileSaverDialog: asks where to save a file.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

public interface FileSaverDialog {
  /** The file to save to, or null when cancelled. */
  VirtualFileWrapper save(VirtualFile baseDir, String filename);
}
