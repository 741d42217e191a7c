// Stand-in for the host platform's ElementPattern: a condition an object (a PSI element, a character) may match.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean

  fun accepts(o: Any?, context: ProcessingContext?): Boolean
}
