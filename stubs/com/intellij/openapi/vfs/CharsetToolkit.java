// Stand-in for the host platform's CharsetToolkit.
package com.intellij.openapi.vfs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetToolkit {
  private CharsetToolkit() {
  }

  public static Charset guessFromBOM(byte[] bytes) {
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) return StandardCharsets.UTF_8;
    if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) return StandardCharsets.UTF_16BE;
    if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) return StandardCharsets.UTF_16LE;
    return null;
  }

  /**
   * The bytes are ignored here, so UTF-8 always gives 3; the platform returns 0 unless the bytes
   * start with that charset's mark.
   */
  public static int getBOMLength(byte[] bytes, Charset charset) {
    if (charset == StandardCharsets.UTF_8) return 3;
    if (charset == StandardCharsets.UTF_16BE || charset == StandardCharsets.UTF_16LE) return 2;
    return 0;
  }

  public static Charset getDefaultSystemCharset() {
    return Charset.defaultCharset();
  }
}
