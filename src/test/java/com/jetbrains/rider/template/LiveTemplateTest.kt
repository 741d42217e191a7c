/*
 * Runs a backend live template in a bound editor. The frontend and backend sides are two
 * LiveTemplateInteractiveModel instances built from the same initial data and bound under one id
 * on the pair's two protocols. The template has two variables: "field" over "count" at 4..9, and
 * "prop" over "Count" at 15..20, whose value comes from the capitalize macro applied to field. The
 * end mark is 21. Typing a new field name and tabbing updates the property. A second tab finishes
 * the template and reports Finished to the backend side. The backend's lookup-items call is
 * replaced, so its requests can be inspected.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.command.WriteCommandAction
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.LiveTemplateLookupItemsModel
import com.jetbrains.rd.ide.model.LiveTemplateSnapshotModel
import com.jetbrains.rd.ide.model.liveTemplateHost
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.ide.model.LiveTemplateInitialDataModel
import com.jetbrains.rd.ide.model.LiveTemplateInteractiveModel
import com.jetbrains.rd.ide.model.LiveTemplateMacroArgument
import com.jetbrains.rd.ide.model.LiveTemplateMacroModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableModel
import com.jetbrains.rd.ide.model.LiveTemplateVariableRangeModel
import com.jetbrains.rd.ide.model.TemplateHint
import com.jetbrains.rd.ide.model.TemplateTerminationType
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList

class LiveTemplateTest : BoundEditorTestBase() {
  /**
   * Gives a variable one range, running from start for the length of its value. For example,
   * "count" at 4 gives 4..9. With no macro given, the macro has an empty name and no arguments.
   */
  private fun variable(name: String, value: String, start: Int, macro: LiveTemplateMacroModel = LiveTemplateMacroModel("", emptyList())) =
    LiveTemplateVariableModel(name, value, true, false, false, listOf(LiveTemplateVariableRangeModel(start, start + value.length)), emptyList(),
                              macro, emptyList(), FocusBehaviour.Hard)

  @Test
  fun `a backend template is rolled into the editor, a typed name fills its capitalized twin, and its end goes back`() {
    val editor = openBound("Prop.cs", "int count; int Count;\n")
    val id = editor.getUserData(FrontendTextControlHost.textControlKey)!!
    // The document version is taken from the editor's synchronizer, so the template data matches
    // the current text. 21 is the offset just past the second semicolon, before the newline.
    val data = LiveTemplateInitialDataModel(id, listOf(variable("field", "count", 4), variable("prop", "Count", 15, LiveTemplateMacroModel("capitalize", listOf(LiveTemplateMacroArgument("field"))))),
                                            21, editor.document.getDocumentSynchronizer(project)!!.version, TemplateHint.None)
    val front = LiveTemplateInteractiveModel(data)
    val back = LiveTemplateInteractiveModel(data)
    // Both sides get the same RdId 97, so the models bound on the front and back protocols pair up
    // as one entity.
    front.identify(pair.front.identity, RdId(97))
    back.identify(pair.back.identity, RdId(97))
    front.bind(pair.lifetime, pair.front, "template")
    back.bind(pair.lifetime, pair.back, "template")
    val ended = CopyOnWriteArrayList<TemplateTerminationType>()
    back.frontendTemplateTerminated.advise(pair.lifetime) { ended.add(it) }

    // the backend has no choices for the variables
    awaitTrue("the solution on the backend's side") { pair.back.solutionModel.solutions[1] != null }
    val snapshots = CopyOnWriteArrayList<LiveTemplateSnapshotModel>()
    (pair.back.solutionModel.solutions.getValue(1).liveTemplateHost.requestLookupItems as RdCall<LiveTemplateSnapshotModel, LiveTemplateLookupItemsModel>).set { snapshots.add(it); LiveTemplateLookupItemsModel(emptyList()) }
    EventQueue.invokeAndWait { RiderLiveTemplateHost.getInstance(project).executeTemplate(front, IdeBackend.getInstance(project)) }
    val state = TemplateManagerImpl.getTemplateState(editor)!!
    assertEquals("int count; int Count;\n", editor.document.text)
    // Starting the template leaves the text as it was and selects the first hotspot, the field's
    // range 4..9.
    assertEquals(4 to 9, editor.selectionModel.selectionStart to editor.selectionModel.selectionEnd)
    // the backend is asked for the first variable's choices with each variable at its own place
    awaitTrue("the backend asked for choices") { snapshots.isNotEmpty() }
    // The first snapshot carries both variables with their original ranges: 4..9 for field and
    // 15..20 for prop.
    assertEquals(listOf(listOf(4 to 9), listOf(15 to 20)), snapshots.first().variables.map { v -> v.ranges.map { it.startOffset to it.endOffset } })

    // the user types a new field name and moves on: the property follows, the template ends at its end mark
    EventQueue.invokeAndWait {
      // "total" replaces "count" inside a write command. Moving to the next tab lets the
      // capitalize macro set prop to "Total" and makes the second hotspot current.
      WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(4, 9, "total") }
      state.nextTab()
    }
    assertEquals("int total; int Total;\n", editor.document.text)
    assertEquals(1, front.currentHotspotIndex.value)
    // A tab past the last hotspot ends the template. The backend is told it Finished, the caret
    // goes to the end mark at 21, and the editor has no template state left.
    EventQueue.invokeAndWait { state.nextTab() }
    awaitTrue("the end on the backend") { ended.isNotEmpty() }
    assertEquals(listOf(TemplateTerminationType.Finished), ended)
    assertEquals(21, editor.caretModel.offset)
    assertNull(TemplateManagerImpl.getTemplateState(editor))
  }
}
