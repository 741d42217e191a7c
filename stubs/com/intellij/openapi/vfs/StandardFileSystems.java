// Stand-in for the host platform's StandardFileSystems.
package com.intellij.openapi.vfs;

public final class StandardFileSystems {
  public static final String FILE_PROTOCOL = "file";

  public static VirtualFileSystem local() {
    return LocalFileSystem.getInstance();
  }


  private StandardFileSystems() {
  }
}
