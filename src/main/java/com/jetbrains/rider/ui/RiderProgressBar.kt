package com.jetbrains.rider.ui

import javax.swing.JProgressBar

/** A progress bar set by the fraction done, from 0 to 1. */
class RiderProgressBar : JProgressBar(0, STEPS) {
  var fraction: Double
    get() = value.toDouble() / STEPS
    set(fraction) {
      value = (fraction.coerceIn(0.0, 1.0) * STEPS).toInt()
    }

  private companion object {
    const val STEPS = 1000
  }
}
