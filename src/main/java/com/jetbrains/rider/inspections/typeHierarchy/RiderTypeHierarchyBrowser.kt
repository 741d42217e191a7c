package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.icons.AllIcons
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.pom.Navigatable
import com.intellij.ui.FileColorManager
import com.intellij.ui.content.ContentManager
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rd.ide.model.TypeHierarchyViewStyle
import com.jetbrains.rider.inspections.typeHierarchy.elements.RiderTypeHierarchyRootElement
import com.jetbrains.rider.inspections.RdClientDotNetInspectionsBundle
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JToolBar
import javax.swing.JTree

/**
 * The panel of one backend type hierarchy session: a tree for each view style, built from the session's view of that
 * style (asked of the backend when first shown). Closing the panel's tab closes the session; the session's end removes
 * the tab.
 */
class RiderTypeHierarchyBrowser(
  toolWindowManager: ToolWindowManager,
  private val contentManager: ContentManager,
  fileColorManager: FileColorManager,
  private val project: Project,
  private val root: RiderTypeHierarchyRootElement
) : HierarchyBrowser, Disposable {
  private val host = RiderTypeHierarchyHost.getInstance(project)
  private val cards = JPanel(CardLayout())
  private val panel = JPanel(BorderLayout())
  private val trees = LinkedHashMap<TypeHierarchyViewStyle, JTree>()
  private val structures = HashMap<TypeHierarchyViewStyle, RiderTypeHierarchyTreeStructure>()
  private var shown = false
  private var disposed = false

  /** The view style shown now, null before the first is chosen. */
  var currentViewStyle: TypeHierarchyViewStyle? = null
    private set

  val currentTree: JTree? get() = trees[currentViewStyle]

  init {
    for (style in TypeHierarchyViewStyle.values()) {
      val tree = JTree(null as javax.swing.tree.TreeModel?)
      var model: StructureTreeModel<*>? = null
      val icon = when (style) {
        TypeHierarchyViewStyle.Supertypes -> AllIcons.Hierarchy.Supertypes
        TypeHierarchyViewStyle.Subtypes -> AllIcons.Hierarchy.Subtypes
        TypeHierarchyViewStyle.Hierarchy -> null
      }
      val structure = RiderTypeHierarchyTreeStructure(project, root.lifetime, root.tree, style, { model }, icon, tree)
      model = StructureTreeModel(structure, this)
      tree.model = model
      tree.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          if (e.clickCount == 2) navigateToSelected(tree, true)
        }
      })
      trees[style] = tree
      structures[style] = structure
      cards.add(JScrollPane(tree), style.name)
    }
    val toolbar = JToolBar()
    TypeHierarchyViewStyle.values().forEach { style -> toolbar.add(button("type.hierarchy.view.${style.name}") { changeView(style) }) }
    toolbar.add(button("type.hierarchy.refresh") { refresh() })
    toolbar.add(button("type.hierarchy.show.on.diagram") { showOnDiagram() })
    panel.add(toolbar, BorderLayout.NORTH)
    panel.add(cards, BorderLayout.CENTER)
    // the tab is this panel's: once it has been added and is gone, the session is closed
    val tabListener: () -> Unit = {
      val present = contentManager.getContents().any { it.component === panel }
      if (present) shown = true else if (shown) Disposer.dispose(this)
    }
    contentManager.addChangeListener(tabListener)
    Disposer.register(this) { contentManager.removeChangeListener(tabListener) }
    root.lifetime.onTermination {
      disposed = true
      contentManager.getContents().firstOrNull { it.component === panel }?.let { contentManager.removeContent(it, true) }
    }
  }

  override fun getComponent(): JComponent = panel

  /** Shows the first view style the backend has a view of (the first style when it has none yet). */
  fun setFirstAvailableView() {
    changeView(TypeHierarchyViewStyle.values().firstOrNull { root.tree.views.containsKey(it) } ?: TypeHierarchyViewStyle.values().first())
  }

  /** Shows the tree of [style]; the backend is asked to build that view when it has none. */
  fun changeView(style: TypeHierarchyViewStyle) {
    currentViewStyle = style
    (cards.layout as CardLayout).show(cards, style.name)
    if (!root.tree.views.containsKey(style)) host.fireBuildView(root.tree, style)
  }

  /** Asks the backend to compute the session again; the shown tree keeps its expanded and selected types. */
  fun refresh() {
    val style = currentViewStyle ?: return
    val tree = trees.getValue(style)
    RiderHierarchyTreeHelper.getRoot(tree).then { rootNode ->
      if (rootNode != null) {
        val info = RiderHierarchyTreeHelper.getExpandedAndSelectedTypeInfo(tree, rootNode)
        structures.getValue(style).scheduleOnRefresh { RiderHierarchyTreeHelper.restoreExpandedAndSelectedElements(tree, info) }
      }
    }
    host.fireRefreshSession(root.sessionId)
  }

  fun showOnDiagram() = host.fireShowOnDiagram(root.sessionId)

  private fun button(key: String, action: () -> Unit) = JButton(RdClientDotNetInspectionsBundle.message(key)).apply { addActionListener { action() } }

  private fun navigateToSelected(tree: JTree, requestFocus: Boolean) {
    TreeUtil.getLastUserObject(Navigatable::class.java, tree.selectionPath)?.navigate(requestFocus)
  }

  override fun dispose() {
    if (disposed) return
    disposed = true
    host.closeSession(root.sessionId)
  }
}
