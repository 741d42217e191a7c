/*
 * Shows tooltips pushed over the protocol as lightweight hints in the project's selected text
 * editor. Listener subscribes to each session's TooltipsModel message signal and hands every
 * descriptor to the per-project TooltipsHost service, which defers display to the UI thread with
 * invokeLater. When that runs, showTooltipInEditor finds the editor and drops descriptors whose
 * timestamps are no longer current. It then builds the hint through createHint and places it
 * either at an explicit editor offset or above the position the hint manager picks.
 */
package com.jetbrains.rider.services

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.LightweightHint
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.application
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.ide.model.popups.RdEditorOffsetPopupWindowContext
import com.jetbrains.ide.model.tooltips.RdTooltipDescriptor
import com.jetbrains.ide.model.tooltips.RdTooltipType
import com.jetbrains.ide.model.tooltips.TooltipsModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.services.uiContext.UiContextManager

@Service(Service.Level.PROJECT)
private class TooltipsHost(private val project: Project) {

  companion object {
    private val logger = Logger.getInstance(TooltipsHost::class.java)

    /**
     * Returns without showing anything when no editor is selected or the selected one is not a
     * text editor.
     */
    private fun showTooltipInEditor(host: TooltipsHost, descriptor: RdTooltipDescriptor) {
      val editor = when (val textEditor = FileEditorManager.getInstance(host.project).selectedEditor) {
        is TextEditor -> textEditor.editor
        else -> return
      }

      // Stale descriptors are dropped without notice: the hint is shown only while the UI context
      // manager reports the descriptor's timestamps as actual.
      val isValid = UiContextManager.getInstance(host.project).isActualValues(descriptor.timestamps)

      if (isValid) {
        host.createHint(descriptor)?.let { hint ->
          val hintManager = HintManagerImpl.getInstanceImpl()
          // An editor offset context pins the hint to that offset's coordinates in the editor
          // content; any other context lets the hint manager compute a position above.
          when (val context = descriptor.context) {
            is RdEditorOffsetPopupWindowContext -> {
              RelativePoint(editor.contentComponent, editor.offsetToXY(context.editorOffset)).point
            }
            else -> hintManager.getHintPosition(hint, editor, HintManager.ABOVE)
          }.let { point ->
            hintManager.showEditorHint(hint, editor, point,
                                       HintManager.HIDE_BY_TEXT_CHANGE or HintManager.HIDE_IF_OUT_OF_EDITOR or HintManager.HIDE_BY_SCROLLING,
                                       0, false)
          }
        }
      }
    }
  }


  /**
   * Editor selection and timestamp validity are checked when the queued call runs, not when the
   * message arrives.
   */
  private fun showTooltipLater(tooltip: RdTooltipDescriptor): Unit =
    application.invokeLater { showTooltipInEditor(this, tooltip) }


  /**
   * Escapes the text so markup characters show literally. ERROR and INFO map to error and
   * information labels; any other type logs an error and yields null, so no hint is shown.
   */
  private fun createHint(tooltip: RdTooltipDescriptor): LightweightHint? {
    val message = XmlStringUtil.escapeString(tooltip.unescapedText)
    return when (tooltip.type) {
      RdTooltipType.ERROR -> LightweightHint(HintUtil.createErrorLabel(message, null, null))
      RdTooltipType.INFO -> LightweightHint(HintUtil.createInformationLabel(message, null, null, null))
      else -> {
        logger.error("Unexpected tooltip type.")
        null
      }
    }
  }


  class Listener : SolutionExtListener<TooltipsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: TooltipsModel) {
      model.message.advise(lifetime) { tooltip ->
        handleTooltip(session, tooltip)
      }
    }

    private fun handleTooltip(session: ClientProjectSession, tooltip: RdTooltipDescriptor) {
      session.project.service<TooltipsHost>().showTooltipLater(tooltip)
    }
  }

}
