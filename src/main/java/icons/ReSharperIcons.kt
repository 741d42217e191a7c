package icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Icons named after the backend's icon packs; the art is missing, so each is the blank placeholder. */
object ReSharperIcons {
  /**
   * paintIcon ignores the component, graphics and position it gets, so drawing any of these icons
   * leaves the target area untouched.
   */
  private object Blank : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    /**
     * The fixed 16 by 16 size is what callers lay out around the icon, even though nothing gets
     * painted there.
     */
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  /**
   * Each field in this and the other nested groups holds the same Blank object, so reference
   * comparison cannot tell icons apart: ProjectModel.Folder == ProjectModel.Project is true.
   */
  object AssemblyExplorer {
    @JvmField val NugetFolderClosed: Icon = Blank
  }

  object Common {
    @JvmField val Behaivior: Icon = Blank
    @JvmField val CompositeElement: Icon = Blank
    @JvmField val Warning: Icon = Blank
  }

  object FeaturesEnvironmentOptions {
    @JvmField val GeneratedCode: Icon = Blank
  }

  object FileLayout {
    @JvmField val DependencyProperty: Icon = Blank
  }

  object Ide {
    @JvmField val Tools: Icon = Blank
  }

  object Options {
    @JvmField val ConnectionSettings: Icon = Blank
  }

  /**
   * Adding an icon here needs only another field set to Blank, since the group has no other state.
   */
  object ProjectModel {
    @JvmField val Assemblies: Icon = Blank
    @JvmField val Assembly: Icon = Blank
    @JvmField val AssemblyReference: Icon = Blank
    @JvmField val CsharpLegacyProject: Icon = Blank
    @JvmField val DatabaseProjectFolder: Icon = Blank
    @JvmField val DatabaseReference: Icon = Blank
    @JvmField val DependentProject: Icon = Blank
    @JvmField val DependentProjectInactive: Icon = Blank
    @JvmField val Folder: Icon = Blank
    @JvmField val FolderAndroid: Icon = Blank
    @JvmField val FolderIos: Icon = Blank
    @JvmField val FolderMacCatalyst: Icon = Blank
    @JvmField val FolderTizen: Icon = Blank
    @JvmField val FolderWWWRootOpened: Icon = Blank
    @JvmField val FolderWindows: Icon = Blank
    @JvmField val FrameworkFolder: Icon = Blank
    @JvmField val FrameworkRef: Icon = Blank
    @JvmField val FrameworkRefIssue: Icon = Blank
    @JvmField val FrameworkRefLock: Icon = Blank
    @JvmField val FsharpLegacyProject: Icon = Blank
    @JvmField val MauiProject: Icon = Blank
    @JvmField val MissingFile: Icon = Blank
    @JvmField val MissingFolder: Icon = Blank
    @JvmField val NuGet: Icon = Blank
    @JvmField val Project: Icon = Blank
    @JvmField val Projects: Icon = Blank
    @JvmField val SDKs: Icon = Blank
    @JvmField val SQLVariable: Icon = Blank
    @JvmField val SQLVariablesFolder: Icon = Blank
    @JvmField val SharedProject: Icon = Blank
    @JvmField val ShortcutOverlay: Icon = Blank
    @JvmField val SolutionFolder: Icon = Blank
    @JvmField val SourceGenerator: Icon = Blank
    @JvmField val TargetFramework: Icon = Blank
    @JvmField val UnloadedProject: Icon = Blank
    @JvmField val VbasicLegacyProject: Icon = Blank
    @JvmField val WIXProject: Icon = Blank
  }

  object SolutionAnalysis {
    @JvmField val SolutionAnalysisWarning: Icon = Blank
  }

  object Special {
    @JvmField val InvalidIcon: Icon = Blank
  }

  object Xamarin {
    @JvmField val AssetsColors: Icon = Blank
    @JvmField val AssetsIcons: Icon = Blank
    @JvmField val AssetsImages: Icon = Blank
  }
}
