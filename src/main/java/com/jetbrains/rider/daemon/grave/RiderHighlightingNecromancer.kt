/*
 * Extends the platform's zombie-highlighter handling with its own rules for highlighters from the
 * backend. It also puts down active zombies in a file once the backend daemon for that editor
 * reaches a final state. After the base class subscribes to daemon completion, it listens for
 * editors being bound and watches each matching document's markup models and their daemon state.
 * Documents whose markup adapter is cache-aware opt out of putting down zombies.
 */
package com.jetbrains.rider.daemon.grave

import com.intellij.codeInsight.daemon.impl.HighlightingNecromancer
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.daemon.util.isBackendHighlighter
import com.jetbrains.rdclient.daemon.util.isFromBackend
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rider.daemon.RiderCacheAwareMarkupAdapter
import com.jetbrains.rider.daemon.grave.filter.RiderHighlightingGraveFilter
import kotlinx.coroutines.CoroutineScope

private class RiderHighlightingNecromancer(project: Project, scope: CoroutineScope) :
  HighlightingNecromancer(project, scope) {
  /**
   * Runs after the base subscription, so the editor-binding listener is added whenever the base
   * class starts listening.
   */
  override fun subscribeDaemonFinished() {
    super.subscribeDaemonFinished()
    subscribeEditorBindings()
  }

  private fun subscribeEditorBindings() {
    // The connection is tied to the coroutine scope, so the listener below stops when that scope
    // is cancelled.
    application.messageBus.connect(coroutineScope)
      .subscribe(FrontendTextControlHostListener.TOPIC, object : FrontendTextControlHostListener {
        override fun editorBound(lifetime: Lifetime,
                                 appSession: ClientAppSession,
                                 textControlId: TextControlId,
                                 editorModel: TextControlModel,
                                 editor: Editor) {
          // Editors of other projects, documents without a file or file id, and documents without
          // a synchronizer are skipped.
          if (project != editor.project) return
          val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
          val fileId = FileIdAdapter.getInstance().getId(file) ?: return

          val synchronizer : DocumentSynchronizer = editor.document.getDocumentSynchronizer(project) ?: return

          if (logger.isTraceEnabled)
            logger.trace("Subscribing for document markups for ${editor.document}")

          // Each markup model gets its own lifetime, which bounds the daemon-state subscription
          // made for it below.
          synchronizer.modelDocument.markups.view(lifetime)
          { markupLifetime, key, markup : RdMarkupModelBase ->

            if (markup !is RdMarkupModel) return@view

            val projectId = key.projectId ?: return@view
            val project = projectId.toProjectOrNull() ?: return@view

            // The local project shadows the class property, hence the qualified comparison;
            // markups keyed to another project are ignored.
            if (project != this@RiderHighlightingNecromancer.project) return@view
            if (logger.isTraceEnabled)
              logger.trace("Listening daemon states for ${editor.document}")

            // Put down zombie highlighters once the daemon reaches a final state
            markup.daemon.state.advise(markupLifetime){ newState ->
              if (logger.isTraceEnabled)
                logger.trace("Received daemon state $newState for ${editor.document}")

              // Intermediate states leave zombies in place; only UNSUPPORTED, DISABLED and
              // UP_TO_DATE fall through to the put-down call.
              when (newState) {
                BackendDaemonStateEnum.HIDDEN,
                BackendDaemonStateEnum.SUSPENDED,
                BackendDaemonStateEnum.INVALIDATED,
                BackendDaemonStateEnum.IN_PROGRESS_LOCAL,
                BackendDaemonStateEnum.IN_PROGRESS_GLOBAL -> {
                  if (logger.isTraceEnabled)
                    logger.trace("Got $newState, so do nothing")
                  return@advise
                }

                BackendDaemonStateEnum.UNSUPPORTED,
                BackendDaemonStateEnum.DISABLED,
                BackendDaemonStateEnum.UP_TO_DATE -> {
                  if (logger.isTraceEnabled)
                    logger.trace("Got $newState, putting down zombies")
                }
              }
              // Uses the file and id captured when the editor was bound, not values re-read from
              // the document.
              putDownActiveZombiesInFile(file, fileId, editor.document)
            }
          }
        }
      })
  }

  /**
   * A document with no markup contributor, or whose adapter is of another type, follows the base
   * rule.
   */
  override fun shouldPutDownActiveZombiesInFile(textEditor: TextEditor): Boolean {
    val markupContributor = FrontendMarkupHost.getMarkupContributor(project, textEditor.editor.document)
    return if (markupContributor != null && markupContributor.markupAdapter is RiderCacheAwareMarkupAdapter) {
      // Zombies are not put down for cache-aware markup adapters
      false
    }
    else {
      super.shouldPutDownActiveZombiesInFile(textEditor)
    }
  }

  /**
   * Backend highlighters are judged by RiderHighlightingGraveFilter instead of the base check; all
   * others use the base rule.
   */
  override fun shouldBuryHighlighter(highlighter: RangeHighlighterEx): Boolean {
    return if (highlighter.isFromBackend()) {
      RiderHighlightingGraveFilter.shouldPutInGrave(highlighter)
    }
    else {
      super.shouldBuryHighlighter(highlighter)
    }
  }

  /**
   * Backend highlighters report a fixed layer of 400; others get the layer the base class picks.
   */
  override fun getHighlighterLayer(highlighter: RangeHighlighterEx): Int {
    if (highlighter.isBackendHighlighter()) return 400
    return super.getHighlighterLayer(highlighter)
  }
}

/**
 * File-level logger shared by the class and the listeners it creates.
 */
private val logger = Logger.getInstance(RiderHighlightingNecromancer::class.java)
