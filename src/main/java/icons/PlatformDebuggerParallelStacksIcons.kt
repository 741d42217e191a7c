package icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Icons of the parallel-stacks view; the art is missing, so each is the blank placeholder. */
object PlatformDebuggerParallelStacksIcons {
  private object Blank : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  @JvmField val FitSelected: Icon = Blank
}
