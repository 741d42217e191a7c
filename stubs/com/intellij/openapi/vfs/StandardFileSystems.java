// Stand-in for the host platform's StandardFileSystems.
package com.intellij.openapi.vfs;

public final class StandardFileSystems {
  public static final String FILE_PROTOCOL = LocalFileSystem.PROTOCOL;

  private StandardFileSystems() {
  }

  public static VirtualFileSystem local() {
    return LocalFileSystem.getInstance();
  }
}
