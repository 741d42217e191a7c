// Stand-in for the host platform's Kotlin string helpers.
package com.intellij.util.text

/** Null for a null or empty string (or a blank one, with [nullizeSpaces]). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
