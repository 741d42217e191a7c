package com.jetbrains.rider.breadcrumbs

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.idea.HostLauncher
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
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

/** The breadcrumbs of a backend language come from the backend's answer to the document's crumbs session. */
class RiderFileBreadcrumbsCollectorTest : BoundEditorTestBase() {
  class TextCrumbs : BackendBreadcrumbsInfoProvider(PlainTextLanguage.INSTANCE)

  @Test
  fun `the crumbs at an offset are the backend's answer for that offset`() {
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <fileType name="PLAIN_TEXT" implementationClass="${PlainTextFileType::class.java.name}" fieldName="INSTANCE" extensions="txt"/>
      <breadcrumbsInfoProvider implementation="${TextCrumbs::class.java.name}"/>
      </extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    val editor = openBound("Notes.txt", "namespace N { class C { void M() {} } }")
    val file = FileDocumentManager.getInstance().getFile(editor.document)!!
    val collector = FileBreadcrumbsCollector.findBreadcrumbsCollector(project, file) as RiderFileBreadcrumbsCollector

    backDocument.crumbsSession.advise(pair.lifetime) { session ->
      session?.crumbs?.set(listOf(CrumbModel("N", null, null, RdTextRange(0, 39), emptyList()),
                                  CrumbModel("C at ${session.offset}", "class C", null, RdTextRange(14, 37), emptyList())))
    }
    fun crumbsAt(offset: Int) = CompletableFuture.supplyAsync { collector.computeCrumbs(file, editor.document, offset, null).map { it.getText() } }.get(20, TimeUnit.SECONDS)

    // none until the backend has loaded the solution
    assertEquals(emptyList<String>(), crumbsAt(20))
    SolutionLifecycleHost.getInstance(project).isBackendLoaded.set(true)
    assertEquals(listOf("N", "C at 20"), crumbsAt(20))
    assertEquals(listOf("N", "C at 25"), crumbsAt(25))
  }
}
