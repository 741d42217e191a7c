/*
 * Loads a whole plist into memory, chooses the binary or XML driver from its first bytes, and
 * parses the in-memory copy. The File and Path overloads open the file and delegate to the stream
 * reader. The safe variants turn read and format errors into null with a warning, so callers test
 * for null instead of catching exceptions.
 */
package com.jetbrains.cidr.xcode.plist;

import com.intellij.openapi.util.io.StreamUtil;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a plist in either form, telling binary from XML by the "bplist" header.
 */
public final class PlistDriver {
  private static final byte[] BINARY_MAGIC = "bplist".getBytes(StandardCharsets.US_ASCII);

  private PlistDriver() {
  }

  @NotNull
  public static Plist readAnyFormat(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    final byte[] bytes = StreamUtil.loadFromStream(stream);
    // Only input that starts with the six header bytes counts as binary. Anything else, including
    // an empty stream, goes to the XML driver.
    final boolean binary = bytes.length >= BINARY_MAGIC.length &&
                           Arrays.equals(Arrays.copyOf(bytes, BINARY_MAGIC.length), BINARY_MAGIC);
    final PlistDriverBase driver = binary ? new BinaryPlistDriver() : new XMLPlistDriver();
    return driver.read(new ByteArrayInputStream(bytes));
  }

  @NotNull
  public static Plist readAnyFormat(@NotNull Path file) throws IOException, InvalidSpecException {
    // The stream is closed here even when parsing throws.
    try (InputStream stream = Files.newInputStream(file)) {
      return readAnyFormat(stream);
    }
  }

  @NotNull
  public static Plist readAnyFormat(@NotNull File file) throws IOException, InvalidSpecException {
    return readAnyFormat(file.toPath());
  }

  /**
   * Null when the file is missing or cannot be read as a plist; the cause is logged.
   */
  @Nullable
  public static Plist readAnyFormatSafe(@NotNull Path file) {
    // A missing path or a directory yields null without a log entry; only read and parse failures
    // are logged.
    if (!Files.isRegularFile(file)) return null;
    try {
      return readAnyFormat(file);
    }
    catch (IOException | InvalidSpecException e) {
      XCLog.LOG.warn("Cannot read plist " + file + ": " + e.getMessage());
      return null;
    }
  }

  @Nullable
  public static Plist readAnyFormatSafe(@NotNull File file) {
    return readAnyFormatSafe(file.toPath());
  }

  @Nullable
  public static Plist readAnyFormatSafe(@NotNull InputStream stream) {
    try {
      return readAnyFormat(stream);
    }
    catch (IOException | InvalidSpecException e) {
      XCLog.LOG.warn("Cannot read plist: " + e.getMessage());
      return null;
    }
  }
}
