// Stand-in for the host platform's LoadTextUtil: text of file bytes in the file's charset, a byte
// order mark taking precedence.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;

public final class LoadTextUtil {
  private LoadTextUtil() {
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
}
