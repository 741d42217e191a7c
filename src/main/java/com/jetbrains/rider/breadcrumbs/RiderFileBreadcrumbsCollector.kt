/*
 * Supplies editor breadcrumbs for languages with a backend breadcrumbs provider. computeCrumbs
 * writes a CrumbSession with the offset and a fresh timestamp to the document model, then waits
 * until the session comes back holding crumbs with that same timestamp. A shared counter lets a
 * newer request cancel an older one that is still waiting. watchForChanges reruns the platform's
 * handler when the backend-loaded flag changes or a document transaction is committed.
 */
package com.jetbrains.rider.breadcrumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.lang.LanguageUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.breadcrumbs.Crumb
import com.intellij.util.TimeoutUtil
import com.intellij.xml.breadcrumbs.BreadcrumbsUtilEx
import com.intellij.xml.breadcrumbs.NavigatableCrumb
import com.jetbrains.rd.ide.document.crumbsSession
import com.jetbrains.rd.ide.model.CrumbModel
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.hasValue
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.jetbrains.rider.protocol.protocol
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Action
import javax.swing.Icon

class RiderFileBreadcrumbsCollector(val project: Project) : FileBreadcrumbsCollector() {
  /**
   * Each computeCrumbs call that gets past the backend check takes the next value. It accepts only
   * a session that carries its own value.
   */
  private val timestamp = AtomicInteger(0)
  private val logger = Logger.getInstance(RiderFileBreadcrumbsCollector::class.java)

  override fun watchForChanges(file: VirtualFile, editor: Editor, disposable: Disposable, changesHandler: Runnable) {
    if (editor.project == null) return

    // The lifetime ends with the disposable, which also drops both subscriptions made below.
    val lifetime = disposable.createLifetime()
    ApplicationManager.getApplication().invokeLater {
      subscribeToBackendChanges(editor, lifetime, changesHandler)
    }
  }

  override fun handlesFile(virtualFile: VirtualFile): Boolean {
    // When breadcrumbs are off globally, no other check runs. A file with no detectable language
    // is also rejected.
    if (!EditorSettingsExternalizable.getInstance().isBreadcrumbsShown) {
      return false
    }
    val fileLanguage = LanguageUtil.getFileLanguage(virtualFile) ?: return false
    val handles = BreadcrumbsUtilEx.isBreadcrumbsShownFor(fileLanguage) && RiderBreadcrumbsSupport.isAvailable(fileLanguage)
    logger.debug("backend breadcrumbs support handles file = $handles")
    return handles
  }

  override fun computeCrumbs(virtualFile: VirtualFile, document: Document, offset: Int, forcedShown: Boolean?): Iterable<Crumb> {
    logger.debug("start computing crumbs for the file $virtualFile and offset $offset (thread: ${Thread.currentThread().id}:${Thread.currentThread().name})")

    val solutionLifecycleHost = SolutionLifecycleHost.getInstance(project)
    if (!solutionLifecycleHost.isBackendLoaded.value) return emptyList()

    // Example: two quick calls get 1 and 2. The first, still spinning, then sees 2 > 1 and throws
    // ProcessCanceledException instead of returning stale crumbs.
    val currentSessionTimestamp = timestamp.incrementAndGet()
    // Without a synchronizer or model there is no way to ask the backend, so the result is empty.
    // The timestamp has already been used up.
    val documentModel = document.getDocumentSynchronizer(project)?.modelDocument ?: return emptyList()

    // On the dispatch thread, an invokeLater runnable could not run until this call returns. So
    // the session is written here and the protocol queue is pumped in place.
    if (ApplicationManager.getApplication().isDispatchThread) {
      val startedAt = System.nanoTime()
      val crumbs = fetchCrumbsSynchronously(project, documentModel, currentSessionTimestamp, offset)
      logger.debug("getCrumbsSynchronously took ${TimeoutUtil.getDurationMillis(startedAt)}ms")
      return crumbs
    }

    val crumbs = mutableListOf<CrumbModel>()
    // The session is written on the dispatch thread while this thread polls. If
    // restoreCrumbsSession skips the write, the wait below lasts until timeout or cancellation.
    ApplicationManager.getApplication().invokeLater {
        restoreCrumbsSession(this, documentModel, offset, currentSessionTimestamp)
    }
  
    val startedAt = System.nanoTime()
    // Polls for up to 5000 ms, and the lambda returns true once matching crumbs are copied. The
    // result is not checked, so after a timeout only extension crumbs are returned.
    SpinWait.spinUntil(project.lifetime, 5000L) {
      if (timestamp.get() > currentSessionTimestamp) {
        throw ProcessCanceledException()
      }
      checkCancelled()

      val session = documentModel.crumbsSession.value
      // An older request's session, or one whose crumbs are not set yet, is passed over until this
      // timestamp's answer arrives.
      if (session != null && session.crumbs.hasValue && session.timestamp == currentSessionTimestamp) {
        crumbs.addAll(session.crumbs.valueOrThrow)
        logger.debug { "Have gotten crumbs from the backend: ${crumbs}" }
        true
      }
      else{
        false
      }
    }
    logger.debug("SpinWait.spinUntil took ${TimeoutUtil.getDurationMillis(startedAt)}ms")

    val allCrumbs = mutableListOf<Crumb>()
    // Extension crumbs come first, followed by the backend crumbs wrapped as RdCrumb.
    for (ext in CustomFileBreadcrumbExtensions.EP_NAME.extensions) {
      allCrumbs.addAll(ext.createCustomCrumbs(project, document))
    }
    crumbs.mapTo(allCrumbs) { RdCrumb(it, it.icon?.fromModel(), project) }
    return allCrumbs
  }

