// Stand-in for the host platform's XmlSerializerUtil: copies the serialized properties of one bean onto another.
package com.intellij.util.xmlb

object XmlSerializerUtil {
  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    if (from === to) return
    for (accessor in XmlSerializer.accessors(from.javaClass)) accessor.set(to, accessor.get(from))
  }
}
