// Stand-in for the host platform's VirtualFileSystem: a kind of file system, named by its URL protocol.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
  public abstract String getProtocol();

  public abstract VirtualFile findFileByPath(String path);

  public abstract VirtualFile refreshAndFindFileByPath(String path);

  public abstract void refresh(boolean asynchronous);
}
