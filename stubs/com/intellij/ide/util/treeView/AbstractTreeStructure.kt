// Stand-in for the host platform's tree structure: a root element and each element's children.
package com.intellij.ide.util.treeView

abstract class AbstractTreeStructure {
  abstract val rootElement: Any

  abstract fun getChildElements(element: Any): Array<out Any>

  /** Whether [element] never has children (it is then not asked for them). */
  open fun isAlwaysLeaf(element: Any): Boolean = false
}
