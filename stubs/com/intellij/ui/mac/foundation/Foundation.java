// Stand-in for the host platform's Foundation bridge. Off macOS there is no Objective-C runtime; the
// string encodings table (NSStringEncoding numbers and the IANA charset names they stand for) is
// answered from the documented constants.
package com.intellij.ui.mac.foundation;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Foundation {
  private static final Map<Long, String> ENCODINGS = new LinkedHashMap<>();

  static {
    ENCODINGS.put(1L, "US-ASCII");
    ENCODINGS.put(3L, "EUC-JP");
    ENCODINGS.put(4L, "UTF-8");
    ENCODINGS.put(5L, "ISO-8859-1");
    ENCODINGS.put(8L, "Shift_JIS");
    ENCODINGS.put(9L, "ISO-8859-2");
    ENCODINGS.put(10L, "UTF-16");
    ENCODINGS.put(11L, "windows-1251");
    ENCODINGS.put(12L, "windows-1252");
    ENCODINGS.put(13L, "windows-1253");
    ENCODINGS.put(14L, "windows-1254");
    ENCODINGS.put(15L, "windows-1250");
    ENCODINGS.put(21L, "ISO-2022-JP");
    ENCODINGS.put(30L, "x-MacRoman");
    ENCODINGS.put(0x90000100L, "UTF-16BE");
    ENCODINGS.put(0x94000100L, "UTF-16LE");
    ENCODINGS.put(0x8C000100L, "UTF-32");
    ENCODINGS.put(0x98000100L, "UTF-32BE");
    ENCODINGS.put(0x9C000100L, "UTF-32LE");
  }

  private Foundation() {
  }

  /**
   * The charset name of an NSStringEncoding number, or null for one not in the table.
   */
  public static String getEncodingName(long nsStringEncoding) {
    return ENCODINGS.get(nsStringEncoding);
  }

  /**
   * The NSStringEncoding number of a charset name (or alias), or -1 for one not in the table.
   */
  public static long getEncodingCode(String charsetName) {
    if (charsetName == null) return -1;
    String canonical = charsetName;
    try {
      canonical = Charset.forName(charsetName).name();
    }
    catch (IllegalArgumentException ignored) {
    }
    for (Map.Entry<Long, String> entry : ENCODINGS.entrySet()) {
      if (entry.getValue().equalsIgnoreCase(canonical) || entry.getValue().equalsIgnoreCase(charsetName)) return entry.getKey();
    }
    return -1;
  }
}
