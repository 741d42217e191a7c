/*
 * Opens a file on behalf of a specific project model item. navigate publishes that item's id
 * through the companion's static projectModelId while the base navigation runs. A Closeable cookie
 * sets the id and clears it in close, so code reached during navigation can read which item is
 * being opened. navigateInEditor opens the editors, unfolds the caret line and may focus each text
 * editor. When an editor reports a different id, it rebinds the document to this descriptor's id.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rider.document.RiderDocumentBindingService
import com.jetbrains.rider.editors.getProjectModelId
import com.jetbrains.rider.model.RdFrontendDocumentId
import java.io.Closeable

class RiderOpenFileDescriptor(project: Project, val projectModelId: Int,
                              fileToOpen: VirtualFile, offset: Int) : OpenFileDescriptor(project, fileToOpen, offset) {

    override fun navigate(requestFocus: Boolean) {
        // use closes the cookie even if navigation throws, resetting the static id to null.
        NavigateToProjectItemCookie(projectModelId).use { super.navigate(requestFocus) }
    }

    override fun navigateInEditor(project: Project, requestFocus: Boolean): Boolean {
        val editors = FileEditorManager.getInstance(project).openEditor(this, requestFocus)
        for (editor in editors) {
            if (editor is TextEditor) {
                unfoldCurrentLine(editor.editor)
                if (requestFocus) IdeFocusManager.getInstance(project).requestFocus(editor.editor.contentComponent, true)

                // keep the document binding in sync with the project id being navigated to
                if (projectModelId != editor.editor.getProjectModelId()) {
                    val documentId = editor.editor.document.getDocumentId(project)
                    if (documentId is RdFrontendDocumentId) {
                        val service = RiderDocumentBindingService.getInstance(project)
                        service.updateProjectModelId(documentId, projectModelId)
                    }
                }
            }
        }
        // True when any editor opened, text or not.
        return !editors.isEmpty()
    }

    class NavigateToProjectItemCookie(projectModelId: Int) : Closeable {
        init {
            RiderOpenFileDescriptor.projectModelId = projectModelId
        }

        override fun close() {
            RiderOpenFileDescriptor.projectModelId = null
        }
    }

    companion object {
        /**
         * One value for the whole process, not per project; non-null only while a cookie is open.
         */
        var projectModelId: Int? = null
            private set
    }
}
