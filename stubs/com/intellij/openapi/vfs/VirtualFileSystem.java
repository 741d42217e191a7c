// Stand-in for the host platform's VirtualFileSystem.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
  public abstract String getProtocol();

  public abstract VirtualFile findFileByPath(String path);

  public abstract VirtualFile refreshAndFindFileByPath(String path);
}
