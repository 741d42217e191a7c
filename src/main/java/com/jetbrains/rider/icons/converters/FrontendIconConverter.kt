/*
 * Turns a FrontendIconModel received over the protocol into a Swing icon, loading it at most
 * through the shared icon cache keyed by the model's path. Other model kinds are declined with
 * null so that another converter can take them, and icons are never turned back into models.
 * Loading finds a class loader for the path, and any failure is logged and replaced by the
 * invalid-icon placeholder.
 */
package com.jetbrains.rider.icons.converters

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.IconLoader
import com.jetbrains.rd.ide.model.FrontendIconModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import com.jetbrains.rider.icons.RiderIconCache
import com.jetbrains.rider.icons.tryFindIconClassLoader
import icons.ReSharperIcons
import javax.swing.Icon

class FrontendIconConverter: ProtocolIconConverter<Icon, IconModel> {

  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
    // A safe cast, so a model of any other kind ends the call with null instead of throwing.
    val frontendIconModel = model as? FrontendIconModel ?: return null
    // The path alone is the cache key, so two models with equal paths map to the same cache entry.
    return RiderIconCache.getInstance().getOrPut(frontendIconModel.path) {loadIcon(frontendIconModel) }
  }

  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
    return null
  }

  companion object {
    private val logger = Logger.getInstance(ImageSourceIconConverter::class.java)

    private fun loadIcon(typedModel: FrontendIconModel): Icon {
      val classLoader = tryFindIconClassLoader(typedModel.path)
      if(classLoader != null){
        return runCatching {
          IconLoader.findIcon(typedModel.path, classLoader)
        }.getOrLogException(logger) ?: run {
          logger.error("Unable to find icon '${typedModel.path}'")
          ReSharperIcons.Special.InvalidIcon
        }
      }
      // Reached only when no class loader was found for the path, so callers always get a non-null
      // icon.
      logger.error("Unable to find icon '${typedModel.path}'")
      return ReSharperIcons.Special.InvalidIcon
    }
  }
}
