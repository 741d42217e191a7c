package com.jetbrains.rider.spellChecker

import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the backend's typos of an opened file's comments and strings are shown as spell-check target highlighters. */
class SpellingFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the misspelt words of comments and strings are shown as spell-check targets, a word of the code's names is not`() {
    val out = ByteArrayOutputStream()
    val text = "class Payment {\n  // we recieve the paymnt here, the payment\n  string note = \"shiped today\";\n}\n"
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Pay.cs" to text), PrintStream(out, true))
    try {
      launcher.runCommand("open App/Pay.cs")
      awaitTrue("the typos") { out.reset(); launcher.runCommand("editor"); "typo: shiped" in out.toString() }
      assertEquals(listOf("recieve", "paymnt", "shiped"), out.toString().lines().filter { it.startsWith("typo: ") }.map { it.split(' ')[1] }, out.toString())
      // each a spell-check target of its kind of text, as the project's handler of the highlighter kind marks it
      val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
      val targets = DocumentMarkupModel.forDocument(document, project, true)!!.allHighlighters
        .mapNotNull { it.getUserData(RiderSpellCheckerTargetHighlighterModelHandler.spellCheckerTargetDataKey)?.let { data -> it.startOffset to data.targetType } }
      assertEquals(listOf("Comment", "Comment", "StringLiteral"), targets.sortedBy { it.first }.map { it.second })
    }
    finally {
      launcher.quit()
    }
  }
}
