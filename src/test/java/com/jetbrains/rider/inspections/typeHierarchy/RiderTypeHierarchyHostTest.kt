/*
 * Tests the front end's host for type hierarchy sessions against a fake backend. startSession
 * binds a solution on both sides and creates the Listener that the descriptor registers for
 * solution extensions. It hands that listener the solution's typeHierarchyModel, then has the
 * backend add session 1, "Dog", with a ready Hierarchy view of four items, and waits for a tab to
 * appear. The tests find the tab's visible tree and its buttons by walking its Swing components.
 * They check double-click navigation, that closing the tab ends the session, that choosing
 * Subtypes makes the backend build that view, and that Refresh shows the refreshed items.
 * navigations and builds collect backend-side events for the test thread to compare.
 */
package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdTypeHierarchyTree
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeItem
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeNavigateArgs
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TypeHierarchyViewStyle
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.typeHierarchyModel
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.projectView.SolutionInitializerService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractButton
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/** A type hierarchy session the backend starts is shown as a tab of the hierarchy tool window, its tree the session's view. */
class RiderTypeHierarchyHostTest : DocumentSyncTestBase() {
  /**
   * Every item sits in Zoo / Zoo.dll, and the tree labels show that as "Name (Zoo)"; a null
   * parentId makes a top-level item.
   */
  private fun item(id: Int, parentId: Int?, name: String, isBase: Boolean = false) =
    RdTypeHierarchyTreeItem(id, parentId, isBase, name, "Zoo", "Zoo.dll", null)

  /**
   * Depth-first and parent before children, two spaces per level, each node by its toString; for
   * the session below it gives Animal, then "  Dog (Zoo)", then "    Puppy (Zoo)", then "  Cat
   * (Zoo)".
   */
  private fun TreeModel.dump(node: Any = root, depth: Int = 0): List<String> =
    listOf("  ".repeat(depth) + node) + (0 until getChildCount(node)).flatMap { dump(getChild(node, it), depth + 1) }

  /**
   * The component itself followed by all its descendants, depth first.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  /**
   * A getter, so each use reads the tool window's current content manager.
   */
  private val contents get() = HierarchyBrowserManager.getInstance(project).contentManager

  /** The tree of the view shown in the tab. */
  private fun shownTree() = contents.getContent(0)!!.component.all().filterIsInstance<JScrollPane>().single { it.isVisible }.viewport.view as JTree

  /**
   * Fails unless exactly one button in the tab has this text.
   */
  private fun button(text: String) = contents.getContent(0)!!.component.all().filterIsInstance<AbstractButton>().single { it.text == text }

  /**
   * Both lists are filled from the backend's scheduler while the test thread polls them, hence
   * copy-on-write.
   */
  private val navigations = CopyOnWriteArrayList<RdTypeHierarchyTreeNavigateArgs>()
  private val builds = CopyOnWriteArrayList<TypeHierarchyViewStyle>()

