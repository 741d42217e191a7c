// Stand-in for the host platform's hierarchy tree nodes and tree structure: a node stands for a PSI element, its
// children are built once on first request (or set on the node beforehand); the base node may be replaced, the root
// being the base node's topmost parent.
package com.intellij.ide.hierarchy

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.psi.PsiElement
import com.intellij.ui.SimpleTextAttributes
import java.util.IdentityHashMap

abstract class HierarchyNodeDescriptor(project: Project, parentDescriptor: NodeDescriptor<*>?, element: PsiElement?, val isBase: Boolean) :
  NodeDescriptor<Any>(project, parentDescriptor) {
  val psiElement: PsiElement? = element
  private var myCachedChildren: Array<out Any>? = null

  fun getCachedChildren(): Array<out Any>? = myCachedChildren

  fun setCachedChildren(cachedChildren: Array<out Any>?) {
    myCachedChildren = cachedChildren
  }
  protected var myHighlightedText = CompositeAppearance()

  val highlightedText: CompositeAppearance get() = myHighlightedText

  /** The element's validity is all the base presentation has: true when the element went invalid. */
  override fun update(): Boolean = psiElement?.isValid != true

  protected fun installIcon(changes: Boolean) {
    if (changes || icon == null) icon = psiElement?.getIcon(0)
  }

  protected fun getPackageNameAttributes(): SimpleTextAttributes = SimpleTextAttributes.GRAY_ATTRIBUTES
}

abstract class HierarchyTreeStructure(protected val myProject: Project, baseDescriptor: HierarchyNodeDescriptor) : AbstractTreeStructure() {
  private val children = IdentityHashMap<HierarchyNodeDescriptor, Array<out Any>>()

  var baseDescriptor: HierarchyNodeDescriptor = baseDescriptor
    private set

  fun setBaseElement(baseElement: HierarchyNodeDescriptor) {
    baseDescriptor = baseElement
  }

  override val rootElement: Any
    get() = generateSequence<NodeDescriptor<*>>(baseDescriptor) { it.parentDescriptor }.last()

  protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<out Any>

  /** Whether every node offers to expand before its children are known. */
  open fun isAlwaysShowPlus(): Boolean = false

  override fun getChildElements(element: Any): Array<out Any> =
    (element as? HierarchyNodeDescriptor)?.let { it.getCachedChildren() ?: synchronized(children) { children.getOrPut(it) { buildChildren(it) } } } ?: emptyArray()
}
