// Stand-in for the host's plist editor: a .plist opened in an editor is shown as its entries, with the Xcode file describing plist keys and the offer to open it in Xcode, both asked of the registered PlistXcodeActions.
package intellij.cidr.cocoaPlistEditor.plistEditor

import com.intellij.idea.HostConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.plist.PlistDriver

object PlistEditor {
  /** Prints [file] as the plist editor shows it: its entries, the scheme of keys and, where Xcode can open it, the offer to. */
  @JvmStatic
  fun show(file: VirtualFile) {
    val out = HostConsole.output
    val plist = PlistDriver.readAnyFormatSafe(file.toNioPath()) ?: return out.println("Plist editor: ${file.name} cannot be read as a plist")
    val actions = PlistXcodeActions.getInstance()
    out.println("Plist editor: ${file.name}")
    for ((key, value) in plist) out.println("  $key = $value")
    out.println("  Keys described by: ${actions.xcodeSchemeOfSchemesFile?.toPath()?.normalize() ?: "no Xcode file"}")
    if (actions.isOpenFileInXcodeAvailable()) out.println("  Open in Xcode: action OpenInXcode")
  }
}

/** The plist editor's Open in Xcode: the selected .plist opened in Xcode by the registered PlistXcodeActions. */
class OpenInXcodeAction : AnAction("Open in Xcode") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(CommonDataKeys.VIRTUAL_FILE)?.extension == "plist" && PlistXcodeActions.getInstance().isOpenFileInXcodeAvailable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    PlistXcodeActions.getInstance().openFileInXcode(e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return)
  }
}
