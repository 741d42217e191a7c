package com.jetbrains.rider.spellChecker

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.TextRange
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the backend's typos of an opened file's comments and strings become the file's spell-check targets. */
class SpellingFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the misspelt words of comments and strings are shown and kept as spell-check targets, a word of the code's names is not`() {
    val out = ByteArrayOutputStream()
    val text = "class Payment {\n  // we recieve the paymnt here, the payment\n  string note = \"shiped today\";\n}\n"
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Pay.cs" to text), PrintStream(out, true))
    try {
      launcher.runCommand("open App/Pay.cs")
      awaitTrue("the typos") { out.reset(); launcher.runCommand("editor"); "typo: shiped" in out.toString() }
      assertEquals(listOf("recieve", "paymnt", "shiped"), out.toString().lines().filter { it.startsWith("typo: ") }.map { it.split(' ')[1] }, out.toString())
      val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
      val targets = project.service<RiderSpellCheckerTargetsService>()
      awaitTrue("the targets") { targets.getTargets(document, TextRange(0, text.length))?.size == 3 }
      assertEquals(listOf("Comment", "Comment", "StringLiteral"), targets.getTargets(document, TextRange(0, text.length))!!.sortedBy { it.startOffset }.map { it.targetType })
    }
    finally {
      launcher.quit()
    }
  }
}
