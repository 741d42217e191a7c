/*
 * Fills a map with descending key order and ascending value order, and checks the key order, the
 * sorted values under one key and the empty list under a key added alone.
 */
package com.jetbrains.rider.utils

import com.jetbrains.rider.utils.collections.SortedOneToSortedListMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SortedOneToSortedListMapTest {
  @Test
  fun `values are kept sorted under keys in the key order, a key alone holds none`() {
    val map = SortedOneToSortedListMap<String, Int>(reverseOrder(), naturalOrder())
    map.put("a", 3)
    map.put("b", 2)
    map.put("a", 1)
    map.putKey("c")
    assertEquals(listOf("c", "b", "a"), map.keys.toList())
    assertEquals(listOf(1, 3), map["a"]!!.toList())
    assertEquals(emptyList<Int>(), map["c"]!!.toList())
  }
}
