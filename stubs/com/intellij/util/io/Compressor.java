// Stand-in for the host platform's Compressor: writes a zip archive of files and folders.
package com.intellij.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive through one ZipOutputStream; addDirectory adds only regular files, named
 * relative to the folder with forward slashes.
 */
public abstract class Compressor implements Closeable {
  public static class Zip extends Compressor {
    private final ZipOutputStream myOut;

    public Zip(File file) throws IOException {
      this(file.toPath());
    }

    public Zip(Path file) throws IOException {
      myOut = new ZipOutputStream(Files.newOutputStream(file));
    }

    @Override
    public void addFile(String entryName, Path file) throws IOException {
      myOut.putNextEntry(new ZipEntry(entryName));
      Files.copy(file, myOut);
      myOut.closeEntry();
    }

    @Override
    public void close() throws IOException {
      myOut.close();
    }
  }

  public abstract void addFile(String entryName, Path file) throws IOException;

  /** Adds the folder's files under entry names relative to the folder. */
  public void addDirectory(File directory) throws IOException {
    addDirectory(directory.toPath());
  }

  public void addDirectory(Path directory) throws IOException {
    try (var files = Files.walk(directory)) {
      for (Path file : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
        addFile(directory.relativize(file).toString().replace('\\', '/'), file);
      }
    }
  }
}
