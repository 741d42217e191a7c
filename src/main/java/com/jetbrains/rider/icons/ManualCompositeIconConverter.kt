package com.jetbrains.rider.icons

import com.jetbrains.rd.ide.model.CompositionIconModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import com.jetbrains.rider.icons.converters.ImageSourceIconConverter
import javax.swing.Icon

/**
 * A rider specific implementation for converting a composite icon model into a single IntelliJ icon (if available).
 *
 * It relies on [ImageSourceIconConverter] to resolve and create the icon.
 */
class ManualCompositeIconConverter : ProtocolIconConverter<Icon, IconModel> {
  val imageSourceIconConverter = ImageSourceIconConverter()
  /**
   * Keyed by IDEA icon id; the class loader lookup runs once per id and both found and missing
   * results are cached.
   */
  val compositeIconAvailabilityCache = HashMap<String, Boolean>()

  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
    // Only composition models are handled; any other model yields null so other converters can
    // try.
    if (model !is CompositionIconModel) return null

    // Joins the image source sub-nodes into a single "ManualComposite" icon name.
    val normalizedIcon = ImageSourceIconModel("ManualComposite", model.subNodes.filterIsInstance<ImageSourceIconModel>().joinToString("+") {
      it.iconPackStringId + "." + it.iconNameStringId
    }.removePrefix("PsiSymbols.PsiSymbolTypicalSizePlaceholder+"))
    val ideaId = imageSourceIconConverter.getIdeaIconId(normalizedIcon.iconPackStringId, normalizedIcon.iconNameStringId) ?: return null

    val isValidIcon = compositeIconAvailabilityCache.getOrPut(ideaId) { tryFindIconClassLoader(ideaId) != null }
    return if (isValidIcon) imageSourceIconConverter.createIcon(normalizedIcon, registry) else null
  }

  /**
   * Converting an IDE icon back into a composite model is not supported.
   */
  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): CompositionIconModel? = null
}
