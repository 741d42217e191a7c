/*
 * Provides editor helpers for a frontend that talks to a backend over a protocol. Two diagnostic
 * dumps print each editor's model id, file, caret and selection as text, and both use
 * offsetToDocCoordinates and pmIdToString. Other helpers find an editor's project model id and
 * project name, and check shared-project documents. tryOpenTextEditorWithProjectModelId runs
 * inside suspendProtocolProcessingCookie, so protocol pumping in every frontend session is held
 * off until the editor is open and is released when the cookie's lifetime ends in its finally
 * block.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiFile
import com.intellij.util.PathUtil
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rdclient.client.frontendSessions
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.util.idea.toVirtualFile
import com.jetbrains.rider.completion.ClientCompletionSupport
import com.jetbrains.rider.daemon.RiderHighlightingSupport
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.document.getPath
import com.jetbrains.rider.document.getProjectModelId
import com.jetbrains.rider.editorActions.RiderTypedHandlersSupport
import com.jetbrains.rider.actions.RiderActionsSupport
import com.jetbrains.rider.intentions.RiderAutoImportSupport
import com.jetbrains.rider.intentions.altEnter.RiderAltEnterSupport
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.RdProjectFileDocumentId
import com.jetbrains.rider.parameterInfo.RiderParameterInfoSupport
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider
import com.jetbrains.rider.projectView.withProjectModelId
import com.jetbrains.rider.projectView.workspace.containingProjectEntity
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.projectView.workspace.isFromSharedProject
import com.jetbrains.rider.quickDoc.RiderQuickDocSupport
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Providers that hasAnyBackendFeature asks about each file of a PSI view provider; since the check
 * uses any, their order changes only how soon a match is found.
 */
private val allBackendProviders = arrayListOf<ProtocolLanguageFeatureProvider>(
    RiderTypedHandlersSupport,
    RiderActionsSupport,
    RiderAltEnterSupport,
    RiderAutoImportSupport,
    RiderParameterInfoSupport,
    RiderQuickDocSupport,
    RiderCustomLanguageFeatureProvider,
)

/**
 * Walks every editor that EditorFactory knows about, not only those of the given project, and
 * writes one block per editor; precisePath is passed through to pmIdToString.
 */
fun dumpAllIdeaEditors(project: Project, precisePath: Boolean = false): String {
    val result = StringBuilder()
    result.appendLine("Idea editors:")
    // the counter only advances for editors that were actually dumped
    var index = 1
    EditorFactory.getInstance().getAllEditors().forEach { ideaEditor ->
        result.appendLine("Editor #$index")
        result.appendLine("ToString(): $ideaEditor")
        if (ideaEditor == null) {
            result.appendLine("no Editor associated with this FileEditor")
        }
        else {
            val textControlId = ideaEditor.getTextControlId()

            // For file-based document ids the name comes from resolving filePath to a VirtualFile,
            // and other id kinds print file=null, giving for example "file=Foo.cs
            // projectModelId:!=0 tabId:0".
            val modelId = if (textControlId != null) {
                val pmId = pmIdToString(textControlId, precisePath)
                val objId = textControlId.documentId
                val fileName: String? = if (objId is RdFileDocumentId) objId.filePath?.let { toVirtualFile(it, true) }?.name else null
                "file=$fileName projectModelId:$pmId tabId:${textControlId.tabIndex}"
            } else "null"
            result.appendLine("Model id: $modelId")

            val virtualFile = FileDocumentManager.getInstance().getFile(ideaEditor.document)
            val virtualFileName = virtualFile?.name ?: "null file"
            result.appendLine("Virtual file: $virtualFileName")
            val document = ideaEditor.document
            // Caret and selection offsets become zero-based (line, column) pairs;
            // offsetToDocCoordinates throws if an offset lies outside the document.
            val currCaretDocPos = document.offsetToDocCoordinates(ideaEditor.caretModel.currentCaret.offset)
            result.appendLine("Current caret: (${currCaretDocPos.line}, ${currCaretDocPos.column})")
            val selStartDocPos = document.offsetToDocCoordinates(ideaEditor.selectionModel.selectionStart)
            val selEndDocPos = document.offsetToDocCoordinates(ideaEditor.selectionModel.selectionEnd)
            result.appendLine("Current selection:  startPosition = (${selStartDocPos.line}, ${selStartDocPos.column}) endPosition = (${selEndDocPos.line}, ${selEndDocPos.column})")
            index++
        }
    }
    return result.toString()
}

