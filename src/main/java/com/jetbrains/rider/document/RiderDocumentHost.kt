/*
 * Supplies the Rider frontend's document identities, models and synchronizers. An id comes from
 * RiderDocumentBindingService when it returns one; otherwise it is a project-file id carrying a
 * project model element id. In-memory light files are backed by temp files in a per-process
 * sandbox directory and get negative ids. Models are patch-engine or text-buffer based, and
 * createDocumentSynchronizer wires each kind to the IDE document for the given lifetime. On
 * start-up, a background task deletes sandbox directories whose names do not begin with this
 * process's pid.
 */
package com.jetbrains.rider.document

import com.intellij.execution.process.OSProcessUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchIOBackground
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentVersionHolderImpl
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.PatchEngineDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RiderTextBufferDocumentModel
import com.jetbrains.rd.platform.toProjectOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.lifetime.usingNested
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.util.idea.toIOFile
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.RdProjectFileDocumentId
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.projectView.currentProjectModelIdNavigation
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

@Suppress("UnstableApiUsage")
open class RiderDocumentHost(session: ClientAppSession) : FrontendDocumentHost(session) {
    companion object {
        init {
            // This runs once, when the companion object is initialized, so the flag is off for the
            // whole application before any host instance does work.
            FileDocumentManagerImpl.ourConflictsSolverEnabled = false
        }
        private val LOG = logger<RiderDocumentHost>()
    }

    /**
     * The name is the process pid followed by "sandbox": pid 4242 gives "<temp>/4242sandbox". The
     * cleanup below relies on this pattern to spare the current process's directory.
     */
    private val sandboxDirectoryPath: Path = Paths.get(PathManager.getTempPath(), OSProcessUtil.getApplicationPid()+"sandbox")

    /**
     * Each light file decrements this counter, giving ids -1, -2 and so on, so sandbox ids are
     * always negative, as the assert in createFileDocumentId expects.
     */
    private val sandboxPmId = AtomicInteger(0)

    /**
     * The directory is created only when the first light file needs it, and createDirectories also
     * succeeds if it already exists.
     */
    private val sandboxDirectory: File by lazy { Files.createDirectories(sandboxDirectoryPath).toFile() }

    init {
        // removes sandbox directories left behind by other processes
        serviceLifetime.launchIOBackground {
            // This runs on serviceLifetime in the background, so it never blocks construction and
            // stops when the service lifetime ends.
            val dir = PathManager.getTempPath().toIOFile()
            // listFiles returns null if the temp directory cannot be listed, and then the safe
            // calls below skip deletion entirely.
            val res = dir.listFiles { file -> file.isDirectory }
                ?.filter { it.name.endsWith("sandbox") && !it.name.startsWith(OSProcessUtil.getApplicationPid()) }

            res?.forEach {
                try {
                    // deleteRecursively reports partial failure through its Boolean result, which
                    // is ignored, so only thrown exceptions reach the log.
                    it.deleteRecursively()
                } catch (e: Exception) {
                    LOG.error("Failed to delete sandbox directory : ${it.path}.")
                }
            }
        }
    }

    /**
     * With zero or several project sessions, the base id is used. Otherwise the binding service
     * gets the first chance, receiving a null pmId when the document has no file.
     */
    override fun createId(document: Document): RdDocumentId {
        val project = session.projectSessions.singleOrNull()?.project ?: return super.createId(document)

        val file = FileDocumentManager.getInstance().getFile(document)
        val pmId = file?.let { findProjectModelId(project, it).validateProjectModelId(project) }
        val binding = RiderDocumentBindingService.getInstance(project)
        val non = binding.create(document, pmId)

        if (non != null) return non
        else return createFileDocumentId(document)
    }

    /**
     * This is the fallback when the binding service declines. It repeats the session and file
     * checks, so a document without a VirtualFile still gets the base id.
     */
    private fun createFileDocumentId(document: Document): RdDocumentId {
        val project = session.projectSessions.singleOrNull()?.project ?: return super.createId(document)
        val file = FileDocumentManager.getInstance().getFile(document) ?: return super.createId(document)
        var pmId = findProjectModelId(project, file).validateProjectModelId(project)

        // A LightVirtualFile has no real path, so a uniquely named empty temp file with the same
        // extension stands in for it. The project model id computed above is then replaced by a
        // fresh negative one.
        if (file is LightVirtualFile) {
            val uuid = UUID.randomUUID().toString()
            val virtualFile = File.createTempFile(uuid, "." + file.extension, sandboxDirectory)
            pmId = sandboxPmId.decrementAndGet()
            assert(pmId < 0)

            return createProjectFileDocumentId(pmId, virtualFile.path)
        }
        // For regular files, the file system protocol is passed along with the path.
        return createProjectFileDocumentId(pmId, file.path, file.fileSystem.protocol)
    }

    /**
     * The base class unregisters first. Binding cleanup then runs only for frontend ids whose
     * project can still be resolved.
     */
    override fun unregisterDocument(documentId: RdDocumentId) {
        super.unregisterDocument(documentId)
        val frontendId = documentId as? RdFrontendDocumentId ?: return
        val project = frontendId.projectId.toProjectOrNull() ?: return
        val binding = RiderDocumentBindingService.getInstance(project)
        binding.cleanup(frontendId)
    }

