package com.jetbrains.rider.settings.foldings

import com.jetbrains.rider.settings.foldings.RiderCodeFoldingSettings.Companion.getSnapshot
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Folding options of one group of languages, each keyed by the highlighter attribute id of the
 * folding regions it collapses by default. [getSnapshot] reads the options of every group that a
 * [RiderCodeFoldingOptionsProvider] shows.
 */
abstract class RiderCodeFoldingSettings {
  /** An option: its attribute id, the checkbox text (null when the provider draws it itself) and its current value. */
  class FoldingOption(val attributeId: String, val title: String?, private val getter: () -> Boolean, private val setter: ((Boolean) -> Unit)?) {
    val isCollapsed: Boolean get() = getter()
    val isEditable: Boolean get() = setter != null
    fun set(value: Boolean) = requireNotNull(setter) { "Folding option $attributeId is read-only" }(value)
  }

  private val values = HashMap<String, Boolean>()
  private val myOptions = ArrayList<FoldingOption>()

  val options: List<FoldingOption> get() = myOptions

  private fun storedOption(attributeId: String, title: String?, default: Boolean): ReadWriteProperty<Any?, Boolean> {
    values[attributeId] = default
    myOptions += FoldingOption(attributeId, title, { values.getValue(attributeId) }, { values[attributeId] = it })
    return object : ReadWriteProperty<Any?, Boolean> {
      override fun getValue(thisRef: Any?, property: KProperty<*>) = values.getValue(attributeId)
      override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        values[attributeId] = value
      }
    }
  }

  /** An option shown as a checkbox with [title] on the folding page. */
  protected fun foldingCheckBox(attributeId: String, title: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
    storedOption(attributeId, title, default)

  /** An option whose checkbox the options provider draws itself (see RiderCodeFoldingOptionsProvider.appendCustomRows). */
  protected fun customPresentationFoldingOption(attributeId: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
    storedOption(attributeId, null, default)

  /** A read-only option that takes its value from another setting each time it is read. */
  protected fun delegatedFoldingOption(attributeId: String, value: () -> Boolean): ReadOnlyProperty<Any?, Boolean> {
    myOptions += FoldingOption(attributeId, null, value, null)
    return ReadOnlyProperty { _, _ -> value() }
  }

  companion object {
    /** The collapsed-by-default state of every attribute id the shown folding settings know, read once. */
    fun getSnapshot(): RiderFoldingSettingsSnapshot {
      val collapsed = HashMap<String, Boolean>()
      for (provider in RiderCodeFoldingOptionsProvider.providers()) {
        for (option in provider.settingsInstance.options) collapsed[option.attributeId] = option.isCollapsed
      }
      return RiderFoldingSettingsSnapshot(collapsed)
    }
  }
}

/** Folding options as they were when the snapshot was taken; an attribute id no option knows is not collapsed. */
class RiderFoldingSettingsSnapshot(private val collapsed: Map<String, Boolean>) {
  fun isCollapsed(attributeId: String): Boolean = collapsed[attributeId] ?: false
}
