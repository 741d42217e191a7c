// Stand-in for the host platform's PathUtil: path text helpers.
package com.intellij.util;

import com.intellij.openapi.util.io.FileUtilRt;

public final class PathUtil {
  private PathUtil() {
  }

  public static String toSystemIndependentName(String path) {
    return FileUtilRt.toSystemIndependentName(path);
  }

  /** The part of [path] before its last separator; "" when there is none. */
  public static String getParentPath(String path) {
    if (path.length() == 0) return "";
    int end = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    if (end == path.length() - 1) end = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1));
    if (end == -1) return "";
    if (end == 0) return path.substring(0, 1);
    return path.substring(0, end);
  }

  /** The last part of [path], after its last separator. */
  public static String getFileName(String path) {
    if (path.length() == 0) return "";
    char last = path.charAt(path.length() - 1);
    int end = last == '/' || last == '\\' ? path.length() - 1 : path.length();
    int start = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1)) + 1;
    return path.substring(start, end);
  }
}
