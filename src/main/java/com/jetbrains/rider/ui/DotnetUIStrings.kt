package com.jetbrains.rider.ui

/**
 * A label of the .NET UI as the IDE shows it: the backend marks a mnemonic with `&` and writes a literal
 * ampersand as `&&`; the marks are dropped and `&&` becomes `&`.
 */
fun String.dotnetUIStringToIdea(): String {
  val result = StringBuilder(length)
  var i = 0
  while (i < length) {
    val c = this[i]
    if (c == '&' && i + 1 < length) {
      // the character after the mark is kept; after a doubled mark that is the ampersand itself
      result.append(this[i + 1])
      i += 2
      continue
    }
    if (c != '&') result.append(c)
    i++
  }
  return result.toString()
}
