// Stand-in for the host's go-to item made from a backend search item: listed by its short name and file, opening its file when chosen.
package com.jetbrains.rdclient.gotoType

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup

/** The item [data] of [searchPopup] (of the popup [gotoKey]; both null for an item not found through a popup). */
class ProtocolNavigationItem(
  data: SearchItemData,
  searchPopup: SearchPopup?,
  val project: Project,
  val descriptor: Any?,
  val virtualFile: VirtualFile?,
  val renderData: ProtocolNavigationItemRendererData,
  val psiFile: PsiFile?,
  gotoKey: GotoKey?
) : NavigationItem {
  val searchItemData: SearchItemData = data
  val key: GotoKey? = gotoKey
  private val popup = searchPopup
  /** The popup the item was found in; only items with a [key] have one. */
  val searchPopup: SearchPopup get() = popup ?: throw IllegalStateException("${searchItemData.shortName} was not found through a search popup")

  override fun getName(): String = searchItemData.shortName

  override fun getPresentation(): ItemPresentation = object : ItemPresentation {
    override fun getPresentableText() = searchItemData.fullName
    override fun getLocationString() = renderData.locationString
  }

  override fun navigate(requestFocus: Boolean) {
    virtualFile?.let { OpenFileDescriptor(project, it, -1).navigate(requestFocus) }
  }

  override fun canNavigate() = virtualFile != null

  override fun canNavigateToSource() = canNavigate()

  override fun toString() = "${searchItemData.fullName} (${renderData.locationString})"

  companion object {
    /** The file of [itemData] on disk; files here are as writable as the disk makes them, so [preferWritableFile] picks no other. */
    fun calculateVirtualFile(itemData: SearchItemData, preferWritableFile: Boolean, project: Project): VirtualFile? =
      itemData.filePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
  }
}

/** Where an item is, as listed: its file's path under the project's folder (or its full path), and whether that is a test file. */
data class ProtocolNavigationItemRendererData(val locationString: String?, val isTest: Boolean) {
  companion object {
    fun calculateRenderData(virtualFile: VirtualFile?, fileOrderRootTypeIsTest: Boolean, project: Project): ProtocolNavigationItemRendererData {
      val base = project.basePath?.let { "$it/" }
      val path = virtualFile?.path?.let { if (base != null && it.startsWith(base)) it.removePrefix(base) else it }
      return ProtocolNavigationItemRendererData(path, fileOrderRootTypeIsTest)
    }
  }
}
