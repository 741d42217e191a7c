// Stand-in for the host platform's XmlStringUtil: HTML wrapping of message text.
package com.intellij.xml.util;

public final class XmlStringUtil {
  private XmlStringUtil() {
  }

  public static String wrapInHtml(CharSequence text) {
    return "<html>" + text + "</html>";
  }

  /** [text] with the XML special characters as entities. */
  public static String escapeString(String text) {
    return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
