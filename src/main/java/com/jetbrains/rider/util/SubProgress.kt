package com.jetbrains.rider.util

import com.intellij.openapi.progress.ProgressIndicator

/**
 * A part of this progress worth [portion] of it: the part's fraction (0..1) moves this one's by [portion] times
 * as much from where it stood when the part was made; texts and cancellation are this progress's own.
 */
fun ProgressIndicator.createSubProgress(portion: Double): ProgressIndicator {
  val parent = this
  val start = parent.fraction
  return object : ProgressIndicator by parent {
    private var own = 0.0
    override fun getFraction(): Double = own
    override fun setFraction(fraction: Double) {
      own = fraction
      parent.fraction = start + portion * fraction
    }
  }
}
