package com.jetbrains.rider.settings.tree

import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.util.reactive.valueOrDefault
import javax.swing.tree.DefaultMutableTreeNode

/** A row of the code-style tree: what speed search and the title column show. */
abstract class CodeStyleTreeNodeBase : DefaultMutableTreeNode() {
  abstract val description: String

  override fun toString() = description
}

/** The row of one option: enabled while the backend says so, with the option's text as its tooltip. */
class CodeStyleTreeNode(val model: CodeStyleOptionBase) : CodeStyleTreeNodeBase() {
  override val description: String get() = model.description

  val isEnabled: Boolean get() = model.isEnabled.valueOrDefault(true)

  /** A value the backend detected from the code rather than one set by the user. */
  var isHighlighted: Boolean = false

  fun tooltip(): String? = description.takeIf { it.isNotEmpty() }
}
