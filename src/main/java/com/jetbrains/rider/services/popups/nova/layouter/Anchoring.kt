package com.jetbrains.rider.services.popups.nova.layouter

/**
 * Where a popup goes along one axis, against an anchor's span [start, end]: before it (NearOutside), from its start
 * (NearInside), up to its end (FarInside), after it (FarOutside), or in its middle (Center).
 */
enum class Anchoring {
  NearOutside,
  NearInside,
  Center,
  FarInside,
  FarOutside;

  /** Where a popup of [size] starts against the span from [start] to [end]. */
  fun place(start: Int, end: Int, size: Int): Int = when (this) {
    NearOutside -> start - size
    NearInside -> start
    Center -> start + (end - start - size) / 2
    FarInside -> end - size
    FarOutside -> end
  }
}

/** A placement along both axes. */
data class Anchoring2D(val horizontal: Anchoring, val vertical: Anchoring)
