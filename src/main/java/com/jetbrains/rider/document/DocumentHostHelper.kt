/*
 * Binds the backend's per-session document-operation protocol model to frontend document actions:
 * turning off trailing-space stripping, recovering editor synchronization, saving and reloading
 * files. ProtocolListener calls bindModel once the model extension exists, and bindModel hooks
 * each signal or call handler to a companion function that receives the helper explicitly. Several
 * save paths wait until RiderBackendInteractionHelper reports that syncing from the backend has
 * finished, and single-file saves go through an undo-forcing wrapper. Recover requests collect in
 * documentsToRecover and are drained by a debounced queue on the UI thread. Before each document
 * save, BeforeDocumentSavedListener schedules a later notification back to the model carrying the
 * file path.
 */
package com.jetbrains.rider.document

import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.TrailingSpacesStripper
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RiderProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.getRiderProjectDocumentOperationModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rdclient.util.idea.toVirtualFile
import com.jetbrains.rider.completion.PreemptiveCompletionHost
import com.jetbrains.rider.editorActions.TypingSessions
import com.jetbrains.rider.editors.EditorSynchronizerWithTypingSession
import com.jetbrains.rider.editors.RiderBackendInteractionHelper

class DocumentHostHelper(internal val session: ClientProjectSession) : LifetimedService() {
    /**
     * Triggers model binding for the session whenever the document-operation model extension is
     * created.
     */
    class ProtocolListener : SolutionExtListener<RiderProjectDocumentOperationModel> {

        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RiderProjectDocumentOperationModel) {
            getInstance(session).bindModel()
        }
    }
    /**
     * Disposed together with serviceLifetime, so anything parented to it, such as the recovery
     * queue, stops when the service ends.
     */
    val disposable: Disposable = serviceLifetime.createNestedDisposable()

    private
    /**
     * Merges updates over a 500 ms window and runs them on the dispatch thread; because each queue
     * call restarts the timer, a burst of recover requests 100 ms apart runs only once, 500 ms
     * after the last request.
     */
    val recoveringQueue: MergingUpdateQueue = MergingUpdateQueue("recoverQueue", 500, true, MergingUpdateQueue.ANY_COMPONENT, disposable, null, true).setRestartTimerOnAdd(true)

    companion object {
        fun getInstance(project: Project): DocumentHostHelper {
            return DocumentHostHelper.getInstance(getFrontendProjectSession(project))
        }

        fun getInstance(session: ClientProjectSession): DocumentHostHelper {
            // Throws instead of returning null, so callers can assume a helper exists for any
            // session they pass.
            return session.getService(DocumentHostHelper::class.java)
                ?: throw IllegalStateException("Can't find service for $session")
        }

        // Called by view for each entry of doNotStripFiles with a lifetime tied to that entry;
        // stripping stays off for the file until the entry is removed or the service lifetime
        // ends, and a path that does not resolve to a file is ignored.
        private fun disableStripping(doNotStripLifetime: Lifetime, i: Int, path: String) {
            val file = path.toVirtualFile(false) ?: return

            TrailingSpacesStripper.setEnabled(file, false)

            doNotStripLifetime.onTermination {
                enableStripping(file)
            }

        }

        private fun enableStripping(file: VirtualFile) {
            TrailingSpacesStripper.setEnabled(file, true)

        }

        // Each request adds its id and queues an update; the update processes every id in the set
        // at that moment, so ids that arrive within the merge window are handled in a single run.
        private fun recoverDocument(helper: DocumentHostHelper, documentId: RdDocumentId) {
            application.assertIsDispatchThread()

            if (helper.logger.isTraceEnabled) helper.logger.trace("Received needRecover command for ${documentId.toDebugString()} document...")
            helper.documentsToRecover.add(documentId)

            helper.recoveringQueue.queue(object : Update("queue recover ${documentId.toDebugString()}") {
                override fun run() {
                    try {
                        application.assertIsDispatchThread()
                        for (id in helper.documentsToRecover) {

                            // The active typing session is force-closed before each id's editors
                            // are resynchronized.
                            TypingSessions.getInstance(helper.session).forceCloseActiveSession("recovering")
                            EditorSynchronizerWithTypingSession.recoverEditorsSynchronization(id, helper.session.appSession)

                        }
                    } catch (e: Throwable) {
                        helper.logger.warn("Exception while recovering document:\n", e)
                    } finally {
                        // The set is emptied even after an exception, so ids not yet reached in
                        // the loop are dropped rather than retried.
                        helper.documentsToRecover.clear()
                    }
                }

            })
        }

        // Saves synchronously and returns a task that is already completed with true.
        private fun saveAll2(helper: DocumentHostHelper, lifetime: Lifetime, flag: Boolean): RdTask<Boolean> {
            helper.logger.info("saveAll command received...")
            application.saveAll()
            helper.logger.info("saveAll command has finished")
            val task = RdTask<Boolean>()
            task.set(true)
            return task
        }

        private fun saveAllEditorsAfterBackendSync(
            helper: DocumentHostHelper,
            manager: FileDocumentManager,
            lifetime: Lifetime,
            flag: Boolean
        ): RdTask<Boolean> {
            // Fails with IllegalArgumentException before anything is scheduled if called inside a
            // running command.
            require(!CommandProcessor.getInstance().isCommandInProgress) { "Cannot call 'save all files' inside ${CommandProcessor.getInstance().currentCommandName} command. This can potentially break the undo stack." }

            val task = RdTask<Boolean>()

            // The returned task stays pending until backend sync finishes, then every document is
            // saved and the task is set to true.
            RiderBackendInteractionHelper.getInstance(helper.session.appSession).onSyncFromBackendFinished(helper.serviceLifetime) {
                saveAllDocumentsAndSignal(manager, task)
            }

            return task
        }

        private fun saveAllDocumentsAndSignal(manager: FileDocumentManager, task: RdTask<Boolean>) {
            manager.saveAllDocuments()
            task.set(true)
        }

        private fun reloadFile(manager: FileDocumentManager, filePath: String): Boolean {
            // Returns false when the path has no virtual file; otherwise a synchronous,
            // non-recursive refresh runs first so the reload reads current disk content.
            val file = filePath.toVirtualFile(true) ?: return false

            file.refresh(false, false)
            manager.reloadFiles(file)

            return true
        }

        // Returns true as soon as the save is scheduled, not once it is written; returns false
        // when the path has no file, when no document is loaded for it, or when an exception is
        // logged.
        private fun saveFileAfterBackendSync(
            helper: DocumentHostHelper,
            manager: FileDocumentManager,
            filePath: String
        ): Boolean {
            try {
                if (helper.logger.isTraceEnabled) helper.logger.trace("Got saveFileAfterBackendSync command for the file $filePath...")
                val file = filePath.toVirtualFile(true) ?: return false

                val document = manager.getDocument(file) ?: return false

                RiderBackendInteractionHelper.getInstance(helper.session.appSession).onSyncFromBackendFinished(helper.serviceLifetime) {
                    saveFileNow(helper, file, document)
                }
                return true
            } catch (e: Throwable) {
                helper.logger.error(e)
                return false
            }
        }

        private fun saveFileNow(helper: DocumentHostHelper, file: VirtualFile, document: Document) {

            helper.saveDocumentOfFile(file,document)

        }

        private fun saveFilesCommand(helper: DocumentHostHelper, filePaths: List<String>): Boolean {
            return helper.saveFiles(filePaths)
        }

        private fun saveDocumentAsIs2(document: Document) {
            FileDocumentManager.getInstance().saveDocumentAsIs(document)
        }


        // Runs later through invokeLater, so the project may already be disposed by then.
        private fun onDocumentSynced(project: Project, document: Document, helper: DocumentHostHelper, file: VirtualFile) {
            if (project.isDisposed) return

            // Preemptive completion in editors showing this document is terminated only when no
            // lookup popup is active.
            if (LookupManagerImpl.getInstance(project).activeLookup == null) {
                val editors = EditorFactory.getInstance().getEditors(document, project)
                editors.forEach { e -> PreemptiveCompletionHost.getInstance(project).terminateCurrentCompletion(e, "Save document on disk") }
            }

            // Tells the backend which file path was saved from the editor.
            helper.operationModel.afterDocumentInEditorSaved.fire(file.path)

        }
    }

    private val logger: Logger = Logger.getInstance(DocumentHostHelper::class.java)

    /**
     * Looked up from the session protocol model on every access instead of being cached.
     */
    private val operationModel: RiderProjectDocumentOperationModel
        get() = session.getProtocolModel().getRiderProjectDocumentOperationModel()

    /**
     * Called from ProtocolListener; every subscription and handler is bound to serviceLifetime.
     */
    private fun bindModel() {

        operationModel.doNotStripFiles.view(serviceLifetime, ::disableStripping)

        operationModel.needRecover.advise(serviceLifetime) { documentId -> recoverDocument(this, documentId) }
        operationModel.saveAll.set { lt, flag -> saveAll2(this, lt, flag) }

        val manager = FileDocumentManager.getInstance()
        operationModel.saveAllEditorsAfterBackendSync.set { lt, flag -> saveAllEditorsAfterBackendSync(this, manager, lt, flag) }
        operationModel.reloadFileAfterBackendChange.set(fun(filePath: String): Boolean { return reloadFile(manager, filePath) })
        operationModel.saveFileAfterBackendSync.set(fun(filePath: String): Boolean { return saveFileAfterBackendSync(this, manager, filePath) })

        operationModel.saveFiles.set(fun(filePaths: List<String>): Boolean { return saveFilesCommand(this, filePaths) })
    }

    /**
     * Saves each path immediately, without waiting for backend sync; paths with no file or
     * document are skipped without affecting the result, and the result is false if any path
     * threw, while the remaining paths are still processed.
     */
    fun saveFiles(filePaths: List<String>): Boolean {
        var result = true

        if (logger.isTraceEnabled) {
            logger.trace("Got saveFiles command for ${filePaths.size} files")
        }

        for (path in filePaths) {
            try {
                if (logger.isTraceEnabled) logger.trace("Saving file $path right away...")
                val virtualFile = path.toVirtualFile(true)
                if (virtualFile == null) {
                    logger.trace("Couldn't find vf by path $path")
                    continue
                }

                val document = FileDocumentManager.getInstance().getDocument(virtualFile)
                if (document == null) {
                    logger.trace("Couldn't find document for vf $virtualFile")
                    continue
                }
                saveDocumentOfFile(virtualFile, document)
            } catch (ex: Throwable) {
                logger.error("error while saving document $path. Exception:\n$ex")
                result = false
            }
        }

        return result
    }

    private fun saveDocumentOfFile(virtualFile: VirtualFile, document: Document) {
        if (logger.isTraceEnabled) logger.trace("Syncing from backend is finished, no editors found for this document -> do save file ${virtualFile.path}")
        saveWithUndo(document, virtualFile)
    }

    /**
     * Runs the as-is save with undo recording forced for this file.
     */
    private fun saveWithUndo(document: Document, virtualFile: VirtualFile) {
        UndoUtil.forceUndoIn(virtualFile) {
            saveDocumentAsIs2(document)

        }
    }

    class BeforeDocumentSavedListener(val project: Project) : FileDocumentManagerListener {
        override fun beforeDocumentSaving(document: Document) {
            getInstance(project).scheduleSave(project, document)
        }
    }

    private fun scheduleSave(project: Project, document: Document) {
        // Documents with no backing file produce no notification.
        val file = FileDocumentManager.getInstance().getFile(document) ?: return

        // Deferred so the notification runs after the current event instead of inside
        // beforeDocumentSaving.
        application.invokeLater {
            onDocumentSynced(project, document, this, file)
        }
    }

    /**
     * Set of document that we should recover synchronizations for.
     * NOTE: Accessed only from UI thread.
     */
    private val documentsToRecover = HashSet<RdDocumentId>()
}
