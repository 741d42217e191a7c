// Stand-in for the host platform's VirtualFileWrapper: a file that may not exist yet (a save dialog's answer).
package com.intellij.openapi.vfs;

import java.io.File;

public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(File file) {
    myFile = file;
  }

  public File getFile() {
    return myFile;
  }

  public boolean exists() {
    return myFile.exists();
  }

  public VirtualFile getVirtualFile() {
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(myFile.getPath());
  }
}
