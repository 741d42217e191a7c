/*
 * Converts between the backend's code-style option models and the plain values a value cell works
 * with. getValue unwraps an option's current value by its kind, and setValue casts an edited value
 * back to that kind's type and stores it. The two work as a pair: an enum option reads out as an
 * EnumWithValue, and setValue takes that back as well as a bare Int.
 */
package com.jetbrains.rider.settings.tree

import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleFlaggedEnumOption
import com.jetbrains.rd.ide.model.CodeStyleFlags
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.CodeStyleOrderedCollectionOption
import com.jetbrains.rd.ide.model.CodeStyleStringOption
import com.jetbrains.rider.model.EnumWithValue

/** Reads an option's value as the value column shows it, and writes an edited value back into the option. */
class CodeStyleOptionValueChanger {
  /** An enum option's value is its EnumWithValue; the others are their plain values. */
  fun getValue(option: CodeStyleOptionBase): Any? = when (option) {
    is CodeStyleBoolOption -> option.value.valueOrNull
    is CodeStyleEnumOption -> option.value.valueOrNull?.let { v -> option.possibleValues.firstOrNull { it.value == v } }
    is CodeStyleFlaggedEnumOption -> option.value.valueOrNull
    is CodeStyleNumericOption -> option.value.valueOrNull
    is CodeStyleStringOption -> option.value.valueOrNull
    is CodeStyleOrderedCollectionOption -> option.value.valueOrNull
    else -> null
  }

  /**
   * Each cast assumes the value matches the option's kind, so a mismatched value throws
   * ClassCastException.
   */
  @Suppress("UNCHECKED_CAST")
  fun setValue(option: CodeStyleOptionBase, value: Any) {
    // A numeric value is clamped to the option's range: 12 with min 0 and max 8 stores 8. An
    // option of any other kind is left unchanged.
    when (option) {
      is CodeStyleBoolOption -> option.value.set(value as Boolean)
      is CodeStyleEnumOption -> option.value.set(if (value is EnumWithValue) value.value else value as Int)
      is CodeStyleFlaggedEnumOption -> option.value.set(value as CodeStyleFlags)
      is CodeStyleNumericOption -> option.value.set((value as Number).toInt().coerceIn(option.min, option.max))
      is CodeStyleStringOption -> option.value.set(value as String)
      is CodeStyleOrderedCollectionOption -> option.value.set(value as List<String>)
    }
  }
}
