// Stand-in for the host client's text helpers: the lengths of the common start and end of two texts.
package com.jetbrains.rdclient.util

/** How many characters [a] and [b] share at their start. */
fun getCommonPrefixLength(a: CharSequence, b: CharSequence): Int {
  val max = minOf(a.length, b.length)
  var i = 0
  while (i < max && a[i] == b[i]) i++
  return i
}

/** How many characters [a] and [b] share at their end, not counting the first [prefixLength] of either. */
fun getCommonSuffixLength(a: CharSequence, b: CharSequence, prefixLength: Int): Int {
  val max = minOf(a.length, b.length) - prefixLength
  var i = 0
  while (i < max && a[a.length - 1 - i] == b[b.length - 1 - i]) i++
  return i
}

@JvmName("commonPrefixLength")
fun CharSequence.getCommonPrefixLength(other: CharSequence): Int = getCommonPrefixLength(this, other)

@JvmName("commonSuffixLength")
fun CharSequence.getCommonSuffixLength(other: CharSequence, prefixLength: Int): Int = getCommonSuffixLength(this, other, prefixLength)
