package com.jetbrains.rider.editors.virtualFormat

// A simple array-backed (start,end) set for non-overlapping ranges.
// Not optimized for a huge number of ranges.
// Does not support text-updates, intersections are not allowed.
class DisjointIntervalNonUpdatingArraySet {
  private var myRanges = mutableListOf<Pair<Int, Int>>()

  fun add(start: Int, end: Int) {
    // Matches equal starts only; a hit means this start already exists.
    val i = myRanges.binarySearch { compareStartForInsert(start, it) }
    if (i >= 0) throw IllegalArgumentException("Overlapping ranges are not supported :: Intersection at $start during add()")
    // Insertion point keeps starts sorted: starts [0, 10], adding 5 gives i = -2, index 1.
    myRanges.add(-(i + 1), start to end)
  }

  fun findSingleRangeAt(start: Int): Pair<Int, Int>? {
    // Finds only a range starting exactly here.
    val i = myRanges.binarySearch { compareStartForLookup(start, it) }
    if (i < 0) return null
    return myRanges[i]
  }

  fun clear() {
    myRanges = mutableListOf()
  }

  fun reinitFromSeq(rangesSeq: Sequence<Pair<Int, Int>>) {
    myRanges = rangesSeq.sortedBy { it.first }.toMutableList()

  }

  private fun compareStartForInsert(i: Int, range: Pair<Int, Int>) =
    range.first.compareTo(i)

  private fun compareStartForLookup(i: Int, range: Pair<Int, Int>) =
    range.first.compareTo(i)
}
