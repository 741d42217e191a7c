// Stand-in for the host platform's LSP customization: what of a server's signature help the IDE uses.
package com.intellij.platform.lsp.api.customization

abstract class LspSignatureHelpCustomizer

/** Signature help from this server is not used. */
object LspSignatureHelpDisabled : LspSignatureHelpCustomizer()

open class LspSignatureHelpSupport : LspSignatureHelpCustomizer() {
  /** Whether typing [charTyped], one of the server's trigger characters, opens parameter info. */
  open fun isTriggerCharacterRespected(charTyped: Char): Boolean = true
}

open class LspCustomization {
  open val signatureHelpCustomizer: LspSignatureHelpCustomizer = LspSignatureHelpSupport()
}
