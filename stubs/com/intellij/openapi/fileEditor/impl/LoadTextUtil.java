// Stand-in for the host platform's LoadTextUtil: file bytes to text.
package com.intellij.openapi.fileEditor.impl;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;

public final class LoadTextUtil {
  private LoadTextUtil() {
  }

  /** Decodes bytes, honouring a byte order mark over [charset], with line ends made "\n". */
  public static CharSequence getTextByBinaryPresentation(byte[] bytes, Charset charset) {
    int skip = 0;
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
      charset = StandardCharsets.UTF_8;
      skip = 3;
    }
    else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
      charset = StandardCharsets.UTF_16LE;
      skip = 2;
    }
    else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
      charset = StandardCharsets.UTF_16BE;
      skip = 2;
    }
    String text = new String(bytes, skip, bytes.length - skip, charset);
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }


  public static CharSequence getTextByBinaryPresentation(byte[] bytes, VirtualFile file) {
    final Charset bomCharset = CharsetToolkit.guessFromBOM(bytes);
    if (bomCharset != null) {
      final int bom = CharsetToolkit.getBOMLength(bytes, bomCharset);
      return new String(bytes, bom, bytes.length - bom, bomCharset);
    }
    return new String(bytes, file.getCharset());
  }

  public static void clearCharsetAutoDetectionReason(VirtualFile file) {
  }

  /** Sets the file's charset and byte order mark from a byte order mark at the start of [content], when it has one. */
  public static void detectCharsetAndSetBOM(VirtualFile file, byte[] content, com.intellij.openapi.fileTypes.FileType fileType) {
    Charset bomCharset = CharsetToolkit.guessFromBOM(content);
    if (bomCharset == null) {
      file.setBOM(null);
      return;
    }
    file.setBOM(java.util.Arrays.copyOf(content, CharsetToolkit.getBOMLength(content, bomCharset)));
    file.setCharset(bomCharset);
  }
}
