// Stand-in for the host platform's FileUtilRt: file-name helpers.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtilRt {
  public static File createTempDirectory(String prefix, String suffix) throws IOException {
    // The suffix is joined to the prefix before the random part that Files.createTempDirectory
    // adds, so the folder's name does not end with it, unlike the platform, which names it prefix,
    // random part, suffix.
    return Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
  }

  public static File createTempDirectory(File dir, String prefix, String suffix) throws IOException {
    Files.createDirectories(dir.toPath());
    // Here too the suffix lands before the random part of the name.
    return Files.createTempDirectory(dir.toPath(), prefix + (suffix == null ? "" : suffix)).toFile();
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    return Files.createTempFile(prefix, suffix).toFile();
  }

  public static File createTempFile(File dir, String prefix, String suffix, boolean create) throws IOException {
    return createTempFile(dir, prefix, suffix, create, true);
  }

  public static File createTempFile(File dir, String prefix, String suffix, boolean create, boolean deleteOnExit) throws IOException {
    Files.createDirectories(dir.toPath());
    File file = Files.createTempFile(dir.toPath(), prefix, suffix).toFile();
    if (!create) file.delete();
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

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
