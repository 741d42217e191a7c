// Stand-in for the host platform's icon holder: every icon is one blank placeholder.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
  /**
   * Every field below points at this one object, which paints nothing at 16 by 16, so any two
   * icons here are the same object; the platform's icons are separate objects that draw images.
   */
  private object Blank : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  object General {
    @JvmField val Add: Icon = Blank
    @JvmField val Remove: Icon = Blank
    @JvmField val Warning: Icon = Blank
    @JvmField val BalloonWarning: Icon = Blank
    @JvmField val FitContent: Icon = Blank
    @JvmField val Reset: Icon = Blank
    @JvmField val Settings: Icon = Blank
    @JvmField val ArrowDown: Icon = Blank
    @JvmField val AutoscrollToSource: Icon = Blank
    @JvmField val Information: Icon = Blank
  }

  object Ide {
    @JvmField val FatalError: Icon = Blank
  }

  object Hierarchy {
    @JvmField val Subtypes: Icon = Blank
    @JvmField val Supertypes: Icon = Blank
  }

  object Actions {
    @JvmField val StartDebugger: Icon = Blank
    @JvmField val Cancel: Icon = Blank
    @JvmField val Edit: Icon = Blank
    @JvmField val Find: Icon = Blank
    @JvmField val Rollback: Icon = Blank
    @JvmField val MoveUp: Icon = Blank
    @JvmField val MoveDown: Icon = Blank
    @JvmField val GroupByClass: Icon = Blank
    @JvmField val Selectall: Icon = Blank
    @JvmField val Unselectall: Icon = Blank
  }

  object ObjectBrowser {
    @JvmField val Sorted: Icon = Blank
  }

  object Icons {
    object Ide {
      @JvmField val NextStep: Icon = Blank
    }
  }

  object FileTypes {
    @JvmField val Unknown: Icon = Blank
    @JvmField val Any_type: Icon = Blank
    @JvmField val Text: Icon = Blank
  }

  object Graph {
    @JvmField val ZoomIn: Icon = Blank
    @JvmField val ZoomOut: Icon = Blank
    @JvmField val ActualZoom: Icon = Blank
  }

  object Toolwindows {
    @JvmField val ToolWindowInspection: Icon = Blank
  }

  object Modules {
    @JvmField val ResourcesRoot: Icon = Blank
  }

  object Nodes {
    @JvmField val Folder: Icon = Blank
    @JvmField val Plugin: Icon = Blank
  }
}
