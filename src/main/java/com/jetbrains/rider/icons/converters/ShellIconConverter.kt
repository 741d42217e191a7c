/*
 * Maps a ShellIconModel, which carries a file extension with a leading dot, to the icon of the
 * platform file type registered for that extension, caching by the dotted string. Other model
 * kinds yield null, and icons are never turned back into models.
 */
package com.jetbrains.rider.icons.converters

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ShellIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import com.jetbrains.rider.icons.RiderIconCache
import javax.swing.Icon

class ShellIconConverter : ProtocolIconConverter<Icon, IconModel> {
  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
    val typedModel = model as? ShellIconModel ?: return null

    // The cache key keeps the dot; model is passed on unchanged, so the cast in loadIcon holds
    // because it was checked above.
    return RiderIconCache.getInstance().getOrPut(typedModel.extensionWithDotStringId) { loadIcon(model) }
  }

  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
    return null
  }

  companion object {

    /**
     * R# passes icon by extension through `extensionWithDotStringId`.
     * Get IDEA icon via FileTypeManager by the extension
     */
    private fun loadIcon(model: IconModel): Icon {
      // Every leading dot is trimmed, so ".cs" becomes "cs", the dot-free form that
      // getFileTypeByExtension is given.
      val extension = StringUtil.trimLeading((model as ShellIconModel).extensionWithDotStringId, '.')
      // When the matched file type has no icon, the generic unknown-file icon is used.
      return FileTypeManager.getInstance().getFileTypeByExtension(extension).icon ?: AllIcons.FileTypes.Unknown
    }
  }
}
