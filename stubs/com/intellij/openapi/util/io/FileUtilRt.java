// Stand-in for the host platform's FileUtilRt: file-name helpers.
package com.intellij.openapi.util.io;

public class FileUtilRt {
  public static String getExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return dot > slash ? fileName.substring(dot + 1) : "";
  }

  /** The name (or path) without its last extension: "a/b.dll" gives "a/b". */
  public static String getNameWithoutExtension(String name) {
    int dot = name.lastIndexOf('.');
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return dot > slash ? name.substring(0, dot) : name;
  }

  public static boolean extensionEquals(String filePath, String extension) {
    return getExtension(filePath).equalsIgnoreCase(extension);
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static String toSystemDependentName(String path) {
    return path.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar);
  }
}
