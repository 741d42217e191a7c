// Stand-in for the host platform's tree node descriptors: a node's name, colour and icon, brought up to date by
// update(); AlphaComparator orders them by name.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project
import java.awt.Color
import javax.swing.Icon

abstract class NodeDescriptor<E>(protected val myProject: Project?, val parentDescriptor: NodeDescriptor<*>?) {
  protected var myName: String? = null
  protected var myColor: Color? = null
  var icon: Icon? = null

  /** Brings the presentation up to date; true when it changed. */
  abstract fun update(): Boolean

  override fun toString(): String = myName ?: ""
}

class AlphaComparator : Comparator<NodeDescriptor<*>> {
  override fun compare(o1: NodeDescriptor<*>, o2: NodeDescriptor<*>): Int = o1.toString().compareTo(o2.toString(), ignoreCase = true)

  companion object {
    private val INSTANCE = AlphaComparator()

    @JvmStatic
    fun getInstance(): AlphaComparator = INSTANCE
  }
}
