package com.intellij.platform.lsp.impl.parameterInfo

import com.intellij.platform.lsp.impl.LspServerImpl
import org.eclipse.lsp4j.SignatureHelp

/** One parameter-info item: the signature help a server gave and the server to ask again on updates. */
class LspParameterInfoContext(val signatureHelp: SignatureHelp, val server: LspServerImpl)