/**
 * Returns "<no model>" when the document id has no project model id; otherwise precisePath prints
 * the raw number, and without it only zero is told apart, so 42 gives "!=0" and 0 gives "=0(Misc
 * Files)".
 */
fun pmIdToString(textControlId: TextControlId, precisePath: Boolean): String {
    val pmId = textControlId.documentId.getProjectModelId() ?: return "<no model>"
    return if (precisePath) pmId.toString() else if (pmId != 0) "!=0" else "=0(Misc Files)"
}

fun dumpIdeaFileEditors(project: Project, precisePath: Boolean = false): String {
    val result = StringBuilder()
    result.appendLine("Idea editors:")
    // the counter only advances for editors that were actually dumped
    var index = 1
    // Editors are ordered by document path, falling back to the id's string when the path is
    // empty; editors that are not TextEditor or have no text control id get a null key, which
    // compareBy sorts before every path.
    FileEditorManager.getInstance(project).allEditors.sortedWith(compareBy {
        (it as? TextEditor)?.editor?.getTextControlId()?.documentId?.let { id ->
            getPath(id, project).ifEmpty { id.toString() }
        }
    }).forEach { ideaEditor ->
        result.appendLine("Editor #$index")
        result.appendLine("Name: ${ideaEditor.name}")
        val textEditor = ideaEditor as? TextEditor
        val editor = textEditor?.editor
        if (editor == null) {
            result.appendLine("no Editor associated with this FileEditor")
        }
        else {
            val textControlId = editor.getTextControlId()

            // Yields lines such as "file=Foo.cs projectModelId!=0", with the file name cut from
            // the full path that getPath returns.
            val modelId = textControlId?.let {
                val fileName = PathUtil.getFileName(getPath(it.documentId, project))
                "file=$fileName projectModelId${pmIdToString(it, precisePath)}"
            } ?: "null"
            result.appendLine("Model id: $modelId")
            val virtualFile = FileDocumentManager.getInstance().getFile(editor.document)
            val virtualFileName = virtualFile?.name ?: "null file"
            result.appendLine("Virtual file: $virtualFileName")
            val document = editor.document
            val currCaretDocPos = document.offsetToDocCoordinates(editor.caretModel.currentCaret.offset)
            result.appendLine("Current caret: (${currCaretDocPos.line}, ${currCaretDocPos.column})")
            val selStartDocPos = document.offsetToDocCoordinates(editor.selectionModel.selectionStart)
            val selEndDocPos = document.offsetToDocCoordinates(editor.selectionModel.selectionEnd)
            result.appendLine("Current selection:  startPosition = (${selStartDocPos.line}, ${selStartDocPos.column}) endPosition = (${selEndDocPos.line}, ${selEndDocPos.column})")
            index++
        }
    }
    return result.toString()
}

fun Document.offsetToDocCoordinates(offset: Int): DocCoordinates {
    require(offset in 0..this.textLength)
    val lineNumber = this.getLineNumber(offset)
    val startOffset = this.getLineStartOffset(lineNumber)
    val column = offset - startOffset
    return DocCoordinates(lineNumber, column)
}

/**
 * When the editor has a project and its document id is an RdFrontendDocumentId, the binding
 * service's answer is returned even if it is 0, and the user data is not consulted; otherwise the
 * id stored under projectModelIdKey is used, and 0 when none is stored.
 */
fun Editor.getProjectModelId(): Int {
    val project = project
    if (project != null) {
        (document.getDocumentId(project) as? RdFrontendDocumentId)?.let {
            return RiderDocumentBindingService.getInstance(project).getProjectModelId(it) ?: 0
        }
    }
    return getUserData(RiderTextControlHost.projectModelIdKey) ?: 0
}

/**
 * Every failing case ends in "Misc Files": no project, id 0, or a non-zero id whose entity or
 * containing project cannot be found, because a null from that chain falls to the outer elvis.
 */
fun Editor.getProjectName(): String {
    return project?.let {
        val pmId = this.getProjectModelId()
        if (pmId != 0)
            WorkspaceModel.getInstance(it).getProjectModelEntity(pmId)?.containingProjectEntity()?.name
        else "Misc Files"
    } ?: "Misc Files"
}

