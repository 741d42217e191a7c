// Stand-in for the host platform's StructureTreeModel: a Swing tree model over a tree structure, each node's children
// asked of the structure when first wanted; invalidating the model (or a path) asks again. Works on the caller's thread.
package com.intellij.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

class StructureTreeModel<S : AbstractTreeStructure>(private val structure: S, parent: Disposable) : TreeModel {
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()
  private val loaded = HashSet<DefaultMutableTreeNode>()
  private var root: DefaultMutableTreeNode? = null

  private fun node(element: Any) = DefaultMutableTreeNode((element as? NodeDescriptor<*>)?.also { it.update() } ?: element)

  @Synchronized
  override fun getRoot(): Any = root ?: node(structure.rootElement).also { root = it }

  @Synchronized
  private fun children(parent: Any): DefaultMutableTreeNode {
    val node = parent as DefaultMutableTreeNode
    if (loaded.add(node) && !structure.isAlwaysLeaf(node.userObject)) structure.getChildElements(node.userObject).forEach { node.add(node(it)) }
    return node
  }

  override fun getChild(parent: Any, index: Int): Any = children(parent).getChildAt(index)
  override fun getChildCount(parent: Any): Int = children(parent).childCount
  override fun isLeaf(node: Any): Boolean = getChildCount(node) == 0
  override fun getIndexOfChild(parent: Any, child: Any): Int = children(parent).getIndex(child as DefaultMutableTreeNode)
  override fun valueForPathChanged(path: TreePath, newValue: Any) {}
  override fun addTreeModelListener(l: TreeModelListener) { listeners += l }
  override fun removeTreeModelListener(l: TreeModelListener) { listeners -= l }

  /** Builds the whole tree again from the structure's root. */
  fun invalidate(): Promise<*> {
    synchronized(this) {
      root = null
      loaded.clear()
    }
    val event = TreeModelEvent(this, arrayOf(getRoot()))
    listeners.forEach { it.treeStructureChanged(event) }
    return resolvedPromise(null)
  }

  /** Updates the node at [path]; with [structure], its children are asked for again. */
  fun invalidate(path: TreePath, structure: Boolean): Promise<TreePath> {
    val node = path.lastPathComponent as DefaultMutableTreeNode
    (node.userObject as? NodeDescriptor<*>)?.update()
    if (structure) synchronized(this) {
      node.removeAllChildren()
      loaded.remove(node)
    }
    val event = TreeModelEvent(this, path)
    listeners.forEach { if (structure) it.treeStructureChanged(event) else it.treeNodesChanged(event) }
    return resolvedPromise(path)
  }
}
