/*
 * Describes the enum renderer to assistive technology in a minimal way: its text is the name and
 * its role is combo box.
 */
package com.jetbrains.rider.settings.tree.renderers

import java.util.Locale
import javax.accessibility.Accessible
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleRole
import javax.accessibility.AccessibleStateSet

/** The enum renderer read out as a combo box showing its text. */
class EnumRendererAccessibleContextLazyClosure1x1(private val renderer: EnumRenderer) : AccessibleContext() {
  override fun getAccessibleName(): String? = renderer.text
  override fun getAccessibleRole(): AccessibleRole = AccessibleRole.COMBO_BOX
  /**
   * Reports no states and no children, and -1 to mean no known position in a parent.
   */
  override fun getAccessibleStateSet(): AccessibleStateSet = AccessibleStateSet()
  override fun getAccessibleIndexInParent(): Int = -1
  override fun getAccessibleChildrenCount(): Int = 0
  override fun getAccessibleChild(i: Int): Accessible? = null
  /**
   * Follows the renderer's locale.
   */
  override fun getLocale(): Locale = renderer.locale
}