fun TextControlId.tryGetEditor(textControlHost: FrontendTextControlHost) = textControlHost.getEditor(this)

/**
 * Stops at the first hit: backend completion for the PSI file, then highlighting for its virtual
 * file (skipped when there is none), then any provider for any file of the view provider.
 */
@Deprecated("to be removed")
fun hasAnyBackendFeature(psiFile: PsiFile): Boolean {
    if (ClientCompletionSupport.getInstance().backendCompletionEnabledInFile(psiFile))
        return true
    val virtualFile = psiFile.virtualFile
    if (virtualFile != null && RiderHighlightingSupport.isAvailable(virtualFile))
        return true
    return psiFile.viewProvider.allFiles.any {
        allBackendProviders.any { p -> p.isAvailable(it) }
    }
}

/**
 * Checks only project-file document ids that belong to a shared project; those pass when the file
 * maps to no entities at all or only to shared-project entities.
 */
fun assertCorrectContextForSharedFile(documentId: RdDocumentId, project: Project) {
    if (documentId !is RdProjectFileDocumentId) return

    val projectModelElementId = documentId.projectModelElementId
    val workspaceModel = WorkspaceModel.getInstance(project)
    if(!workspaceModel.isFromSharedProject(projectModelElementId)) return

    // Throws NullPointerException if the backend cannot find a virtual file for this id.
    val virtualFile = AppLevelIdeBackend.getInstance().findVirtualFile(documentId)!!
    val moduleEntities = workspaceModel.getProjectModelEntities(virtualFile, project)
    if (moduleEntities.any())
        // Any non-shared entity for the same file makes require throw IllegalArgumentException
        // with the message below.
        require(moduleEntities.filterNot { it.isFromSharedProject }.count() == 0) {
            "Request to sync shared projectFile when there are normal project contexts"
        }
}

/**
 * Returns null when the file is missing or does not exist, or when the project id is absent or
 * does not resolve. Because the cookie is inline, those returns leave this function directly, and
 * its finally block still ends the suppression.
 */
fun tryOpenTextEditorWithProjectModelId(
    textControlId: TextControlId,
    activate: Boolean,
    descriptor: RdOpenFileDescriptor
): Editor? {
    return suspendProtocolProcessingCookie {
        val documentId = textControlId.documentId

        val file = AppLevelIdeBackend.getInstance().findVirtualFile(documentId)
        if (file == null || !file.exists()) return null

        val project = textControlId.projectId?.toProject() ?: return null

        val projectModelId = documentId.getProjectModelId()

        // A null or zero project model id opens the editor directly; any other id wraps the same
        // call in withProjectModelId. A missing docOffset is passed as -1.
        if (projectModelId == null || projectModelId == 0)
            FileEditorManager.getInstance(project)
                .openTextEditor(OpenFileDescriptor(project, file, descriptor.docOffset ?: -1), activate)
        else projectModelId.withProjectModelId {
            FileEditorManager.getInstance(project)
                .openTextEditor(OpenFileDescriptor(project, file, descriptor.docOffset ?: -1), activate)
        }
    }
}

/**
 * Because the function is inline, a return inside action leaves the caller, and the finally block
 * still terminates the lifetime. That ends the pumping suppression and cancels coroutines launched
 * on the lifetime's scope.
 */
inline fun <T> suspendProtocolProcessingCookie(action: () -> T): T {
    val lifetimeDefinition = LifetimeDefinition()
    try {
        val lifetime = lifetimeDefinition.lifetime
        // keep every frontend session from pumping protocol messages while the action runs
        for (session in application.frontendSessions) {
            val logger = Logger.getInstance(ClientSessionsManager::class.java)
            // A failure for one session is logged and skipped, so the remaining sessions are still
            // suppressed and action still runs.
            runCatching {
                session.protocol.scheduler.asRdDispatcher.suppressPumping(lifetime)
                if (isPatchEngineEnabled()) {
                    // CoroutineStart.UNDISPATCHED runs the closure on the current thread up to its
                    // first suspension before action is called; the job is bound to the cookie's
                    // lifetime.
                    lifetime.coroutineScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED,
                        TextControlUtilsSuspendProtocolProcessingCookieClosure1x1x1(session))
                }
            }.getOrLogException(logger)
        }
        return action()
    }
    finally { lifetimeDefinition.terminate() }
}
