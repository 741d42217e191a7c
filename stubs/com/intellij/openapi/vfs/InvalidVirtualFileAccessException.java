// Stand-in for the host platform's InvalidVirtualFileAccessException: a file that is gone was asked about.
package com.intellij.openapi.vfs;

public class InvalidVirtualFileAccessException extends RuntimeException {
  public InvalidVirtualFileAccessException(VirtualFile file) {
    super("Accessing invalid virtual file: " + file.getPath());
  }
}
