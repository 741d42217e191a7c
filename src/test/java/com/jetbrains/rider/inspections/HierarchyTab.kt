/*
 * Provides a test helper that waits for a project's first hierarchy browser tab, checks its title,
 * and compares the visible tree with the expected lines. Two private helpers do the work: one
 * walks Swing components recursively, and one dumps a tree model as lines indented two spaces per
 * depth.
 */
package com.jetbrains.rider.inspections

import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.openapi.project.Project
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.TreeModel

/**
 * Lists this component and then all its descendants, depth first.
 */
private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

private fun TreeModel.dump(node: Any = root, depth: Int = 0): List<String> =
  listOf("  ".repeat(depth) + node) + (0 until getChildCount(node)).flatMap { dump(getChild(node, it), depth + 1) }

/** Waits for the hierarchy browser's first tab of [project], checks its [name], and waits for its visible tree to show [lines] (indented by depth). */
fun assertHierarchyTab(project: Project, name: String, lines: List<String>) {
  val contents = HierarchyBrowserManager.getInstance(project).contentManager
  awaitTrue("the session's tab") { contents.getContent(0) != null }
  assertEquals(name, contents.getContent(0)!!.displayName)
  lateinit var tree: JTree
  // The tree is looked up on the event thread. single throws unless exactly one visible scroll
  // pane exists.
  EventQueue.invokeAndWait { tree = contents.getContent(0)!!.component.all().filterIsInstance<JScrollPane>().single { it.isVisible }.viewport.view as JTree }
  // runCatching turns a failed dump into null, so the wait keeps retrying while the model is still
  // changing.
  awaitTrue("the tree") { runCatching { tree.model.dump() }.getOrNull() == lines }
}