  private fun checkCancelled() {
    ProgressManager.checkCanceled()
  }

  private fun fetchCrumbsSynchronously(project: Project, documentModel: RdDocumentModel, currentSessionTimestamp: Int, offset: Int): Iterable<Crumb> {
    // This path writes the session directly and, unlike the background path, returns only backend
    // crumbs.
    documentModel.crumbsSession.set(CrumbSession(offset, currentSessionTimestamp))
    val rdDispatcher = project.protocol.scheduler.asRdDispatcher
    var crumbs: List<CrumbModel> = emptyList()

    val timeoutMs = 3000L

    try {
      // The condition returns true while no matching crumbs have arrived. It returns false once
      // they are stored in crumbs, which ends the pumping after at most 3000 ms.
      pumpProtocolQueue(rdDispatcher, timeoutMs) {
        val crumbsSession = documentModel.crumbsSession.value ?: return@pumpProtocolQueue true
        if (!crumbsSession.crumbs.hasValue || crumbsSession.timestamp != currentSessionTimestamp) return@pumpProtocolQueue true
        crumbs = crumbsSession.crumbs.valueOrThrow
        false
      }
    }
    catch (e: TimeoutException) {
      // A timeout is logged as an error, and the empty list is returned instead of an exception.
      logger.error("Failed to get crumbs synchronously for $timeoutMs ms")
    }
    return crumbs.map { RdCrumb(it, it.icon?.fromModel(), project) }
  }

  private fun subscribeToBackendChanges(editor: Editor, lifetime: Lifetime, runnable: Runnable) {
    val editorProject = editor.project ?: return
    val solutionLifecycleHost = SolutionLifecycleHost.getInstance(editorProject)

    // The loaded value and the committed transaction are both ignored. Any change just reruns the
    // handler, and computeCrumbs stays empty until the backend is loaded.
    solutionLifecycleHost.isBackendLoaded.change.advise(lifetime) { loaded ->
      runOnBackendLoadedChange(runnable, loaded)
    }

    val txModel = editorProject.frontendProjectSession.protocolModel.riderProjectDocumentOperationModel
    txModel.committingTransaction.change.advise(lifetime) { transaction ->
      runOnDocumentCommit(runnable, transaction)
    }
  }

  private fun runOnBackendLoadedChange(runnable: Runnable, loaded: Boolean) {
    runnable.run()
  }

  private fun runOnDocumentCommit(runnable: Runnable, transaction: String?) {
    runnable.run()
  }

  private fun restoreCrumbsSession(collector: RiderFileBreadcrumbsCollector, model: RdDocumentModel, offset: Int, sessionTimestamp: Int) {
    // The write is skipped if the project was disposed or the model unbound between scheduling and
    // running.
    if (collector.project.isDisposed || !model.isBound) {
      return
    }

    model.crumbsSession.set(CrumbSession(offset, sessionTimestamp))
  }

  /**
   * Adapts a backend CrumbModel to a platform crumb. Text, tooltip and range are read from the
   * model on each call, while the icon is converted once when the crumb is built.
   */
  class RdCrumb(private val crumbModel: CrumbModel, private val icon: Icon?, private val project: Project) : NavigatableCrumb {
    override fun navigate(editor: Editor, withSelection: Boolean) {
      // Navigation starts a backend call under the project lifetime and passes along whether to
      // select the target.
      crumbModel.navigate.start(project.lifetime, withSelection)
    }

    override fun getHighlightRange(): TextRange? {
      // Returns null when the model has no range.
      return crumbModel.textRange?.let { TextRange(it.startOffset, it.endOffset) }
    }

    override fun getText(): String {
      return crumbModel.text
    }

    override fun getTooltip(): String? {
      return crumbModel.tooltip
    }

    override fun getIcon(): Icon? {
      return icon
    }

    override fun getContextActions(): MutableList<out Action?> {
      // Wraps each backend action in a BreadCrumbAction and copies the result into a mutable list,
      // as the override's return type requires.
      return crumbModel.actions.map { BreadCrumbAction(it, project) }.toMutableList()
    }
  }
}
