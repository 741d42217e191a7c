/*
 * Sorts the front end's icon fields into nested category objects, and every field refers to the
 * one private Blank icon, which paints nothing and always reports a 16 by 16 size.
 */
package icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The front end's own icons; the art is missing, so each is the blank placeholder. */
object RiderIcons {
  private object Blank : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  /**
   * Since all six issue-group icons are the same object, they cannot be told apart by identity or
   * by what they draw.
   */
  object Inspections {
    @JvmField val IssueGroupCategory: Icon = Blank
    @JvmField val IssueGroupFile: Icon = Blank
    @JvmField val IssueGroupFolder: Icon = Blank
    @JvmField val IssueGroupProject: Icon = Blank
    @JvmField val IssueGroupSolutionFolder: Icon = Blank
    @JvmField val IssueGroupType: Icon = Blank
  }

  object FileTypes {
    @JvmField val Solution: Icon = Blank
    @JvmField val SolutionFiltered: Icon = Blank
  }

  object Nodes {
    @JvmField val FolderResources: Icon = Blank
  }

  object Roslyn {
    @JvmField val Roslyn: Icon = Blank
    @JvmField val RoslynOverlay: Icon = Blank
  }

  object RunConfigurations {
    @JvmField val XamarinAndroid: Icon = Blank
    @JvmField val XamarinApple: Icon = Blank
  }

  object Templates {
    @JvmField val TemplateAspire: Icon = Blank
    @JvmField val TemplateWPFApp: Icon = Blank
  }
}
