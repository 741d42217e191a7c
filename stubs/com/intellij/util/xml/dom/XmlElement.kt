// Stand-in for the host platform's read-only XML element.
package com.intellij.util.xml.dom

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class XmlElement(val name: String, val attributes: Map<String, String>, val children: List<XmlElement>, val content: String?) {
  fun getAttributeValue(name: String): String? = attributes[name]
  fun getChild(name: String): XmlElement? = children.firstOrNull { it.name == name }
  fun children(name: String): Sequence<XmlElement> = children.asSequence().filter { it.name == name }

  companion object {
    /** Reads an XML resource; an empty element when there is none. */
    @JvmStatic
    fun fromResource(loader: ClassLoader, path: String): XmlElement {
      val stream = loader.getResourceAsStream(path) ?: return XmlElement("component", emptyMap(), emptyList(), null)
      return stream.use { of(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
    }

    private fun of(e: Element): XmlElement {
      val kids = (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>().map(::of)
      val attrs = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
      return XmlElement(e.tagName, attrs, kids, e.textContent?.trim()?.takeIf { kids.isEmpty() })
    }
  }
}
