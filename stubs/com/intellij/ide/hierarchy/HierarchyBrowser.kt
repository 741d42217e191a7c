// Stand-in for the host platform's hierarchy browsers: a provider finds the element a hierarchy is shown for and makes
// its browser; the browser shows one tree per view type (callers, callees), built from the view's tree structure,
// its nodes' children loaded as they are expanded.
package com.intellij.ide.hierarchy

import com.intellij.ide.OccurenceNavigator
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.awt.CardLayout
import java.text.MessageFormat
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

interface HierarchyProvider {
  fun getTarget(dataContext: DataContext): PsiElement?
  fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser
  fun browserActivated(hierarchyBrowser: HierarchyBrowser)
}

interface HierarchyBrowser {
  fun getComponent(): JComponent
}

abstract class HierarchyBrowserBaseEx(protected val myProject: Project, private val element: PsiElement) : HierarchyBrowser, OccurenceNavigator {
  private val trees = LinkedHashMap<String, JTree>()
  private val structures = HashMap<String, HierarchyTreeStructure>()
  private val panel = JPanel(CardLayout())

  /** The view type shown now, null before the first changeView. */
  var currentViewType: String? = null
    private set

  val currentTree: JTree get() = trees()[currentViewType]!!

  protected abstract fun createTrees(trees: MutableMap<in String, in JTree>)
  protected abstract fun getElementFromDescriptor(descriptor: HierarchyNodeDescriptor): PsiElement?
  protected abstract fun isApplicableElement(element: PsiElement): Boolean
  protected abstract fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure?
  protected abstract fun getComparator(): Comparator<NodeDescriptor<*>>?

  protected open fun getContentDisplayName(typeName: String, element: PsiElement): String? =
    MessageFormat.format(typeName, (element as? NavigationItem)?.name ?: element.toString())

  /**
   * The dndAware flag is ignored here; the platform's version makes the tree a drag source when it
   * is true.
   */
  protected fun createTree(dndAware: Boolean): JTree = JTree(DefaultTreeModel(null, true)).apply {
    addTreeWillExpandListener(object : TreeWillExpandListener {
      override fun treeWillExpand(event: TreeExpansionEvent) = loadChildren(this@apply, event.path.lastPathComponent as DefaultMutableTreeNode)
      override fun treeWillCollapse(event: TreeExpansionEvent) {}
    })
  }

  override fun getComponent(): JComponent = panel.also { trees() }

  /** The display name of the content of the view shown now. */
  val contentDisplayName: String? get() = currentViewType?.let { getContentDisplayName(it, element) }

  fun changeView(typeName: String) = changeView(typeName, true)

  open fun changeView(typeName: String, requestFocus: Boolean) {
    trees()
    currentViewType = typeName
    (panel.layout as CardLayout).show(panel, typeName)
    if (typeName !in structures) rebuild(typeName)
  }

  /** Builds the current view again (every built view unless [currentBuilderOnly]). */
  protected open fun doRefresh(currentBuilderOnly: Boolean) {
    val types = if (currentBuilderOnly) listOfNotNull(currentViewType) else structures.keys.toList()
    types.forEach { rebuild(it) }
  }

  fun refresh() = doRefresh(false)

  private fun trees(): Map<String, JTree> {
    if (trees.isEmpty()) {
      createTrees(trees)
      trees.forEach { (type, tree) -> panel.add(JScrollPane(tree), type) }
    }
    return trees
  }

  private fun rebuild(type: String) {
    val tree = trees.getValue(type)
    val structure = if (isApplicableElement(element)) createHierarchyTreeStructure(type, element) else null
    if (structure == null) {
      structures.remove(type)
      tree.model = DefaultTreeModel(null, true)
      return
    }
    structures[type] = structure
    val root = node(structure, structure.baseDescriptor)
    tree.model = DefaultTreeModel(root, true)
    loadChildren(tree, root)
    tree.expandRow(0)
  }

  private fun node(structure: HierarchyTreeStructure, descriptor: HierarchyNodeDescriptor) =
    DefaultMutableTreeNode(descriptor.also { it.update() }, structure.isAlwaysShowPlus())

  /** Puts the children of [node], sorted by the comparator, under it the first time. */
  private fun loadChildren(tree: JTree, node: DefaultMutableTreeNode) {
    // Children load on the event thread as a node expands; the platform's browser builds them
    // through a background tree model instead.
    if (node.childCount > 0 || !node.allowsChildren) return
    val structure = structures.entries.firstOrNull { trees[it.key] === tree }?.value ?: return
    val children = structure.getChildElements(node.userObject).filterIsInstance<HierarchyNodeDescriptor>().onEach { it.update() }
    val sorted = getComparator()?.let { children.sortedWith(it) } ?: children
    sorted.forEach { node.add(node(structure, it)) }
    if (sorted.isEmpty()) node.allowsChildren = false
    (tree.model as DefaultTreeModel).nodeStructureChanged(node)
  }

  /**
   * This stub offers no occurrences, so its next and previous toolbar actions stay disabled; the
   * platform's browser steps through the nodes of the current tree.
   */
  override fun hasNextOccurence(): Boolean = false
  override fun hasPreviousOccurence(): Boolean = false
  override fun goNextOccurence(): OccurenceNavigator.OccurenceInfo? = null
  override fun goPreviousOccurence(): OccurenceNavigator.OccurenceInfo? = null
  override fun getNextOccurenceActionName(): String = getNextOccurenceActionNameImpl()
  override fun getPreviousOccurenceActionName(): String = getPrevOccurenceActionNameImpl()

  protected fun getNextOccurenceActionNameImpl(): String = "Next Occurrence"
  protected fun getPrevOccurenceActionNameImpl(): String = "Previous Occurrence"
}

abstract class CallHierarchyBrowserBase(project: Project, method: PsiElement) : HierarchyBrowserBaseEx(project, method) {
  companion object {
    @JvmStatic
    fun getCallerType(): String = "Callers of {0}"

    @JvmStatic
    fun getCalleeType(): String = "Callees of {0}"
  }
}
