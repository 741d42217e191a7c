// Stand-in for the host platform's FileType: a kind of file by name and default extension.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

public interface FileType {
  String getName();

  String getDescription();

  String getDefaultExtension();

  Icon getIcon();

  boolean isBinary();

  default boolean isReadOnly() {
    return false;
  }

  default String getCharset(VirtualFile file, byte[] content) {
    return null;
  }
}
