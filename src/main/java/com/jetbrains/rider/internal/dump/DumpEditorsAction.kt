/*
 * Writes a text dump describing each open text editor in the project. The editor list comes from
 * FileEditorManager and is handed to DumpAction's dump helper, which supplies the writer that
 * writeEditorInfo fills. Each editor gets its own block listing the file name, document, ids and
 * caret offsets, followed by a separator line.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.model.RdFrontendDocumentId
import java.io.OutputStreamWriter

class DumpEditorsAction : DumpAction("Dump Opened Editors") {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.dataContext.project ?: return
        // Only TextEditor instances are kept, so file editors without a text document are dropped
        // before the dump starts.
        val editors = FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().map { it.editor }
        dump(project) { writer -> writeEditorInfo(editors, project, writer)}
    }

    private fun writeEditorInfo(
        editors: List<Editor>,
        project: Project,
        writer: OutputStreamWriter
    ) {
        for (editor in editors) {
            // Editors whose document has no backing virtual file are skipped entirely and produce
            // neither a block nor a separator.
            val file = FileDocumentManager.getInstance().getFile(editor.document) ?: continue
            val documentId = editor.document.getDocumentId(project)
            writer.appendLine("File name: ${file.name}")
            writer.appendLine("Document : ${editor.document}")
            writer.appendLine("Document id : $documentId")
            writer.appendLine("Editor id : ${editor.getTextControlId()}")
            // Caret positions are written as character offsets into the document rather than as
            // line and column.
            writer.appendLine("Primary caret : ${editor.caretModel.primaryCaret.offset}")
            writer.appendLine("All carets : ${editor.caretModel.allCarets.map { it.offset }.joinToString(", ")}")
            // The protocol path and project model id are looked up only for frontend document ids;
            // any other id kind prints just the common fields above.
            if (documentId is RdFrontendDocumentId) {
                writer.appendLine(
                    "Protocol path : ${RiderDocumentBindingService.getInstance(project).getPath(documentId)}"
                )
                writer.appendLine(
                    "Protocol project model id : ${RiderDocumentBindingService.getInstance(project).getProjectModelId(documentId)}"
                )
            }
            writer.appendLine("======================================")
        }
    }
}
