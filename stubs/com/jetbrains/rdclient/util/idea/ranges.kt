// Stand-in for the host client's text-range helpers of protocol models.
package com.jetbrains.rdclient.util.idea

import com.jetbrains.resharper.model.RdTextRange

/** The empty range at [offset]. */
fun RdTextRange.Companion.fromOffset(offset: Int): RdTextRange = RdTextRange(offset, offset)
