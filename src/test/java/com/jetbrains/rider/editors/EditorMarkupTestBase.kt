/*
 * Gives markup tests an editor of a solution file that shows the backend's markup. openWithMarkup
 * writes the file into the sandbox's Sln folder and opens it. It registers FrontendTextControlHost
 * as a session service and tags the editor with a TextControlId for the file's path. It then
 * attaches the shared markup model under markupLifetime. await polls a condition from the test
 * thread.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.document.DocumentSyncTestBase
import org.junit.jupiter.api.Assertions.fail
import java.nio.file.Files

/** An editor of a solution file, known to the text control host, showing the backend's markup of its document. */
abstract class EditorMarkupTestBase : DocumentSyncTestBase() {
  /**
   * A single model per test instance. Every editor opened through openWithMarkup shows this same
   * model.
   */
  val markup = RdMarkupModel()
  val markupLifetime = LifetimeDefinition()
  lateinit var editor: Editor

  fun openWithMarkup(name: String, text: String): Editor {
    Files.writeString(sandbox.resolve("Sln").resolve(name), text)
    openFile(name)
    val manager = FileEditorManager.getInstance(project)
    editor = manager.selectedTextEditor!!
    (session as ComponentManagerImpl).registerService(FrontendTextControlHost::class.java.name, FrontendTextControlHost::class.java.name)
    editor.putUserData(FrontendTextControlHost.textControlKey,
                       TextControlId(RdFileDocumentId(manager.selectedFiles.single().path), 0, TextControlLocation.EditorTab))
    FrontendMarkupHost.attachMarkup(markupLifetime, project, editor.document, session, markup)
    return editor
  }

  /** Waits up to twenty seconds for [condition]. */
  fun await(what: String, condition: () -> Boolean) {
    // Checks the condition every 10 ms and fails once the deadline passes. The condition is
    // checked at least once, on the calling thread.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for: $what")
      Thread.sleep(10)
    }
  }
}
