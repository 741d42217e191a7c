// Stand-in for the host platform's HtmlBuilder.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder myBuilder = new StringBuilder();

  public HtmlBuilder append(String text) {
    myBuilder.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    return this;
  }

  public HtmlBuilder br() {
    myBuilder.append("<br/>");
    return this;
  }

  public boolean isEmpty() {
    return myBuilder.length() == 0;
  }

  public String toString() {
    return myBuilder.toString();
  }

  public String wrapWithHtmlBody() {
    return "<html><body>" + myBuilder + "</body></html>";
  }
}