    /**
     * Zero passes through unchanged, and so does a nonzero id with no matching entity. Only an id
     * whose entity descriptor is RdUnloadProjectDescriptor is mapped to 0.
     */
    private fun Int.validateProjectModelId(project: Project): Int {
        if (this != 0) {
            val workspaceModel = WorkspaceModel.getInstance(project)
            val maybe = workspaceModel.getProjectModelEntity(this)
            val descriptor = maybe?.descriptor
            if (descriptor is RdUnloadProjectDescriptor) {
                return 0
            }
        }
        return this
    }

    /**
     * This must be called on the EDT. Preference order: the current navigation id, then the id of
     * an already opened project-file document for the same existing file, then the best match
     * among workspace model entities.
     */
    private fun findProjectModelId(project: Project, virtualFile: VirtualFile): Int {
        application.assertIsDispatchThread()

        if (currentProjectModelIdNavigation != null) {
            return chooseBestProjectModelIdForDocument(project, virtualFile, currentProjectModelIdNavigation!!)
        }

        val io = virtualFile.toIOFile()
        // Matching happens only while the file exists on disk; for a missing file the list is
        // empty, and lookup falls through to the workspace model.
        val document = openedDocuments.keys.filter { (it as? RdFileDocumentId)?.filePath?.toIOFile()
            ?.let { file -> io.exists() && file == io } ?: false
        }

        when (val doc = document.firstOrNull()) {
            is RdProjectFileDocumentId -> return doc.projectModelElementId
            else -> return WorkspaceModel.getInstance(project).getProjectModelEntities(virtualFile, project)
                .findBestProjectModelIdForDocument(project)
        }
    }


    override fun createModel(document: Document, extensions: List<DocumentExtension>): RdDocumentModel {
        // The unique id is taken from the base class and stored on the model, whichever kind is
        // built.
        var id = getAndSetUniqueId(document)

        val model: RdDocumentModel
        // The patch-engine model starts without text, which the synchronizer later pushes through
        // sendInitialTextChange. The text-buffer model is seeded directly with the document's
        // current text.
        if (isPatchEngineEnabled()) {
            model = PatchEngineDocumentModel(extensions, CreationSide.Frontend, false, id)
        }
        else {
            val textBufferDocumentModel = RiderTextBufferDocumentModel(extensions, CreationSide.Frontend, uniqueId = id)
            textBufferDocumentModel.text.reset(document.text)
            model = textBufferDocumentModel
        }

        return model
    }

    fun addSuppressRules(lifetime: Lifetime, suppressor: FrontendDocumentSuppressor, session: ClientAppSession) {
        // UNDISPATCHED starts the closure immediately in the caller's thread until its first
        // suspension. The nested lifetime passed to it ends when the closure finishes.
        lifetime.coroutineScope.launch(Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
            lifetime.usingNested { RiderDocumentHostAddSuppressRulesClosure1x1(suppressor, session)(this, it) } }
    }

    override fun createDocumentSynchronizer(lifetime: Lifetime,
                                            documentId: RdDocumentId,
                                            ideaDocument: Document,
                                            documentModel: RdDocumentModel,
                                            session: ClientAppSession): DocumentSynchronizer =
            when (documentModel) {
                is RiderTextBufferDocumentModel -> {
                    // The frontend must own the text buffer, and the assert checks this before the
                    // synchronizer starts writing to it.
                    val master = documentModel.text.isMaster
                    assert(master)

                    val fileDocumentManager = FileDocumentManager.getInstance()
                    val virtualFile = fileDocumentManager.getFile(ideaDocument)
                    val suppressor = FrontendDocumentSuppressor()
                    // Suppress rules are registered before the synchronizer exists, and releasing
                    // the suppressor flushes any changes it held back.
                    addSuppressRules(lifetime, suppressor, session)
                    val documentSynchronizer =
                            RiderDocumentSynchronizer(lifetime, session, ideaDocument, virtualFile, documentModel, documentId, suppressor)
                    suppressor.onRelease(lifetime) {
                        documentSynchronizer.flushChanges()
                    }
                    // The nested disposable removes the listener when the lifetime ends.
                    ideaDocument.addDocumentListener(documentSynchronizer, lifetime.createNestedDisposable("documentLifetime"))

                    // Changes arriving from the model's text are applied to the IDE document by
                    // receiveDocumentChange.
                    documentModel.text.advise(lifetime, documentSynchronizer::receiveDocumentChange)
                    documentSynchronizer
                }
                is PatchEngineDocumentModel -> {
                    // Versioning for this document starts at initialDocVersion.
                    val documentVersionHolder = DocumentVersionHolderImpl(initialDocVersion, documentId)
                    val engine = FrontendPatchEngineHost.getInstance(session).engine
                    val documentSynchronizer =
                        PatchEngineDocumentSynchronizer(lifetime,
                            ideaDocument,
                            documentModel,
                            documentId,
                            documentVersionHolder,
                            engine,
                            false,
                            true)
                    // Patch-engine models built by createModel always have CreationSide.Frontend
                    // and therefore send the initial text. Models with any other creation side
                    // skip this step.
                    if (documentModel.creationSide == CreationSide.Frontend) {
                        documentSynchronizer.sendInitialTextChange()
                    }
                    documentSynchronizer
                }
                else -> {
                    // Any model type other than the two above is rejected here.
                    throw IllegalArgumentException("Unsupported document model $documentModel")
                }
            }
}
