// Stand-in for the host platform's XmlUtil: escaping text for XML and HTML.
package com.intellij.xml.util;

public final class XmlUtil {
  private XmlUtil() {
  }

  public static String escape(String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<' -> result.append("&lt;");
        case '>' -> result.append("&gt;");
        case '&' -> result.append("&amp;");
        case '"' -> result.append("&quot;");
        case '\'' -> result.append("&#39;");
        default -> result.append(c);
      }
    }
    return result.toString();
  }
}
