/*
 * Checks FrontendQuickDocHost: a quick-doc session the backend adds for an editor's text control
 * shows its documentation in a popup for that editor, and while the lookup is active its session
 * id is kept; removing the session clears the id. The listener is attached by hand with the pair's
 * lifetime, after the solution exists on the backend side and before a lookup with one item is
 * shown.
 */
package com.jetbrains.rider.quickDoc

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.lang.documentation.ide.impl.DocumentationManagementHelper
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class FrontendQuickDocHostTest : BoundEditorTestBase() {
  @Test
  fun `the backend's documentation of the lookup's item is shown for its editor and kept for the lookup until the session ends`() {
    val editor = openBound("Words.cs", "class Counter {}\n")
    val id = editor.getUserData(FrontendTextControlHost.textControlKey)!!
    // The solution is expected under key 1 on the backend side.
    awaitTrue("the solution on the backend's side") { pair.back.solutionModel.solutions[1] != null }
    FrontendQuickDocHost.MyListener().extensionCreated(pair.lifetime, project.getFrontendProjectSession(), solution.quickDocHostModel)
    EventQueue.invokeAndWait {
      LookupManagerImpl.getInstance(project).showLookup(LookupImpl(project.getFrontendProjectSession(), editor).apply { addItem(LookupElementBuilder.create("Counter"), "Co") })
    }

    val sessions = pair.back.solutionModel.solutions.getValue(1).quickDocHostModel.quickDocSessions
    // Session 4 is keyed to the editor's text control id; the map is changed on the backend's
    // scheduler.
    pair.back.scheduler.queue { sessions[4] = QuickDocSession(QuickDocElementInfo("Counter: a class of Words.cs", "Words.Counter"), id) }
    val popups = DocumentationManagementHelper.getInstance(project)
    awaitTrue("the documentation shown") { popups.shown != null }
    assertEquals("Counter: a class of Words.cs", popups.shown!!.html)
    assertEquals(editor, popups.shown!!.editor)
    // The lookup is active, so the session's id is kept for it.
    assertEquals(4, FrontendQuickDocHost.getInstance(project).quickDocSessionIdForLookup)

    pair.back.scheduler.queue { sessions.remove(4) }
    awaitTrue("the lookup's session forgotten") { FrontendQuickDocHost.getInstance(project).quickDocSessionIdForLookup == null }
  }
}
