// Stand-in for the host's range shifter: maps a range or offset of an older document version to the current one.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion

interface IDocumentRangeShifter {
  /** The range in the current text, or null when it cannot be mapped. */
  fun shiftRange(v: AbstractDocumentVersion, range: TextRange, isVerifiable: Boolean, isGreedyToLeft: Boolean, isGreedyToRight: Boolean): TextRange?

  /** The offset in the current text, or -1 when it cannot be mapped. */
  fun shiftOnePoint(v: AbstractDocumentVersion, offset: Int, isStickingToRight: Boolean): Int
}
