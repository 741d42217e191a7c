// Stand-in for the host platform's PaintUtil: user-space values turned to device pixels and aligned to them.
package com.intellij.ui.paint

import com.intellij.ui.scale.ScaleContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

object PaintUtil {
  enum class RoundingMode { FLOOR, CEIL, ROUND }

  @JvmStatic
  fun devValue(usrValue: Double, ctx: ScaleContext): Double = usrValue * ctx.scale

  /** [usrValue] moved to the device pixel grid as [mode] says, back in user space. */
  @JvmStatic
  fun alignToInt(usrValue: Double, ctx: ScaleContext, mode: RoundingMode, invMode: RoundingMode?): Double {
    val dev = devValue(usrValue, ctx)
    val aligned = when (mode) {
      RoundingMode.FLOOR -> floor(dev)
      RoundingMode.CEIL -> ceil(dev)
      RoundingMode.ROUND -> round(dev)
    }
    return aligned / ctx.scale
  }
}
