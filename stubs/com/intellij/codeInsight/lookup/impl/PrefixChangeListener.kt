// Stand-in for the host platform's PrefixChangeListener: told before and after a character is typed into a lookup.
package com.intellij.codeInsight.lookup.impl

interface PrefixChangeListener {
  fun beforeAppend(c: Char) {}

  fun afterAppend(c: Char) {}
}
