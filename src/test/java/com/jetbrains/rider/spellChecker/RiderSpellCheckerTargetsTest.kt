/*
 * Opens a C# file with backend markup and binds its text control through the
 * FrontendTextControlHostListener topic. Spelling and grammar target highlighters put into the
 * markup model then show up as targets of the project's spell-checker and grammar-checker
 * services. Both highlighters cover the comment text "teh coment here", at offsets 3 to 18. A
 * query returns only the targets whose ranges overlap it. Each highlighter added or removed bumps
 * the shared FrontendInspectionTargetsModificationTracker.
 */
package com.jetbrains.rider.spellChecker

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rider.editors.EditorMarkupTestBase
import com.jetbrains.rider.model.GrammarCheckerTargetData
import com.jetbrains.rider.model.GrammarCheckerTargetRangeHighlighterModel
import com.jetbrains.rider.model.SpellCheckerTargetData
import com.jetbrains.rider.model.SpellCheckerTargetRangeHighlighterModel
import com.jetbrains.rider.spellChecker.grazie.RiderGrammarCheckerTargetsService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RiderSpellCheckerTargetsTest : EditorMarkupTestBase() {
  @Test
  fun `the backend's spelling and grammar target highlighters of an open editor become the targets of their ranges`() {
    val text = "// teh coment here\nclass ab {}\n"
    openWithMarkup("Typo.cs", text)
    // Publishing editorBound attaches the editor's text control to the markup lifetime, so the
    // target services can see highlighters added afterwards.
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)
      .editorBound(markupLifetime, session, editor.getUserData(FrontendTextControlHost.textControlKey)!!,
                   RiderTextControlModel(null, CreationSide.Frontend, emptyArray()), editor)
    val document = editor.document
    val spelling = project.service<RiderSpellCheckerTargetsService>()
    val grammar = project.service<RiderGrammarCheckerTargetsService>()
    val changes = project.service<FrontendInspectionTargetsModificationTracker>()

    // Key 1 is a spelling target of type Comment, covering offsets 3 to 18, which is the comment
    // after "// ".
    markup.highlighters[1] = SpellCheckerTargetRangeHighlighterModel(SpellCheckerTargetData("Comment"), 0, true, null, false, false, false,
                                                                     null, null, 1, emptyMap(), 3, 18)
    markup.highlighters[2] = GrammarCheckerTargetRangeHighlighterModel(GrammarCheckerTargetData("Comment"), 0, true, null, false, false, false,
                                                                       null, null, 2, emptyMap(), 3, 18)
    // The query 7..9 falls inside 3..18, so the comment target is returned with its full range. A
    // query over the class line overlaps neither highlighter and gives an empty list.
    assertEquals(listOf(Triple(3, 18, "Comment")), spelling.getTargets(document, TextRange(7, 9))!!.map { Triple(it.startOffset, it.endOffset, it.targetType) })
    assertEquals(listOf("Comment"), grammar.getTargets(document, TextRange(0, 4))!!.map { it.targetType })
    assertEquals(emptyList<Any>(), spelling.getTargets(document, TextRange(text.indexOf("class"), text.length)))
    // Two highlighters were added, so the count is 2. Removing one raises it to 3.
    assertEquals(2, changes.modificationCount)

    // Removing the spelling highlighter leaves the grammar target at the same range untouched.
    markup.highlighters.remove(1)
    assertEquals(emptyList<Any>(), spelling.getTargets(document, TextRange(7, 9)))
    assertEquals(1, grammar.getTargets(document, TextRange(7, 9))!!.size)
    assertEquals(3, changes.modificationCount)
  }
}
