// Stand-in for the host client's markup host: the contributor of backend markup to a document or an editor, kept in its user data.
package com.jetbrains.rdclient.daemon.components

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import kotlinx.coroutines.flow.Flow

/** Puts the backend's markup into a document or editor; flushed once all markup received so far is shown. */
interface FrontendMarkupContributor {
  fun isFlushedFlow(): Flow<Boolean>

  /** The adapter that shows the markup; null when it is shown otherwise. */
  val markupAdapter: com.jetbrains.rdclient.daemon.FrontendMarkupAdapter? get() = null
}

class FrontendMarkupHost {
  companion object {
    @JvmField
    val MARKUP_CONTRIBUTOR_KEY: Key<FrontendMarkupContributor> = Key.create("FrontendMarkupContributor")

    /** The contributor of [project]'s markup to [document], or null when the document gets none. */
    @JvmStatic
    fun getMarkupContributor(project: Project, document: Document): FrontendMarkupContributor? =
      document.getUserData(MARKUP_CONTRIBUTOR_KEY)?.takeIf { !project.isDisposed }

    @JvmStatic
    fun getMarkupContributor(editor: Editor): FrontendMarkupContributor? = editor.getUserData(MARKUP_CONTRIBUTOR_KEY)

    /**
     * What the host does when the backend's markup of [document] comes for [project]: shows it through a markup adapter
     * (the contributor of the document and its editors from now on) and attaches the aggregator each registered
     * factory makes (kept by the markup listener manager), while [lifetime] lasts.
     */
    @JvmStatic
    fun attachMarkup(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, project: Project, document: Document,
                     session: com.intellij.openapi.client.ClientAppSession, markupModel: com.jetbrains.rd.ide.model.RdMarkupModel): com.jetbrains.rdclient.daemon.FrontendMarkupAdapter {
      // the handlers of the registered kinds of highlighter models, for the document and for each of its editors
      val editors = com.intellij.openapi.editor.EditorFactory.getInstance().getEditors(document, project)
      val handlers = com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport.EP_NAME.extensionList.flatMap { support ->
        listOfNotNull(support.createHandler(lifetime, project, session, markupModel, document)) +
        editors.mapNotNull { support.createHandler(lifetime, project, session, markupModel, it) }
      } + com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler.EP_NAME.extensionList
      val synchronizer = document.getDocumentSynchronizer(session)
      val adapter = com.jetbrains.rdclient.daemon.FrontendMarkupAdapter(project, document, markupModel, lifetime, handlers,
                                                                        synchronizer?.createRangeShifter(), synchronizer?.let { current -> { current.version } })
      val contributor = object : FrontendMarkupContributor {
        override fun isFlushedFlow(): Flow<Boolean> = kotlinx.coroutines.flow.flowOf(true)
        override val markupAdapter get() = adapter
      }
      val holders = listOf(document) + com.intellij.openapi.editor.EditorFactory.getInstance().getEditors(document, project)
      holders.forEach { it.putUserData(MARKUP_CONTRIBUTOR_KEY, contributor) }
      lifetime.onTermination { holders.forEach { if (it.getUserData(MARKUP_CONTRIBUTOR_KEY) === contributor) it.putUserData(MARKUP_CONTRIBUTOR_KEY, null) } }
      // clicks on the markup's inlay hints in its editors go to the backend
      val interactionKey = com.jetbrains.rdclient.daemon.highlighters.inlays.HintInlayHighlighterMarkupExtension.INTERACTION_MODEL_KEY
      editors.forEach { it.putUserData(interactionKey, markupModel.interaction) }
      lifetime.onTermination { editors.forEach { if (it.getUserData(interactionKey) === markupModel.interaction) it.putUserData(interactionKey, null) } }
      // the markup is also the document model's, under the project it is for
      document.getDocumentSynchronizer(session)?.modelDocument?.let { model ->
        val markups = model.markups
        val key = com.jetbrains.rd.ide.model.RdMarkupKey(com.jetbrains.rd.platform.getRdProjectId(project))
        markups[key] = markupModel
        lifetime.onTermination { markups.remove(key) }
      }
      com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager.getInstance().attachPending(document, adapter)
      for (factory in com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregatorFactory.EP_NAME.extensionList) {
        val aggregator = factory.create(project, document, session, markupModel) ?: continue
        com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager.getInstance().register(lifetime, project, aggregator)
        aggregator.attach(lifetime, adapter)
      }
      return adapter
    }
  }
}
