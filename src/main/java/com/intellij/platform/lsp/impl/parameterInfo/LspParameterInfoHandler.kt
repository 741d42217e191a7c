/*
 * Supplies Parameter Info hints from language servers that have the edited file open, using the
 * file itself as the parameter owner. findElementForParameterInfo asks each eligible server for
 * signature help at the caret and stores the first non-empty answer, together with its server, as
 * the single item to show. On each update that same server is queried again: the hint is removed
 * if the owner changed or the answer is empty, and otherwise only the active parameter index is
 * passed on. updateUI then highlights that parameter inside the active signature label, using
 * start/end offset pairs derived from the signature.
 */
package com.intellij.platform.lsp.impl.parameterInfo

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.lsp.api.customization.LspSignatureHelpDisabled
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.LspServerManagerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureInformation

/**
 * [ParameterInfoHandler] implementation for LSP-based Parameter Info.
 */
class LspParameterInfoHandler : ParameterInfoHandler<PsiElement, LspParameterInfoContext>, DumbAware {

  override fun findElementForParameterInfo(context: CreateParameterInfoContext): PsiElement? {
    if (context.file.project.isDefault) return null

    // Injected fragments are served through their host file.
    val fileUsedInServer = context.file.virtualFile?.let { (it as? VirtualFileWindow)?.delegate ?: it } ?: return null
    // Servers are tried in order, and the first one that returns at least one signature wins, so
    // later servers are not queried.
    for (server: LspServerImpl in LspServerManagerImpl.getInstanceImpl(context.file.project).getServersWithThisFileOpen(fileUsedInServer)) {
      if (server.descriptor.lspCustomization.signatureHelpCustomizer is LspSignatureHelpDisabled) {
        continue
      }
      if (!server.supportsSignatureHelp(fileUsedInServer)) {
        continue
      }
      // A null response is not an error and just moves on to the next server.
      val signatureHelp = server.requestExecutor.getSignatureHelp(fileUsedInServer, context.offset) ?: continue
      if (signatureHelp.signatures.isNotEmpty()) {
        // Keeping the server with the response lets updateParameterInfo query the same server
        // again instead of searching all servers.
        context.itemsToShow = arrayOf(LspParameterInfoContext(signatureHelp, server))
        return context.file
      }
    }
    return null
  }

  /**
   * Updates continue only while the item stored by findElementForParameterInfo is still present.
   */
  override fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): PsiElement? =
    if (context.objectsToView.isNotEmpty()) context.file else null

  override fun showParameterInfo(element: PsiElement, context: CreateParameterInfoContext) {
    context.showHint(element, context.offset, this)
  }

  override fun updateParameterInfo(parameterOwner: PsiElement, context: UpdateParameterInfoContext) {
    // A different owner means the shown hint no longer belongs to this element, so it is closed
    // rather than updated.
    if (context.parameterOwner != parameterOwner) {
      context.removeHint()
      return
    }
    val lspParameterInfoContext = context.objectsToView?.firstOrNull() as? LspParameterInfoContext ?: return
    val serverInstance = lspParameterInfoContext.server
    // This uses the same host-file mapping as findElementForParameterInfo, so the request targets
    // the document the server actually has open.
    val fileUsedInServer = context.file.virtualFile?.let { (it as? VirtualFileWindow)?.delegate ?: it } ?: return
    // The new response is not stored in the context; only the parameter index computed from it
    // reaches the UI, which still renders the signatures captured when the hint was created.
    val signatureHelp = serverInstance.requestExecutor.getSignatureHelp(fileUsedInServer, context.offset)
    if (signatureHelp == null || signatureHelp.signatures.isEmpty()) {
      context.removeHint()
      return
    }
    context.setCurrentParameter(getActiveParameterIndex(signatureHelp, context.offset, context.file))
  }

  override fun updateUI(p: LspParameterInfoContext?, context: ParameterInfoUIContext) {
    if (p == null) {
      context.setUIComponentEnabled(false)
      return
    }
    val signatureHelp = p.signatureHelp
    // A missing activeSignature means the first signature; an index past the list disables the
    // component instead of throwing.
    val activeSignatureIndex = signatureHelp.activeSignature ?: 0
    if (activeSignatureIndex >= signatureHelp.signatures.size) {
      context.setUIComponentEnabled(false)
      return
    }
    val signature = signatureHelp.signatures[activeSignatureIndex]
    val currentParamIndex = context.currentParameterIndex

    val signatureLabel = signature.label
    if (signatureLabel.isEmpty()) {
      context.setUIComponentEnabled(false)
      return
    }

    val parameterRanges = getParameterRanges(signature)
    // Parameter i occupies slots 2i and 2i+1; with 3 parameters the array has 6 entries, and index
    // 2 reads slots 4 and 5 because 5 < 6, while an out-of-range index shows the label with no
    // highlight.
    val isCurrentParamValid = parameterRanges.size >= 2 && currentParamIndex >= 0 && currentParamIndex * 2 + 1 < parameterRanges.size

    context.setupUIComponentPresentation(
      signatureLabel,
      if (isCurrentParamValid) parameterRanges[currentParamIndex * 2] else -1,
      if (isCurrentParamValid) parameterRanges[currentParamIndex * 2 + 1] else -1,
      false, false, false,
      context.defaultParameterColor)
  }

  /**
   * Returns the start and end offsets of the [SignatureInformation.parameters], relative to the [SignatureInformation.label].
   * The array contains two integers for each parameter: `[start0, end0, start1, end1, ...]`.
   */
  private fun getParameterRanges(signature: SignatureInformation): IntArray {
    val parameters = signature.parameters ?: return IntArray(0)
    val ranges = mutableListOf<Int>()
    // When the label has no '(' indexOf returns -1, so searching starts at offset 0.
    var searchFrom = signature.label.indexOf('(') + 1
    for (param in parameters) {
      val paramLabel = param.label
      // A string label is located by its first occurrence after the previous parameter, starting
      // after the first opening parenthesis if there is one; a label that is not found adds a pair
      // of -1, so later parameters keep their indices.
      if (paramLabel.isLeft) {
        val labelText = paramLabel.left
        // For label "f(a, b)" with labels "a" and "b": '(' is at 1, so the search starts at 2; "a"
        // gives [2, 3] and moves the search to 3, and "b" gives [5, 6].
        val start = signature.label.indexOf(labelText, searchFrom)
        if (start >= 0) {
          ranges.add(start)
          ranges.add(start + labelText.length)
          searchFrom = start + labelText.length
        }
        else {
          ranges.add(-1)
          ranges.add(-1)
        }
      }
      else if (paramLabel.isRight) {
        // An offset-pair label is used as given, without checking it against the label length or
        // the search position.
        ranges.add(paramLabel.right.first)
        ranges.add(paramLabel.right.second)
      }
    }
    return ranges.toIntArray()
  }

  private fun getActiveParameterIndex(signatureHelp: SignatureHelp, offset: Int, file: PsiFile): Int {
    // Falls back to the first parameter when the server reports none.
    return signatureHelp.activeParameter ?: 0
  }

}
