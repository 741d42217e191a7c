// Stand-in for the host platform's documentation popups of a project: one quick documentation popup at a time,
// holding the HTML its target computed (then each update of it); closing it calls its close action.
package com.intellij.lang.documentation.ide.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import kotlinx.coroutines.runBlocking

class DocumentationManagementHelper private constructor(val project: Project) {
  /** The popup shown: its editor, target and HTML. */
  class Popup(val editor: Editor, val target: DocumentationTarget, var html: String, val onClose: () -> Unit)

  @Volatile
  var shown: Popup? = null
    private set

  /** Shows [target]'s documentation for [editor], closing the popup shown before; [onClose] runs when it closes. */
  fun showQuickDoc(editor: Editor, target: DocumentationTarget, popupContext: Any? = null, onClose: () -> Unit) {
    hideQuickDoc()
    val documentation = target.computeDocumentation() as? DocumentationResult.Documentation
    val popup = Popup(editor, target, documentation?.html ?: "", onClose)
    shown = popup
    setDocumentationPopupVisible(project, true)
    documentation?.let { doc -> runBlocking { doc.updates.collect { popup.html = it.html } } }
    // headless, the popup is printed
    com.intellij.idea.HostConsole.output.println("Quick documentation: ${popup.html}")
  }

  fun hideQuickDoc() {
    val popup = shown ?: return
    shown = null
    setDocumentationPopupVisible(project, false)
    popup.onClose()
  }

  companion object {
    private val KEY = Key.create<DocumentationManagementHelper>("DocumentationManagementHelper")

    @JvmStatic
    fun getInstance(project: Project): DocumentationManagementHelper =
      synchronized(project) { project.getUserData(KEY) ?: DocumentationManagementHelper(project).also { project.putUserData(KEY, it) } }
  }
}
