/*
 * Round-trips a map of typed values through the serializer's JDOM form. Keys under B/ are cleaned
 * first, which leaves a NullValue in their place. The map is then written to an element, a
 * hand-made option of an unknown type is appended, and reading it back must give exactly the
 * non-null entries.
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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RiderBackendSettingsSerializerTest {
  @Test
  fun `values written to an element read back the same, cleaned keys and unknown types are dropped`() {
    // linkedMapOf keeps insertion order; there is one value of each value type, and the long,
    // 2^40, does not fit in an int.
    val data = linkedMapOf<KeyPathComponents, PredefinedValue>(
      key("A/S") to StringValue("x"), key("A/I") to IntegerValue(7), key("A/L") to LongValue(1L shl 40),
      key("A/B") to BooleanValue(true), key("A/D") to DoubleValue(0.5), key("B/Gone") to StringValue("y"))
    RiderBackendSettingsSerializer.cleanSettingsByKeys(data) { it.startsWith("B/") }
    assertEquals(NullValue(), data[key("B/Gone")])

    val element = Element("settings")
    RiderBackendSettingsSerializer.writeSettingsToElement(data, element)
    // An option whose type is color; the final equality holds only if reading skips it and adds no
    // entry.
    element.addContent(Element("option").setAttribute("name", "C/X").setAttribute("type", "color").setAttribute("value", "red"))
    val read = mutableMapOf<KeyPathComponents, PredefinedValue>()
    RiderBackendSettingsSerializer.readSettingsFromElement(read, element)

    // The cleaned key's NullValue does not come back from the element, so it is filtered out of
    // the expected map.
    assertEquals(data.filterValues { it !is NullValue }, read)
  }
}
