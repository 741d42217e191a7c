// Stand-in for the host platform's ImmutableCharSequence: a text that is never changed in place; cutting and joining make new ones.
package com.intellij.util.text

abstract class ImmutableCharSequence : CharSequence {
  abstract fun subtext(start: Int, end: Int): ImmutableCharSequence
  abstract fun concat(other: CharSequence): ImmutableCharSequence
}

/** An immutable text over a string. */
internal class StringImmutableCharSequence(private val text: String) : ImmutableCharSequence() {
  override val length: Int get() = text.length
  override fun get(index: Int): Char = text[index]
  override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = subtext(startIndex, endIndex)
  override fun subtext(start: Int, end: Int): ImmutableCharSequence = StringImmutableCharSequence(text.substring(start, end))
  override fun concat(other: CharSequence): ImmutableCharSequence = StringImmutableCharSequence(text + other)
  override fun equals(other: Any?) = other is StringImmutableCharSequence && other.text == text
  override fun hashCode() = text.hashCode()
  override fun toString() = text
}
