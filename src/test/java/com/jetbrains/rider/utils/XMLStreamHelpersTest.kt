/*
 * Writes a small element tree through the helper DSL into a StringWriter and compares the exact
 * XML text that comes out.
 */
package com.jetbrains.rider.utils

import com.jetbrains.rider.utils.XMLStreamHelpers.attribute
import com.jetbrains.rider.utils.XMLStreamHelpers.element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.StringWriter
import javax.xml.stream.XMLOutputFactory

class XMLStreamHelpersTest {
  @Test
  fun `characters XML forbids are dropped, and only values that are not plain words go into CDATA`() {
    val text = StringWriter()
    val writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text)
    XMLStreamHelpers.xmlSteamWriter(writer) {
      element("Report") {
        attribute("Path", "C:/Work/a\u0001b\uD800.cs")
        element("Version", "2024.1 (build 241.1)")
        element("Message", "x < y\u0000 & z")
      }
    }
    writer.close()
    // The NUL in the message is dropped too, and the message goes into CDATA while the version
    // stays plain text.
    assertEquals("<Report Path=\"C:/Work/ab.cs\"><Version>2024.1 (build 241.1)</Version><Message><![CDATA[x < y & z]]></Message></Report>", text.toString())
  }
}
