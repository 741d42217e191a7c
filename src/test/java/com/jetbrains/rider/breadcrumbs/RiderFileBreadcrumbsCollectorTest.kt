/*
 * Checks that a Notes file's breadcrumbs are whatever the backend answers to the document's crumbs
 * session. A small plugin descriptor registers the Notes language, file type and breadcrumbs
 * provider, and a bound editor is opened on a .notes file. The test answers each session itself,
 * then asks the collector for crumbs at offsets before and after the solution is marked loaded.
 */
package com.jetbrains.rider.breadcrumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.idea.HostLauncher
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.xml.breadcrumbs.NavigatableCrumb
import com.jetbrains.rd.ide.document.crumbsSession
import com.jetbrains.rd.ide.model.CrumbModel
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon

/** The breadcrumbs of a backend language come from the backend's answer to the document's crumbs session. */
class RiderFileBreadcrumbsCollectorTest : BoundEditorTestBase() {
  object Notes : Language("Notes")

  object NotesFileType : LanguageFileType(Notes) {
    override fun getName() = "Notes"
    override fun getDescription() = "Notes"
    override fun getDefaultExtension() = "notes"
    override fun getIcon(): Icon? = null
  }

  class NotesCrumbs : BackendBreadcrumbsInfoProvider(Notes)

  @Test
  fun `the crumbs at an offset are the backend's answer for that offset`() {
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <fileType name="Notes" implementationClass="${NotesFileType::class.java.name}" fieldName="INSTANCE" extensions="notes"/>
      <breadcrumbsInfoProvider implementation="${NotesCrumbs::class.java.name}"/>
      </extensions></idea-plugin>""")
    /**
     * Loaded before the file is opened, so A.notes resolves through the notes extension to
     * NotesFileType (via its INSTANCE field) and NotesCrumbs serves it.
     */
    launcher.descriptor.load(extra.toUri().toURL())
    val editor = openBound("A.notes", "namespace N { class C { void M() {} } }")
    val file = FileDocumentManager.getInstance().getFile(editor.document)!!
    val collector = FileBreadcrumbsCollector.findBreadcrumbsCollector(project, file) as RiderFileBreadcrumbsCollector

    /**
     * Every non-null session gets two crumbs. N spans 0..39, the whole 39-character text. C spans
     * 14..37, from "class" to its closing brace, and its text carries the session's offset.
     */
    backDocument.crumbsSession.advise(pair.lifetime) { session ->
      session?.crumbs?.set(listOf(CrumbModel("N", null, null, RdTextRange(0, 39), emptyList()),
                                  CrumbModel("C at ${session.offset}", "class C", null, RdTextRange(14, 37), emptyList())))
    }
    /**
     * Runs on a pool thread with a 20-second bound, so a collector that never gets an answer fails
     * the test instead of hanging it.
     */
    fun crumbs(offset: Int) = CompletableFuture.supplyAsync { collector.computeCrumbs(file, editor.document, offset, null).toList() }.get(20, TimeUnit.SECONDS)
    fun crumbsAt(offset: Int) = crumbs(offset).map { it.getText() }

    // none until the backend has loaded the solution
    assertEquals(emptyList<String>(), crumbsAt(20))
    SolutionLifecycleHost.getInstance(project).isBackendLoaded.set(true)
    assertEquals(listOf("N", "C at 20"), crumbsAt(20))
    /**
     * Offset 25 lies inside C's range 14..37, and that range must come back as the second crumb's
     * highlight range.
     */
    val atC = crumbs(25)
    assertEquals(listOf("N", "C at 25"), atC.map { it.getText() })
    assertEquals(14 to 37, (atC[1] as NavigatableCrumb).getHighlightRange()!!.let { it.startOffset to it.endOffset })
  }
}
