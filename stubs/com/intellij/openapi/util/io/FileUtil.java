// Stand-in for the host platform's FileUtil: file and path helpers.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtil extends FileUtilRt {
  public static boolean filesEqual(File file1, File file2) {
    if (file1 == null || file2 == null) return file1 == file2;
    return file1.getAbsoluteFile().toPath().normalize().equals(file2.getAbsoluteFile().toPath().normalize());
  }

  /** Whether two file names are the same name on this system's file systems (ignoring case on macOS and Windows). */
  public static boolean namesEqual(String name1, String name2) {
    if (name1 == null || name2 == null) return name1 == name2;
    return com.intellij.openapi.util.SystemInfoRt.isMac || com.intellij.openapi.util.SystemInfoRt.isWindows ? name1.equalsIgnoreCase(name2) : name1.equals(name2);
  }

  public static int compareFiles(File file1, File file2) {
    return file1.getAbsoluteFile().toPath().normalize().compareTo(file2.getAbsoluteFile().toPath().normalize());
  }

  /** Deletes a file or a folder with everything in it; true when nothing is left. */
  public static boolean delete(File file) {
    return delete(file.toPath());
  }

  public static boolean delete(Path path) {
    if (!Files.exists(path)) return true;
    try (Stream<Path> paths = Files.walk(path)) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    catch (IOException e) {
      return false;
    }
    return !Files.exists(path);
  }

  /** Creates the folder and its parents; true when it exists afterwards. */
  public static boolean createDirectory(File dir) {
    return dir.mkdirs() || dir.isDirectory();
  }

  public static File createTempDirectory(File dir, String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File result = createTempDirectory(dir, prefix, suffix);
    if (deleteOnExit) result.deleteOnExit();
    return result;
  }

  public static String loadFile(File file) throws IOException {
    return Files.readString(file.toPath());
  }

  public static String loadFile(File file, String encoding) throws IOException {
    return Files.readString(file.toPath(), Charset.forName(encoding));
  }

  public static char[] loadFileText(File file, Charset charset) throws IOException {
    return Files.readString(file.toPath(), charset).toCharArray();
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    return createTempFile(prefix, suffix, false);
  }

  public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File file = Files.createTempFile(prefix, suffix).toFile();
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  /** Whether [ancestor] is [file] or a folder above it (only above it when [strict]). */
  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    Path a = ancestor.toPath().toAbsolutePath().normalize();
    Path f = file.toPath().toAbsolutePath().normalize();
    return f.startsWith(a) && (!strict || !f.equals(a));
  }

  /** Copies exactly [size] bytes of the input to the output; fails when the input ends first. */
  public static void copy(java.io.InputStream in, int size, java.io.OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int left = size;
    while (left > 0) {
      int read = in.read(buffer, 0, Math.min(buffer.length, left));
      if (read < 0) throw new java.io.EOFException("Expected " + size + " bytes, got " + (size - left));
      out.write(buffer, 0, read);
      left -= read;
    }
  }

  public static void copyFileOrDir(File from, File to, boolean isDir) throws IOException {
    if (isDir || from.isDirectory()) {
      Files.createDirectories(to.toPath());
      File[] children = from.listFiles();
      if (children != null) for (File child : children) copyFileOrDir(child, new File(to, child.getName()), child.isDirectory());
    }
    else {
      if (to.getParentFile() != null) Files.createDirectories(to.getParentFile().toPath());
      Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }


  public static String join(String... parts) {
    return String.join(File.separator, parts);
  }

  public static boolean isAbsolute(String path) {
    return new File(path).isAbsolute() || path.startsWith("/");
  }

  public static String toCanonicalPath(String path) {
    return toCanonicalPath(path, '/');
  }

  /**
   * resolveSymlinks is ignored, so symlinked segments stay as written and ".." drops the segment
   * before it, unlike the platform, which resolves symlinks when it is true.
   */
  public static String toCanonicalPath(String path, boolean resolveSymlinks) {
    return toCanonicalPath(path);
  }

  /** Removes "." and resolves ".." segments and doubled separators, without touching the disk. */
  public static String toCanonicalPath(String path, char separator) {
    if (path == null || path.isEmpty()) return path;
    final String p = path.replace('\\', '/');
    final boolean absolute = p.startsWith("/");
    final java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    for (String part : p.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
      else if (part.equals("..") && absolute) continue;
      else parts.addLast(part);
    }
    final String result = (absolute ? "/" : "") + String.join("/", parts);
    return separator == '/' ? result : result.replace('/', separator);
  }

  /**
   * Canonical paths are compared with exact case on every OS, unlike the platform, whose
   * pathsEqual, pathHashCode and startsWith ignore case where the file system is case-insensitive;
   * "/A/b" and "/a/b" differ here even on macOS.
   */
  public static boolean pathsEqual(String path1, String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    return toCanonicalPath(path1).equals(toCanonicalPath(path2));
  }

  public static int pathHashCode(String path) {
    return path == null ? 0 : toCanonicalPath(path).hashCode();
  }

  public static int fileHashCode(File file) {
    return file == null ? 0 : pathHashCode(file.getPath());
  }

  public static boolean startsWith(String path, String prefix) {
    final String p = toSystemIndependentName(path);
    final String s = toSystemIndependentName(prefix);
    if (s.isEmpty()) return true;
    if (!p.startsWith(s)) return false;
    return p.length() == s.length() || s.endsWith("/") || p.charAt(s.length()) == '/';
  }

  public static boolean isAncestor(String ancestor, String file, boolean strict) {
    final String a = toCanonicalPath(ancestor);
    final String f = toCanonicalPath(file);
    if (a.equals(f)) return !strict;
    return startsWith(f, a);
  }

  public static String getRelativePath(String basePath, String filePath, char separator) {
    final java.nio.file.Path base = java.nio.file.Path.of(toCanonicalPath(basePath));
    final java.nio.file.Path file = java.nio.file.Path.of(toCanonicalPath(filePath));
    final String rel = base.relativize(file).toString().replace(File.separatorChar, '/');
    return separator == '/' ? rel : rel.replace('/', separator);
  }

  public static java.util.List<String> splitPath(String path) {
    final java.util.List<String> result = new java.util.ArrayList<>();
    for (String part : toSystemIndependentName(path).split("/")) result.add(part);
    return result;
  }

  public static byte[] loadBytes(java.io.InputStream stream, int length) throws java.io.IOException {
    return stream.readNBytes(length);
  }

  /** A regular expression for an Ant-style pattern (*, ** and ?). */
  public static String convertAntToRegexp(String antPattern) {
    final StringBuilder result = new StringBuilder();
    final String p = toSystemIndependentName(antPattern);
    for (int i = 0; i < p.length(); i++) {
      final char c = p.charAt(i);
      if (c == '*' && i + 1 < p.length() && p.charAt(i + 1) == '*') {
        result.append(".*");
        i++;
        if (i + 1 < p.length() && p.charAt(i + 1) == '/') i++;
      }
      else if (c == '*') result.append("[^/]*");
      else if (c == '?') result.append("[^/]");
      else result.append(java.util.regex.Pattern.quote(String.valueOf(c)));
    }
    return result.toString();
  }

  /** The files under the folder (searched through its sub-folders) whose path matches the pattern. */
  public static java.util.List<File> findFilesByMask(java.util.regex.Pattern pattern, File dir) {
    final java.util.List<File> result = new java.util.ArrayList<>();
    final File[] files = dir.listFiles();
    if (files == null) return result;
    for (File file : files) {
      if (file.isDirectory()) result.addAll(findFilesByMask(pattern, file));
      else if (pattern.matcher(toSystemIndependentName(file.getPath())).matches()) result.add(file);
    }
    return result;
  }

  /** Writes [text] to [file] in UTF-8, making its folders first. */
  public static void writeToFile(File file, String text) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.writeString(file.toPath(), text);
  }

  public static byte[] loadFileBytes(File file) throws IOException {
    return java.nio.file.Files.readAllBytes(file.toPath());
  }
}
