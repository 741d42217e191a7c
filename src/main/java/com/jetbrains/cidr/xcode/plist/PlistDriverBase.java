/*
 * Subclasses supply stream-based reading and writing. The file overloads here open a buffered
 * stream on the file, pass it on, and close it afterwards, even on error. Writing uses the default
 * open options, so an existing file is truncated and replaced.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes one plist format over streams; files are opened here.
 */
public abstract class PlistDriverBase {
  @NotNull
  public abstract Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException;

  public abstract void write(@NotNull Plist plist, @NotNull OutputStream stream) throws IOException;

  @NotNull
  public Plist read(@NotNull File file) throws IOException, InvalidSpecException {
    try (InputStream stream = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
      return read(stream);
    }
  }

  public void write(@NotNull Plist plist, @NotNull File file) throws IOException {
    try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
      write(plist, stream);
    }
  }
}
