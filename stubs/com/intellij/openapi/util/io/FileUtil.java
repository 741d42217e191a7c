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
}
