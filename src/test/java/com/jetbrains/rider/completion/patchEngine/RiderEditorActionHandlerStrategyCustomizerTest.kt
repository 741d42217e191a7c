/*
 * Checks that, with the patch engine's registry flag on, an editor cut declared BackendOnly still
 * runs on the front end when the open file is plain text. The cut takes effect in the local
 * document, and exactly one request reaches the async request executor: an apply-patch request.
 * The flag is turned on before the file opens and turned off again in the finally block, so later
 * tests in the same JVM run with it off.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.actions.CopyOrCutActionHandler
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.editorActions.RiderAsyncEditorActionHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class RiderEditorActionHandlerStrategyCustomizerTest : DocumentSyncTestBase() {
  @Test
  fun `an action the backend declares its own runs on the front end in a file of no backend language`() {
    // Set before the file opens and before the handler runs, so the customizer reads the flag as
    // on.
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      // a plain text file (C# is the backend's language)
      java.nio.file.Files.writeString(sandbox.resolve("Sln").resolve("Program.txt"), "class ab {}\n")
      openFile("Program.txt")
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      val file = FileEditorManager.getInstance(project).selectedFiles.single()
      // Binds the editor to a text control whose document id is the file's path, with index 0 in
      // an editor tab; the action handler finds the editor's text control through this key.
      editor.putUserData(FrontendTextControlHost.textControlKey, TextControlId(RdFileDocumentId(file.path), 0, TextControlLocation.EditorTab))
      // The handler wraps the platform's cut handler (true selects cut over copy) and declares the
      // action BackendOnly; this is the declaration that the customizer must override for plain
      // text.
      val cut = RiderAsyncEditorActionHandler("EditorCut", CopyOrCutActionHandler(true), ActionCallStrategyKind.BackendOnly)
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()

      // Offsets 6 to 8 cover "ab" in "class ab {}\n", so cutting them leaves two spaces between
      // "class" and "{}". Both steps run on the UI thread, and invokeAndWait returns only after
      // execute does.
      EventQueue.invokeAndWait { editor.selectionModel.setSelection(6, 8); cut.execute(editor, null, context) }
      // plain text is no language of the backend's: the registered customizer has the front end cut, its patch applied there
      assertEquals("class  {}\n", editor.document.text)
      // single() fails on zero or on several submitted requests, so this assertion proves the cut
      // went out as one patch and nothing else.
      assertTrue(FrontendAsyncRequestExecutor.getInstance(session).submitted.single() is RdApplyPatchRequest)
    }
    finally {
      // Runs even when an assertion fails, so the flag never leaks into other tests.
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
