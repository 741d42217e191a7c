/*
 * Checks that once the reporting period has passed, the viewport highlighting sampler logs one
 * event for each side that highlighters come from, giving the count and the total character length
 * of those in view. The test mixes one highlighter added straight to the document markup with
 * backend models in the rd markup. It binds the editor through the text control host topic and
 * then polls the log file. The shared static lastReportTime orders the steps: cleared so the first
 * sighting only starts the clock, then pushed into the past so the next markup change produces the
 * report.
 */
package com.jetbrains.rider.daemon

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.PlainHighlighterModel
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import com.jetbrains.rider.editors.EditorMarkupTestBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.time.LocalDateTime

class RiderVisibleHighlighterCollectorTest : EditorMarkupTestBase() {
  @Test
  fun `once the period passed, the highlighters in view are reported by the side they come from`() {
    openWithMarkup("Sample.cs", "class ab { int c; }\n")
    // one highlighter of the front end's own, two of the backend's
    DocumentMarkupModel.forDocument(editor.document, project, true)!!.addRangeHighlighter(0, 5, 0, null)
    // Offsets 6 to 8 cover two characters; with the one-character highlighter added later at 15 to
    // 16, the backend event should read count=2 and chars=3, while the front-end highlighter at 0
    // to 5 gives count=1 and chars=5.
    markup.highlighters[1] = PlainHighlighterModel(1, 6, 8, "ReSharper.CLASS_IDENTIFIER")
    // Cleared so the editor binding below counts as the first sighting and only sets the clock.
    RiderVisibleHighlighterCollector.lastReportTime.set(null)
    // the editor bound, as the text control host tells its listeners
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendTextControlHostListener.TOPIC)
      .editorBound(markupLifetime, session, editor.getUserData(FrontendTextControlHost.textControlKey)!!,
                   RiderTextControlModel(null, CreationSide.Frontend, emptyArray()), editor)
    // the first highlighter seen only starts the clock
    assertNotNull(RiderVisibleHighlighterCollector.lastReportTime.get())

    // Two hours back counts as the period having passed, so the highlighter added next triggers
    // the report.
    RiderVisibleHighlighterCollector.lastReportTime.set(LocalDateTime.now().minusHours(2))
    markup.highlighters[2] = PlainHighlighterModel(2, 15, 16, "ReSharper.FIELD_IDENTIFIER")
    val log = sandbox.resolve("log/idea.log")
    // Re-read on every poll because the log may not exist yet; only lines of the sampling event
    // are kept.
    val events = { if (Files.exists(log)) Files.readAllLines(log).filter { "rider.sampling.viewport.highlighting.sample" in it } else emptyList() }
    await("the sample events") { events().size == 2 }
    // The destructuring relies on the backend event being logged before the front-end one.
    val (backend, frontend) = events()
    // Each field is matched as its name followed by word characters, so a value is compared whole
    // and is cut off at the first non-word character.
    assertEquals(listOf("highlighter_side=RESHARPER", "count=2", "chars=3"), listOf("highlighter_side=", "count=", "chars=").map { f -> Regex("$f\\w+").find(backend)!!.value })
    assertEquals(listOf("highlighter_side=INTELLIJ", "count=1", "chars=5"), listOf("highlighter_side=", "count=", "chars=").map { f -> Regex("$f\\w+").find(frontend)!!.value })
  }
}
