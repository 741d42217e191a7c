/*
 * One test builds a lookup by hand in an editor on Program.cs and shows it. It runs
 * RiderDumpLookupAction with an editor-and-project data context and reads the single file written
 * to the dumps folder under the log path. The expected lines tie each part of the dump to the
 * setup: the current item, the prefix both items were added with and, for each item, the custom
 * weigher's value followed by the two R# weights, which are null for these plain items.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rider.document.DocumentSyncTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class RiderDumpLookupActionTest : DocumentSyncTestBase() {
  @Test
  fun `the registered dump action writes the shown lookup's current item, prefix and each item's weights`() {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val lookup = LookupImpl(project.getFrontendProjectSession(), editor)
    lookup.addItem(LookupElementBuilder.create("abc"), "a")
    lookup.addItem(LookupElementBuilder.create("abcdef"), "a")
    // The weigher named length scores each item by its string length, so the dump shows length=3
    // for abc and length=6 for abcdef.
    lookup.setSorter(CompletionSorter.emptySorter().weigh(object : LookupElementWeigher("length") {
      override fun weigh(element: LookupElement): Int = element.lookupString.length
    }))
    LookupManagerImpl.getInstance(project).showLookup(lookup)

    // Answers only the editor and project keys; any other key yields null.
    val context = DataContext { id -> mapOf(CommonDataKeys.EDITOR.name to editor, CommonDataKeys.PROJECT.name to project)[id] }
    ActionManager.getInstance().getAction("RiderDumpLookupAction").actionPerformed(AnActionEvent.createFromDataContext("", null, context))

    // listFiles returns null if no dumps folder was made, which fails here through !!, and single
    // fails unless the folder holds exactly one file.
    val dump = File(PathManager.getLogPath(), "dumps").listFiles()!!.single().readText()
    // Blank lines are dropped before comparing, so the check covers only the non-empty lines and
    // their order.
    assertEquals(listOf(
      "current item: abc",
      "prefix: a",
      "abc (displayName=null)\tlength=3, R#priority=null, R#StatScore=null",
      "abcdef (displayName=null)\tlength=6, R#priority=null, R#StatScore=null"), dump.lines().filter { it.isNotEmpty() })
  }
}
