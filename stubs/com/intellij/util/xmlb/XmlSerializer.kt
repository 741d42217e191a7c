// Stand-in for the host platform's XmlSerializer: a bean's public fields and read-write properties of plain
// types (booleans, numbers, strings, enums) written as <option name=".." value=".."/> elements and read back.
package com.intellij.util.xmlb

import org.jdom.Element
import java.lang.reflect.Method
import java.lang.reflect.Modifier

object XmlSerializer {
  class Accessor(val name: String, val type: Class<*>, val get: (Any) -> Any?, val set: (Any, Any?) -> Unit)

  private fun plain(type: Class<*>) = type.isPrimitive || type == String::class.java || type.isEnum ||
                                      Number::class.java.isAssignableFrom(type) || type == java.lang.Boolean::class.java

  /**
   * Reads no annotations, so an OptionTag name or a transient mark changes nothing here, and only
   * plain-typed members count; the platform's serializer honours those annotations and also writes
   * collections, maps and nested beans.
   */
  @JvmStatic
  fun accessors(aClass: Class<*>): List<Accessor> {
    val result = LinkedHashMap<String, Accessor>()
    for (field in aClass.fields) {
      if (Modifier.isStatic(field.modifiers) || Modifier.isFinal(field.modifiers) || !plain(field.type)) continue
      result[field.name] = Accessor(field.name, field.type, { field.get(it) }, { bean, value -> field.set(bean, value) })
    }
    val methods = aClass.methods.filter { !Modifier.isStatic(it.modifiers) }
    for (getter in methods) {
      if (getter.parameterCount != 0 || !plain(getter.returnType)) continue
      val name = propertyName(getter) ?: continue
      val setter = methods.firstOrNull { it.name == "set" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == 1 && it.parameterTypes[0] == getter.returnType } ?: continue
      result.putIfAbsent(name, Accessor(name, getter.returnType, { getter.invoke(it) }, { bean, value -> setter.invoke(bean, value) }))
    }
    return result.values.sortedBy { it.name }
  }

  private fun propertyName(getter: Method): String? = when {
    getter.name.startsWith("get") && getter.name.length > 3 && getter.name != "getClass" -> getter.name.substring(3).replaceFirstChar(Char::lowercase)
    getter.name.startsWith("is") && getter.name.length > 2 && getter.returnType == java.lang.Boolean.TYPE -> getter.name.substring(2).replaceFirstChar(Char::lowercase)
    else -> null
  }

  @JvmStatic
  fun serializeInto(bean: Any, element: Element) {
    for (accessor in accessors(bean.javaClass)) {
      val value = accessor.get(bean) ?: continue
      element.addContent(Element("option").setAttribute("name", accessor.name).setAttribute("value", if (value is Enum<*>) value.name else value.toString()))
    }
  }

  @JvmStatic
  fun deserializeInto(bean: Any, element: Element) {
    val byName = accessors(bean.javaClass).associateBy { it.name }
    for (option in element.getChildren("option").filterIsInstance<Element>()) {
      val accessor = byName[option.getAttributeValue("name")] ?: continue
      val text = option.getAttributeValue("value") ?: continue
      accessor.set(bean, convert(text, accessor.type))
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun convert(text: String, type: Class<*>): Any? = when (type) {
    java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> text.toBoolean()
    Integer.TYPE, Integer::class.java -> text.toInt()
    java.lang.Long.TYPE, java.lang.Long::class.java -> text.toLong()
    java.lang.Double.TYPE, java.lang.Double::class.java -> text.toDouble()
    java.lang.Float.TYPE, java.lang.Float::class.java -> text.toFloat()
    String::class.java -> text
    else -> if (type.isEnum) (type.enumConstants as Array<Enum<*>>).firstOrNull { it.name == text } else null
  }
}
