package com.jetbrains.rider.settings.util

import java.awt.Color

/** Makes the backend's severity colours fit a cell: the colour laid over white at the given strength. */
class ColorUtil {
  fun convertColor(color: Color, strength: Double = 1.0): Color {
    val alpha = color.alpha / 255.0 * strength
    fun mix(channel: Int) = (channel * alpha + 255 * (1 - alpha)).toInt().coerceIn(0, 255)
    return Color(mix(color.red), mix(color.green), mix(color.blue))
  }
}
