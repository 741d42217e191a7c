// Stand-in for the host's plist editor hook: what the editor asks of the Xcode installation (the scheme file describing plist keys, opening a file in Xcode); an application service.
package intellij.cidr.cocoaPlistEditor.plistEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

abstract class PlistXcodeActions {
  /** The Xcode file that describes the known plist keys, or null when there is none. */
  abstract val xcodeSchemeOfSchemesFile: File?

  abstract fun isOpenFileInXcodeAvailable(): Boolean

  abstract fun openFileInXcode(file: VirtualFile)

  companion object {
    @JvmStatic
    fun getInstance(): PlistXcodeActions = ApplicationManager.getApplication().getService(PlistXcodeActions::class.java)
  }
}