  /** The solution's model told to the listener as the descriptor registers it; the backend starts session 1 for Dog. */
  private fun startSession(): RdTypeHierarchyTree {
    val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString())))
    pair.front.solutionModel.solutions[77] = solution
    project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
    // The backend queue below reads solutions[77] on the back side, so both sides must be bound
    // first.
    awaitTrue("the model bound on both sides") { solution.typeHierarchyModel.isBound && pair.back.solutionModel.solutions[77]?.isBound == true }
    val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.rdclient.solutionExtListener")
      .single { it.attributes["implementation"] == RiderTypeHierarchyHost.Listener::class.java.name }
    // The class name comes from the extension entry, so the test creates the same Listener class
    // the descriptor registers.
    val listener = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as RiderTypeHierarchyHost.Listener
    // Expects exactly one client session for the project.
    val projectSession = ClientProjectSessionsManager.getInstance(project).getSessions(ClientKind.ALL).single()
    // The listener is called on the front-end scheduler with the test's lifetime.
    pair.front.scheduler.queue { listener.extensionCreated(pair.lifetime, projectSession, solution.typeHierarchyModel) }

    val tree = RdTypeHierarchyTree("Dog")
    pair.back.scheduler.queue {
      // Session id 1 is the key the tab close later removes.
      pair.back.solutionModel.solutions.getValue(77).typeHierarchyModel.sessions[1] = tree
      // Each buildView request is recorded by its view style.
      tree.buildView.advise(pair.lifetime) { builds.add(it.viewStyle) }
      val view = RdTypeHierarchyTreeView()
      tree.views[TypeHierarchyViewStyle.Hierarchy] = view
      view.navigate.advise(pair.lifetime) { navigations.add(it) }
      // Animal (1) is the root, Dog (2, the base item) and Cat (4) hang under it, and Puppy (3)
      // hangs under Dog.
      listOf(item(1, null, "Animal"), item(2, 1, "Dog", isBase = true), item(3, 2, "Puppy"), item(4, 1, "Cat")).forEach { view.items[it.id] = it }
      // Ready is set only after all four items are in place.
      view.isReady.set(true)
    }
    // The tab appears asynchronously, once the session reaches the front end.
    awaitTrue("the session's tab") { contents.contentCount == 1 }
    return tree
  }

  @Test
  fun `the backend's session opens a tab whose tree goes to the types it shows, and closing the tab ends the session`() {
    startSession()
    // The tab is titled with the session's name.
    assertEquals("Dog", contents.getContent(0)!!.displayName)
    val tree = shownTree()
    // The model may still be filling, or throw while it does, so the row count is retried until
    // all four rows are there.
    awaitTrue("the view's types") { runCatching { tree.model.dump().size }.getOrNull() == 4 }
    assertEquals(listOf("Animal (Zoo)", "  Dog (Zoo)", "    Puppy (Zoo)", "  Cat (Zoo)"), tree.model.dump())

    val model = tree.model
    // Index 0 at each level: the root, then Dog, then Puppy.
    val puppy = TreePath(arrayOf(model.root, model.getChild(model.root, 0), model.getChild(model.getChild(model.root, 0), 0)))
    tree.selectionPath = puppy
    // Click count 2 makes this a double-click on the selected Puppy, which should send navigate
    // with Puppy's id 3 and true.
    tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false))
    awaitTrue("the backend asked to go to Puppy") { navigations == listOf(RdTypeHierarchyTreeNavigateArgs(3, true)) }

    // Removing with dispose true is what should clear the backend's sessions map.
    contents.removeContent(contents.getContent(0)!!, true)
    awaitTrue("the session closed on the backend") { pair.back.solutionModel.solutions.getValue(77).typeHierarchyModel.sessions.isEmpty() }
  }

  @Test
  fun `another view is built on the backend when first shown, and a refresh shows the types the backend computes again`() {
    val session = startSession()
    // The Subtypes view does not exist yet, so the click should only ask the backend to build it.
    button("Subtypes").doClick()
    awaitTrue("the backend asked for the subtypes view") { builds == listOf(TypeHierarchyViewStyle.Subtypes) }
    // The test plays the backend's part and answers the build request with a view rooted at Dog.
    pair.back.scheduler.queue {
      val view = RdTypeHierarchyTreeView()
      session.views[TypeHierarchyViewStyle.Subtypes] = view
      listOf(item(2, null, "Dog", isBase = true), item(3, 2, "Puppy")).forEach { view.items[it.id] = it }
      view.isReady.set(true)
    }
    val tree = shownTree()
    awaitTrue("the subtypes") { runCatching { tree.model.dump() }.getOrNull() == listOf("Dog (Zoo)", "  Puppy (Zoo)") }

    // a refresh: loading until the backend is done; two types at the top then stand under one named after the session
    pair.back.scheduler.queue {
      // On refresh the backend adds Wolf at the top level and then clears isRefreshing.
      session.refresh.advise(pair.lifetime) {
        session.views.getValue(TypeHierarchyViewStyle.Subtypes).items[5] = item(5, null, "Wolf")
        session.isRefreshing.set(false)
      }
    }
    // Flushing makes sure the refresh handler is in place before the click sends the request.
    pair.back.scheduler.flush()
    button("Refresh").doClick()
    // The first row carries no "(Zoo)", so it is the extra root named after the session rather
    // than an item.
    awaitTrue("the refreshed subtypes") { runCatching { tree.model.dump() }.getOrNull() == listOf("Dog", "  Dog (Zoo)", "    Puppy (Zoo)", "  Wolf (Zoo)") }
  }
}
