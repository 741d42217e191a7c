// Stand-in for the host's protocol icon conversion: converters registered as `rdclient.iconConverter` turn the
// backend's icon models into icons (and back); the registries ask each converter in turn.
package com.jetbrains.rd.ui.icons

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon

interface ProtocolIconConverter<TIcon, TModel> {
  /** The icon of [model], or null when this converter does not handle it. */
  fun createIcon(model: TModel, registry: ProtocolIconRegistry): TIcon?

  /** The model of [icon], or null when this converter does not handle it. */
  fun createModel(icon: TIcon, registry: ProtocolIconModelRegistry): TModel?

  companion object {
    val EP_NAME: ExtensionPointName<ProtocolIconConverter<*, *>> = ExtensionPointName.create("com.intellij.rdclient.iconConverter")
  }
}

/** Icons of the backend's models, from the first converter that handles each. */
object ProtocolIconRegistry {
  @Suppress("UNCHECKED_CAST")
  fun createIcon(model: IconModel?): Icon? {
    model ?: return null
    for (converter in ProtocolIconConverter.EP_NAME.extensionList) {
      (converter as ProtocolIconConverter<Icon, IconModel>).createIcon(model, this)?.let { return it }
    }
    return null
  }
}

/** Models of icons, from the first converter that handles each. */
object ProtocolIconModelRegistry {
  @Suppress("UNCHECKED_CAST")
  fun createModel(icon: Icon?): IconModel? {
    icon ?: return null
    for (converter in ProtocolIconConverter.EP_NAME.extensionList) {
      (converter as ProtocolIconConverter<Icon, IconModel>).createModel(icon, this)?.let { return it }
    }
    return null
  }
}

/** The icon of this model, from the registered converters; null when none handles it. */
@JvmName("fromModelOf")
fun IconModel.fromModel(): Icon? = ProtocolIconRegistry.createIcon(this)

/** The icon of [model], from the registered converters. */
fun fromModel(model: IconModel?): Icon? = ProtocolIconRegistry.createIcon(model)
