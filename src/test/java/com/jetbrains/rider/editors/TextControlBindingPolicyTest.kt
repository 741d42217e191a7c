/*
 * Checks the text-control binding policies as editors open in a running solution. The class
 * overrides the base's solution and front scheduler, so the session is served the sandbox solution
 * and its frontend work is queued on the Swing event thread. The first test registers a mk file
 * type from an extra descriptor, maps CSHARP to the marked language and starts the solution. It
 * then joins the text control host to the project's editors and opens files marked as diff panes,
 * with and without an original, reading the sandbox info each one gets. The second test finds the
 * feature-based policy and follows its answer as the file gains backend features and is then
 * marked as a diff pane.
 */
package com.jetbrains.rider.editors

import com.intellij.codeInsight.daemon.SyntheticPsiFileSupport
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ThreeState
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlBindingPolicy
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rider.completion.BoundEditorTestBase
import com.jetbrains.rider.daemon.MarkedFileType
import com.jetbrains.rider.daemon.MarkedLanguage
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import com.jetbrains.rider.editors.sandboxes.SandboxManager
import com.jetbrains.rider.model.SandboxInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.nio.file.Files

/** The binding policies the descriptor registers, as the text control host asks them when an editor opens. */
class TextControlBindingPolicyTest : BoundEditorTestBase() {
  /**
   * Built lazily on first use, so projectSolution and startSolution share one Solution instance.
   */
  private val served by lazy { Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString()))) }

  override fun projectSolution(): Any? = served

  /**
   * isActive is true only on the event thread, and queue posts actions to it. flush posts an empty
   * action and waits for it; the event queue runs actions in order, so everything queued earlier
   * has already run when flush returns.
   */
  override fun frontScheduler(lifetime: Lifetime): IScheduler = object : IScheduler {
    override val isActive: Boolean get() = EventQueue.isDispatchThread()
    override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)
    override fun flush() = EventQueue.invokeAndWait {}
  }

  @Test
  fun `a diff pane of a solution file opens as a read-only sandbox of that file, one with no original as a bare one`() {
    // a language of the backend's, and its files' type
    val extra = Files.writeString(sandbox.resolve("extra.xml"), """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <fileType name="mk" implementationClass="${MarkedFileType::class.java.name}" fieldName="MARKED" extensions="mk"/></extensions></idea-plugin>""")
    // The loaded descriptor registers MarkedFileType for the mk extension, so the .mk files
    // written below open with that type.
    launcher.descriptor.load(extra.toUri().toURL())
    // With CSHARP mapped to the marked language, the .mk files are reported as RdLanguage CSHARP,
    // which the diff assertion expects.
    ProtocolLanguageManager.getInstance()!!.addAssociation("CSHARP", MarkedLanguage.id)
    startSolution(served)
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    // Joining happens before any file opens, so the editors opened below are bound and have a
    // text-control id.
    FrontendTextControlHost.getInstance(session).joinEditorsOf(project)
    val fs = LocalFileSystem.getInstance()
    fun openDiff(name: String, original: String?): SandboxInfo {
      // Every call writes the same content under Sln, so only the name differs between the two
      // panes.
      val file = fs.findFileByNioFile(Files.writeString(sandbox.resolve("Sln").resolve(name), "class ab { int c; }\n"))!!
      // A path as the original makes the file a diff pane with context; null makes it one with no
      // original.
      SyntheticPsiFileSupport.markFile(file, original)
      EventQueue.invokeAndWait { openFile(name) }
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      assertNotNull(editor.getTextControlId())
      return SandboxManager.getInstance().getSandboxInfo(editor.document) as SandboxInfo
    }
    // The original Program.mk holds "class ab {}", but the expected sourceText is the pane's own
    // text "class ab { int c; }".
    val diff = openDiff("Left.mk", Files.writeString(sandbox.resolve("Sln/Program.mk"), "class ab {}\n").toString())
    assertEquals(listOf("Vcs Diff", "class ab { int c; }\n", true, RdLanguage("CSHARP")), listOf(diff.caption, diff.sourceText, diff.readOnly, diff.language))
    assertNotNull(diff.originalDocument)
    val bare = openDiff("Right.mk", null)
    // With no original, the caption changes, and both sourceText and originalDocument stay null.
    assertEquals(listOf("Vcs Diff Without Original Context", null, null), listOf(bare.caption, bare.sourceText, bare.originalDocument))
  }

  @Test
  fun `a file binds by its backend features, a diff pane is left to the other policies`() {
    // single fails if the feature-based policy is registered zero times or more than once.
    val policy = FrontendTextControlBindingPolicy.EP_NAME.extensionList.single { it is FeatureBasedTextControlBindingPolicy }
    // a file of no language (a C# file has the backend's parameter info from the start)
    Files.writeString(sandbox.resolve("Sln/Program.mk"), "class ab {}\n")
    openFile("Program.mk")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // Before the file has any backend features, the policy leaves the decision open.
    assertEquals(ThreeState.UNSURE, policy.shouldBind(editor))
    ProtocolLanguageManager.getInstance()!!.addAssociation("CSHARP", "")
    com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.of(launcher.application).registerExtension(
      com.jetbrains.rider.editorActions.RiderTypedHandlersSupport.EP_NAME,
      com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.Entry(mapOf("language" to "", "implementationClass" to
        com.jetbrains.rider.editorActions.ObservingTypedHandler::class.java.name), null))
    // Only after both the association and the typed-handler registration does the policy answer
    // YES.
    assertEquals(ThreeState.YES, policy.shouldBind(editor))
    // Once the file is marked as a diff pane, the policy goes back to UNSURE, leaving that editor
    // to the other policies.
    SyntheticPsiFileSupport.markFile(FileEditorManager.getInstance(project).selectedFiles.single(), null)
    assertEquals(ThreeState.UNSURE, policy.shouldBind(editor))
  }
}
