/*
 * Converts between an in-memory settings map (KeyPathComponents to PredefinedValue) and JDOM child
 * elements that carry name, type and value attributes. Five type tags are handled: string, int,
 * long, bool and double. NullValue marks a deleted entry. cleanSettingsByKeys turns matching
 * entries into NullValue, and writeSettingsToElement leaves them out, so reading the written
 * element back drops those keys.
 */
package com.jetbrains.rider.settings

import com.jetbrains.rd.ide.model.BooleanValue
import com.jetbrains.rd.ide.model.DoubleValue
import com.jetbrains.rd.ide.model.IntegerValue
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.LongValue
import com.jetbrains.rd.ide.model.NullValue
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.StringValue
import org.jdom.Element

class RiderBackendSettingsSerializer {

  companion object {
    fun readSettingsFromElement(data: MutableMap<KeyPathComponents, PredefinedValue>, element: Element?) {
      // A null element does nothing, and children that are not elements are ignored.
      element?.children?.filterIsInstance<Element>()?.forEach {
        val key = it.getAttribute("name")?.value
        val type = it.getAttribute("type")?.value
        val value = it.getAttribute("value")?.value

        // An option missing any of the three attributes is skipped silently.
        if (key == null || type == null || value == null) return@forEach

        // An unknown type tag skips the option. A malformed number, such as type "int" with value
        // "abc", throws and stops the loop. Bool is true only for "true" in any letter case, so
        // "yes" reads as false.
        val predefined = when (type) {
          "string" -> StringValue(value)
          "int" -> IntegerValue(value.toInt())
          "long" -> LongValue(value.toLong())
          "bool" -> BooleanValue(value.equals("true", true))
          "double" -> DoubleValue(value.toDouble())
          else -> null
        } ?: return@forEach

        // If two options share a name, the later one wins.
        data[KeyPathComponents(key)] = predefined
      }
    }

    fun writeSettingsToElement(data: Map<KeyPathComponents, PredefinedValue>, childElement: Element) {

      data.forEach { (key, value) ->
        if (value is NullValue) return@forEach
        // The element is attached before its attributes are set. A value of any other type is left
        // with only a name and no type, so reading it back skips it.
        val child = Element("option")
        childElement.addContent(child)

        child.setAttribute("name", key.rawKey)
        when (value) {
          is StringValue -> {
            child.setAttribute("value", value.value)
            child.setAttribute("type", "string")
          }

          is IntegerValue -> {
            child.setAttribute("value", value.value.toString())
            child.setAttribute("type", "int")
          }

          is LongValue -> {
            child.setAttribute("value", value.value.toString())
            child.setAttribute("type", "long")
          }

          is BooleanValue -> {
            val boolString = if (value.value) "true" else "false"
            child.setAttribute("value", boolString)
            child.setAttribute("type", "bool")
          }

          is DoubleValue -> {
            child.setAttribute("value", value.value.toString())
            child.setAttribute("type", "double")
          }
          else -> { }
        }
      }
    }

    /**
     * Matching entries keep their keys but their values become NullValue, so a later write omits
     * them.
     */
    fun cleanSettingsByKeys(applicationSettings: MutableMap<KeyPathComponents, PredefinedValue>, filter: (String) -> Boolean) {
      applicationSettings.forEach { (path, _) ->
        if (filter(path.rawKey)) {
          applicationSettings[path] = NullValue()
        }
      }
    }
  }
}
