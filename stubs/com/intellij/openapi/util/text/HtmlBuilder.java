// Stand-in for the host platform's HtmlBuilder.
package com.intellij.openapi.util.text;

public final class HtmlBuilder {
  private final StringBuilder myBuilder = new StringBuilder();

  public HtmlBuilder append(String text) {
    myBuilder.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    return this;
  }

  public HtmlBuilder append(HtmlBuilder other) {
    myBuilder.append(other.myBuilder);
    return this;
  }

  public HtmlBuilder append(HtmlChunk chunk) {
    myBuilder.append(chunk);
    return this;
  }

  /** What was built, inside an element. */
  public HtmlChunk.Element wrapWith(HtmlChunk.Element element) {
    return element.child(HtmlChunk.raw(myBuilder.toString()));
  }

  public HtmlChunk.Element wrapWith(String tag) {
    return wrapWith(HtmlChunk.tag(tag));
  }

  public HtmlBuilder appendRaw(String html) {
    myBuilder.append(html);
    return this;
  }

  public HtmlBuilder appendLink(String href, String text) {
    myBuilder.append("<a href=\"").append(href.replace("\"", "&quot;")).append("\">");
    return append(text).appendRaw("</a>");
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
