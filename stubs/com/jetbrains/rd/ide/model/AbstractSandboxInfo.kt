// Stand-in for the host's protocol model base of sandbox descriptions (documents shown in place of a file).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.string.IPrintable

abstract class AbstractSandboxInfo : IPrintable {
  /** The typed characters no typing assistance may act on in the sandbox; null when all may. */
  open val disableTypingAssists: List<Char>? get() = null

  /** Whether the backend may not take typing actions (Enter, Backspace and the like) in the sandbox. */
  open val disableTypingActions: Boolean get() = false
}
