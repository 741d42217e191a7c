// Stand-in for the front-end client layer's markup listener aggregators: one per document and kind of markup (folding,
// inlays...), with a listener of its own for each editor of the document it handles; the manager keeps them per project.
package com.jetbrains.rdclient.daemon.highlighters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rd.util.lifetime.isAlive

abstract class MarkupListenerAggregator(val project: Project?, val document: Document) {
  private val myListeners = ArrayList<FrontendMarkupAdapterListener>()

  /** The listeners of the editors handled now. */
  val listeners: List<FrontendMarkupAdapterListener> get() = synchronized(myListeners) { myListeners.toList() }

  abstract fun canHandleEditor(editor: EditorImpl): Boolean

  /** The listener of [editor]'s markup of this kind, for as long as [lifetime] lasts. */
  abstract fun createListener(lifetime: Lifetime, editor: EditorImpl): FrontendMarkupAdapterListener

  /** Gives each editor of the document that this aggregator handles a listener of [adapter] while [lifetime] lasts. */
  fun attach(lifetime: Lifetime, adapter: FrontendMarkupAdapter) {
    for (editor in EditorFactory.getInstance().getEditors(document, project)) {
      if (editor !is EditorImpl || editor.isDisposed || !canHandleEditor(editor)) continue
      val editorLifetime = lifetime.createNested()
      val listener = createListener(editorLifetime.lifetime, editor)
      synchronized(myListeners) { myListeners.add(listener) }
      editorLifetime.onTermination { synchronized(myListeners) { myListeners.remove(listener) } }
      adapter.addListener(editorLifetime.lifetime, listener)
    }
  }
}

/** Makes the aggregator of one kind of markup for a document (extension point com.intellij.rdclient.markupListenerAggregatorFactory). */
interface MarkupListenerAggregatorFactory {
  fun create(project: Project?, document: Document, session: ClientAppSession, markupModel: RdMarkupModel): MarkupListenerAggregator?

  companion object {
    val EP_NAME = ExtensionPointName<MarkupListenerAggregatorFactory>("com.intellij.rdclient.markupListenerAggregatorFactory")
  }
}

@Service(Service.Level.APP)
class MarkupListenerManager {
  private val aggregators = LinkedHashMap<Project?, MutableList<MarkupListenerAggregator>>()

  /** Keeps [aggregator] among [project]'s while [lifetime] lasts. */
  fun register(lifetime: Lifetime, project: Project?, aggregator: MarkupListenerAggregator) {
    synchronized(aggregators) { aggregators.getOrPut(project) { ArrayList() }.add(aggregator) }
    lifetime.onTermination { synchronized(aggregators) { aggregators[project]?.remove(aggregator) } }
  }

  private val pending = HashMap<Document, MutableList<Pair<Lifetime, MarkupListenerAggregator>>>()

  /**
   * Keeps [aggregator] while [lifetime] lasts and attaches it to its document's markup adapter: the one there is now,
   * or else the next one made.
   */
  fun attachAggregator(lifetime: Lifetime, aggregator: MarkupListenerAggregator) {
    register(lifetime, aggregator.project, aggregator)
    val adapter = aggregator.project?.let { FrontendMarkupHost.getMarkupContributor(it, aggregator.document) }?.markupAdapter
    if (adapter != null) aggregator.attach(lifetime, adapter)
    else synchronized(pending) { pending.getOrPut(aggregator.document) { ArrayList() }.add(lifetime to aggregator) }
  }

  /** Attaches the aggregators waiting for a markup adapter of [document] to [adapter]. */
  fun attachPending(document: Document, adapter: FrontendMarkupAdapter) {
    val waiting = synchronized(pending) { pending.remove(document) } ?: return
    for ((lifetime, aggregator) in waiting) if (lifetime.isAlive) aggregator.attach(lifetime, adapter)
  }

  fun getAggregators(project: Project): List<MarkupListenerAggregator> = synchronized(aggregators) { aggregators[project]?.toList() ?: emptyList() }

  fun getAggregatorsForAllProjects(): List<MarkupListenerAggregator> = synchronized(aggregators) { aggregators.values.flatten() }

  companion object {
    @JvmStatic
    fun getInstance(): MarkupListenerManager = application.service()
  }
}
