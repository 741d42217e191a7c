/*
 * Drives the call hierarchy provider against a fake backend. The test registers a solution on the
 * front end and waits until both protocol sides have bound it. It then installs a backend handler
 * that answers startNewSession with a session rooted at M() that has two callers. The provider is
 * found among the host's callHierarchyProvider extensions and offers no target until the registry
 * key is on. Once activated, its browser fills its tree from the session's children, and the
 * backend records each view type the front end sets.
 */
package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdRichTextPart
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.model.RdCallHierarchyElement
import com.jetbrains.rider.model.RdCallHierarchySession
import com.jetbrains.rider.model.RdCallHierarchyViewType
import com.jetbrains.rider.model.callHierarchyModel
import com.jetbrains.rider.projectView.SolutionInitializerService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.tree.DefaultMutableTreeNode

/** The call hierarchy, once its registry key is on, is a backend session whose callers fill the browser's tree. */
class RiderCallHierarchyProviderTest : DocumentSyncTestBase() {
  /**
   * Every element gets the same sandbox file and a single rich-text part, so elements differ only
   * by id and text.
   */
  private fun element(id: Int, text: String) =
    RdCallHierarchyElement(id, RichTextModel(listOf(RdRichTextPart(text, 0))), sandbox.resolve("Sln/Program.cs").toString(), null)

  @Test
  fun `the callers of the member at the caret come from the backend's session`() {
    // Solution id 77 is the key the backend side looks up below with getValue.
    val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString())))
    pair.front.solutionModel.solutions[77] = solution
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    // The backend handler below reads solutions[77] on the back side, and getValue would throw if
    // that entry had not arrived yet.
    awaitTrue("the model bound on both sides") { solution.callHierarchyModel.isBound && pair.back.solutionModel.solutions[77]?.isBound == true }
    val viewTypes = CopyOnWriteArrayList<RdCallHierarchyViewType>()
    pair.back.scheduler.queue {
      // The handler ignores its argument, so the same session answers whatever the front end
      // sends.
      pair.back.solutionModel.solutions.getValue(77).callHierarchyModel.startNewSession.set { _ ->
        RdCallHierarchySession(element(1, "M()")).apply {
          // Only id 1 has children, so the tree is two levels deep; the backend lists B before A,
          // while the assertion expects A first.
          getChildren.set { id -> if (id == 1) listOf(element(2, "B.Caller()"), element(3, "A.Caller()")) else emptyList() }
          // Filled on the backend's scheduler and read by the test thread, hence the copy-on-write
          // list.
          setViewType.advise(pair.lifetime) { viewTypes.add(it) }
        }
      }
    }
    val provider = ExtensionsAreaImpl.of(launcher.application).getExtensions<HierarchyProvider>("com.intellij.callHierarchyProvider", null)
      .single { it is RiderCallHierarchyProvider }
    // Only the project key is answered; every other data key gives null.
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }

    // getTarget must give null here, before the registry key is set.
    assertTrue(provider.getTarget(context) == null, "offered while the registry key is off")
    Registry.get("rd.enable.call.hierarchy").setValue(true)
    val target = provider.getTarget(context)!!
    val browser = provider.createHierarchyBrowser(target) as RiderCallHierarchyBrowser
    // Run and awaited on the event thread, so the tree can be read right after.
    EventQueue.invokeAndWait { provider.browserActivated(browser) }

    val root = browser.currentTree.model.root as DefaultMutableTreeNode
    assertEquals("M()", root.userObject.toString())
    assertEquals(listOf("A.Caller()", "B.Caller()"), root.children().toList().map { (it as DefaultMutableTreeNode).userObject.toString() })
    // setViewType travels over the protocol, so this polls; the exact list means Callers was sent
    // once and nothing else.
    awaitTrue("the callers view told to the session") { viewTypes == listOf(RdCallHierarchyViewType.Callers) }
  }
}
