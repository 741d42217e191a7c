/*
 * Checks that setting a new global colour scheme repaints highlighters from the highlight info
 * they carry. A host started in unit-test mode gets a project and an editor on a small document.
 * Three highlighters are added: two that carry only a highlight info naming an attribute key, and
 * one with fixed attributes. After the Darcula scheme is made global, the first two take the
 * scheme's attributes and the fixed one keeps its own.
 */
package com.jetbrains.rider.colorSchemes

import com.intellij.codeHighlighting.RainbowHighlighter
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.idea.HostLauncher
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.EventQueue
import java.awt.Font
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** A colour scheme applied: the highlighters of open editors take its attributes, rainbow ones through the rainbow customizer. */
class HighlighterColorUpdaterTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `applying a scheme repaints the daemon's highlighters and leaves the others alone`() {
    // Set before the host starts, so its config, system and log files go into the temporary
    // directory.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    // Registered under the application for disposal, so the project is released with it.
    val project = ProjectImpl(sandbox.resolve("A.sln")).also { Disposer.register(launcher.application, it); launcher.descriptor.registerProjectParts(it) }
    val document = EditorFactory.getInstance().createDocument("class C { int x; }")
    EditorFactory.getInstance().createEditor(document, project)
    val markup = DocumentMarkupModel.forDocument(document, project, true)!!
    val keyword = TextAttributesKey.createTextAttributesKey("ReSharper.KEYWORD")
    val rainbow = TextAttributesKey.createTextAttributesKey("ReSharper.RAINBOW_SHARP2")
    // On "class C { int x; }", 0..5 covers "class" and 14..15 covers "x". Both start with null
    // attributes, and their key is reached only through the error-stripe highlight info.
    val keywordHighlighter = markup.addRangeHighlighter(0, 5, 0, null).apply { errorStripeTooltip = HighlightInfo(HighlightInfoType.of(keyword), 0, 5, null) }
    val rainbowHighlighter = markup.addRangeHighlighter(14, 15, 0, null).apply { errorStripeTooltip = HighlightInfo(HighlightInfoType.of(rainbow), 14, 15, null) }
    val search = TextAttributes(Color.RED, null, Font.PLAIN)
    // Covers "int" at 10..13 with explicit attributes and no highlight info.
    val searchHighlighter = markup.addRangeHighlighter(10, 13, 0, search)

    val scheme = EditorColorsManager.getInstance().getScheme("Darcula")
    // Changed before the scheme is made global, so the keyword expectation below is this blue bold
    // value.
    scheme.setAttributes(keyword, TextAttributes(Color.BLUE, null, Font.BOLD))
    EventQueue.invokeAndWait { EditorColorsManager.getInstance().globalScheme = scheme }

    assertEquals(TextAttributes(Color.BLUE, null, Font.BOLD), keywordHighlighter.textAttributes)
    // The key's suffix 2 selects rainbow colour 2 of the scheme, created on demand if missing.
    assertEquals(scheme.getAttributes(RainbowHighlighter.getRainbowAttrWithLazyCreation(scheme, 2)), rainbowHighlighter.textAttributes)
    // not the daemon's: no highlighting info to resolve it by
    assertEquals(search, searchHighlighter.textAttributes)
  }
}
