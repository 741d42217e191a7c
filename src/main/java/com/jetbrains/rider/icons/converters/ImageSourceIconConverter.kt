package com.jetbrains.rider.icons.converters

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.IconLoader
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import com.jetbrains.rider.icons.RiderIconCache
import com.jetbrains.rider.icons.tryFindIconClassLoader
import icons.ReSharperIcons
import javax.swing.Icon

class ImageSourceIconConverter : ProtocolIconConverter<Icon, IconModel> {
  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
    val typedModel = model as? ImageSourceIconModel ?: return null
    val iconPack = typedModel.iconPackStringId
    val iconName = typedModel.iconNameStringId

    return RiderIconCache.getInstance().getOrPut(iconPack, iconName) { loadIcon(this, iconPack, iconName) }
  }

  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
    return null
  }

  /**
   * Support two style of R # ImageSourceIcons:
   *
   *  * {@code pack} is a simple path; {@code name} is namespace
   *  * {@code pack} is a qualified name as namespace + class; {@code name} is a string field from that namespace
   *
   */
  fun getIdeaIconId(iconPack: String, iconName: String): String? {
    val iconPackSplitted = iconPack.split(".")
    val rdIconDir = if (iconPackSplitted.size == 1) {
      iconPackSplitted.single()
    } else if (iconPackSplitted.size >= 3) {
      iconPackSplitted[iconPackSplitted.size - 3]
    } else {
      // Exactly two segments fit neither form, so the null sends loadIcon to its
      // invalid-coordinates branch.
      return null
    }
    return "resharper/$rdIconDir/$iconName.svg"
  }

  companion object {
    private val logger = Logger.getInstance(ImageSourceIconConverter::class.java)

    private fun loadIcon(converter: ImageSourceIconConverter, iconPack: String, iconName: String): Icon {
      // A null id skips the let block and falls through to the final run, which logs the pack and
      // name.
      return converter.getIdeaIconId(iconPack, iconName)
        ?.let { ideaIconId ->
          val classLoader = tryFindIconClassLoader(ideaIconId)
            ?: return ReSharperIcons.Special.InvalidIcon.also {
              logger.error("Unable to find icon $ideaIconId, R# coordinates: pack:$iconPack name:$iconName")
            }

          // Exceptions from findIcon are logged and become null; a null result is then logged
          // again with the coordinates and replaced by the placeholder.
          runCatching {
            IconLoader.findIcon(ideaIconId, classLoader)
          }.getOrLogException(logger) ?: run {
            logger.error("Unable to load icon $ideaIconId, R# coordinates: pack:$iconPack name:$iconName")

            ReSharperIcons.Special.InvalidIcon
          }
        }
        ?: run {
          logger.error("Invalid R# coordinates for pack: pack:$iconPack name:$iconName (expected 1 or >= 3 dot-separated words)")

          ReSharperIcons.Special.InvalidIcon
        }
    }
  }
}
