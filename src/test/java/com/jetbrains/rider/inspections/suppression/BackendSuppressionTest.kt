/*
 * Checks two parts of backend inspection suppression, each against a host started fresh in a
 * temporary sandbox. First, the timestamp models made for the DisableWarning action include a
 * suppression model only when the data context holds suppression data under its key. Second, the
 * language suppressor asks the registered suppression supports in registration order. It stops at
 * the first support that returns info and passes that info to getSuppressActions. When no info is
 * found, no fixes come back.
 */
package com.jetbrains.rider.inspections.suppression

import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rider.model.inspections.InspectionBackendSuppressionTimestampModel
import com.jetbrains.rider.model.inspections.RdIdeaInspectionBackendSuppressionDataConstant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.nio.file.Path

class BackendSuppressionTest {
  /**
   * JUnit gives each test its own directory, so each host's config, system and log folders start
   * empty.
   */
  @TempDir
  lateinit var sandbox: Path
  private lateinit var launcher: HostLauncher

  @BeforeEach
  fun start() {
    // The three paths are set before the launcher starts, so the host started below keeps its
    // folders inside the sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // Host output goes to a buffer that is never read.
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
  }

  /**
   * Quitting after each test lets the next test start its own host.
   */
  @AfterEach
  fun quit() = launcher.quit()

  @Test
  fun `a backend action carries the warning to suppress only when its context holds one`() {
    // The range and both ids are expected to reappear field for field in the timestamp model at
    // the next assertion.
    val data = RdIdeaInspectionBackendSuppressionDataConstant(RdTextRange(4, 9), "UnusedVariable", "CS0168")
    val withData = SimpleDataContext.builder().add(IdeaInspectionBackendSuppressionDataKeys.DISABLE_INSPECTION_DATA, data).build()
    assertEquals(listOf(InspectionBackendSuppressionTimestampModel(RdTextRange(4, 9), "UnusedVariable", "CS0168")),
                 ActionTimestampModelProvider.createTimestampModels("DisableWarning", withData).filterIsInstance<InspectionBackendSuppressionTimestampModel>())
    // With an empty context the same action must yield no suppression model at all.
    assertTrue(ActionTimestampModelProvider.createTimestampModels("DisableWarning", SimpleDataContext.builder().build())
                 .none { it is InspectionBackendSuppressionTimestampModel })
  }

  @Test
  fun `the first suppression support that knows the inspection decides the fixes`() {
    // Every call on this proxy returns null; the supports below only compare the tool id and never
    // touch the element.
    val element = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiElement::class.java)) { _, _, _ -> null } as PsiElement
    val asked = mutableListOf<String>()
    // Each support records that it was asked and answers only for its own tool id, with info
    // "name:toolId".
    fun support(name: String, tool: String) = object : IdeaInspectionBackendSuppressionSupport {
      override fun tryGetSuppressionInfo(element: PsiElement, toolId: String): InspectionSuppressionInfo? {
        asked += name
        return if (toolId == tool) InspectionSuppressionInfo(toolId, "$name:$toolId") else null
      }
    }
    // Registered in the order first (A), second (B), third (B); for "B", first gives null and
    // second answers, so third is never asked, hence asked == [first, second].
    IdeaInspectionBackendSuppressionSupport.EP_NAME.point.registerExtension(support("first", "A"))
    IdeaInspectionBackendSuppressionSupport.EP_NAME.point.registerExtension(support("second", "B"))
    IdeaInspectionBackendSuppressionSupport.EP_NAME.point.registerExtension(support("third", "B"))
    val given = mutableListOf<InspectionSuppressionInfo>()
    // The override records the info it got and returns exactly one fix, so the result size shows
    // whether any info was found.
    val suppressor = object : IdeaInspectionBackendLanguageSuppressor() {
      override fun getSuppressActions(element: PsiElement?, suppressionInfo: InspectionSuppressionInfo): Array<SuppressQuickFix> {
        given += suppressionInfo
        return arrayOf(object : SuppressQuickFix {
          override fun isAvailable(project: Project, context: PsiElement) = true
        })
      }
    }

    assertEquals(1, suppressor.getSuppressActions(element, "B").size)
    assertEquals(listOf(InspectionSuppressionInfo("B", "second:B")), given)
    assertEquals(listOf("first", "second"), asked)
    // No support knows "C", so no fixes come back.
    assertEquals(0, suppressor.getSuppressActions(element, "C").size)
    // With a null element no fix comes back, even though "first" knows A.
    assertEquals(0, suppressor.getSuppressActions(null, "A").size)
    assertEquals(false, suppressor.isSuppressedFor(element, "A"))
  }
}
