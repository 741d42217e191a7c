// Stand-in for the host platform's FileSizeLimit.
package com.intellij.openapi.vfs.limits;

public final class FileSizeLimit {
  private static final long DEFAULT_LIMIT = 20L * 1024 * 1024;

  private FileSizeLimit() {
  }

  public static boolean isTooLarge(long size, String extension) {
    return size > DEFAULT_LIMIT;
  }
}
