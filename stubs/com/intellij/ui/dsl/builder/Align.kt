// Stand-in for the host platform's UI DSL's horizontal alignment of cells and the client properties its layout reads.
package com.intellij.ui.dsl.builder

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

/** Client properties of a component that the DSL's layout reads. */
enum class DslComponentProperty { VERTICAL_COMPONENT_GAP }

/** Whether a component gets a gap above and below it. */
data class VerticalComponentGap(val top: Boolean = false, val bottom: Boolean = false) {
  companion object {
    @JvmField val BOTH = VerticalComponentGap(top = true, bottom = true)
  }
}
