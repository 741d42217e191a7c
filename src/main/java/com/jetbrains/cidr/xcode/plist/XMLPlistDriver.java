/*
 * Reads XML plists through one shared generic helper that builds plain plist dictionaries. Writes
 * them back under a plist root element with version 1.0, the standard doctype, and tab-indented
 * UTF-8 output. Every external entity the parser asks for is resolved to the same local resource.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

/**
 * Reads and writes XML plists. The plist DTD is served from the bundled copy, so no document is
 * fetched while reading.
 */
public class XMLPlistDriver extends PlistDriverBase {
  private static final String DTD_URL = "http://www.apple.com/DTDs/PropertyList-1.0.dtd";
  private static final String DTD_ID = "-//Apple//DTD PLIST 1.0//EN";
  private static final String DTD_RESOURCE = "/schemas/PropertyList-1.0.dtd";

  private static final XMLPlistDriverImpl<Plist> IMPL = new XMLPlistDriverImpl<>() {
    @NotNull
    @Override
    protected Plist createDict() {
      return new Plist();
    }
  };

  @NotNull
  @Override
  public Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    return IMPL.doRead(() -> createBuilder().build(stream).getRootElement());
  }

  @NotNull
  static SAXBuilder createBuilder() {
    // The false argument turns validation off, so the DTD is only read for its declarations and
    // the document is not checked against it.
    final SAXBuilder builder = new SAXBuilder(false);
    builder.setEntityResolver((publicId, systemId) -> {
      final InputStream dtd = XMLPlistDriver.class.getResourceAsStream(DTD_RESOURCE);
      // If the resource is missing, an empty stream stands in, so the parser still gets a local
      // source instead of following the system id.
      return new InputSource(dtd != null ? dtd : InputStream.nullInputStream());
    });
    return builder;
  }

  @Override
  public void write(@NotNull Plist plist, @NotNull OutputStream stream) throws IOException {
    final Element root = new Element("plist");
    root.setAttribute("version", "1.0");
    root.addContent(XMLPlistDriverImpl.elementWithObject(plist));
    final Document document = new Document(root, new DocType("plist", DTD_ID, DTD_URL));
    // The fixed tab indent and \n separators keep the written file byte-identical on every
    // operating system.
    final Format format = Format.getPrettyFormat().setIndent("\t").setEncoding("UTF-8").setLineSeparator("\n");
    new XMLOutputter(format).output(document, stream);
  }
}
