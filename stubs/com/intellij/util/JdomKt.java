// Stand-in for the host platform's JDOM helpers.
package com.intellij.util;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.IOException;
import java.io.StringReader;

public final class JdomKt {
  private JdomKt() {
  }

  public static Element loadElementAndKeepBoundaryWhitespace(CharSequence text) throws JDOMException, IOException {
    final SAXBuilder builder = new SAXBuilder(false);
    builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
    return builder.build(new StringReader(text.toString())).getRootElement();
  }
}
