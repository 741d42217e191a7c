// Stand-in for the host platform's CharArrayUtil: helpers over char sequences.
package com.intellij.util.text

object CharArrayUtil {
  /** An immutable copy of [sequence] (the sequence itself when it is immutable already). */
  @JvmStatic
  fun createImmutableCharSequence(sequence: CharSequence): ImmutableCharSequence =
    sequence as? ImmutableCharSequence ?: StringImmutableCharSequence(sequence.toString())
}
