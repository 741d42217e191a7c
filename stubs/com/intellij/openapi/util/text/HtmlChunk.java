// Stand-in for the host platform's HtmlChunk: a piece of HTML, plain text (escaped) or an element around other pieces.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class HtmlChunk {
  public static HtmlChunk text(String text) {
    return new HtmlChunk() {
      @Override
      public String toString() {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      }
    };
  }

  public static HtmlChunk raw(String html) {
    return new HtmlChunk() {
      @Override
      public String toString() {
        return html;
      }
    };
  }

  public static Element tag(String name) {
    return new Element(name, "", List.of());
  }

  public static Element body() {
    return tag("body");
  }

  public static Element html() {
    return tag("html");
  }

  /** This chunk inside an element of [tag]. */
  public Element wrapWith(String tag) {
    return tag(tag).child(this);
  }

  public Element wrapWith(Element element) {
    return element.child(this);
  }

  /** An element: its tag, attributes (as written) and children. */
  public static final class Element extends HtmlChunk {
    private final String myTag;
    private final String myAttributes;
    private final List<HtmlChunk> myChildren;

    private Element(String tag, String attributes, List<HtmlChunk> children) {
      myTag = tag;
      myAttributes = attributes;
      myChildren = children;
    }

    public Element attr(String name, String value) {
      return new Element(myTag, myAttributes + " " + name + "=\"" + value.replace("\"", "&quot;") + "\"", myChildren);
    }

    public Element style(String style) {
      return attr("style", style);
    }

    public Element child(HtmlChunk chunk) {
      List<HtmlChunk> children = new ArrayList<>(myChildren);
      children.add(chunk);
      return new Element(myTag, myAttributes, children);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("<").append(myTag).append(myAttributes).append(">");
      for (HtmlChunk child : myChildren) result.append(child);
      return result.append("</").append(myTag).append(">").toString();
    }
  }
}
