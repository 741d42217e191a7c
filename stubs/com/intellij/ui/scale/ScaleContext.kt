// Stand-in for the host platform's ScaleContext: how many device pixels a user-space pixel takes (1 on this headless host).
package com.intellij.ui.scale

class ScaleContext private constructor(val scale: Double) {
  companion object {
    @JvmStatic
    fun create(): ScaleContext = ScaleContext(1.0)
  }
}
