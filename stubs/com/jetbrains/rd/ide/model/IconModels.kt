// Stand-in for the host's protocol icon models: an icon the backend names by file extension, by front-end resource
// path, by its own icon pack and name, or as a composition of others.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

abstract class IconModel {
  companion object : IAbstractDeclaration<IconModel> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): IconModel =
      throw IllegalStateException("Unknown icon model type $unknownId")
  }
}

/** The icon of the file type with this extension (dot included). */
data class ShellIconModel(val extensionWithDotStringId: String) : IconModel() {
  companion object : IMarshaller<ShellIconModel> {
    override val _type: KClass<ShellIconModel> = ShellIconModel::class
    override val id: RdId get() = RdId.Null.mix("ShellIconModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = ShellIconModel(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ShellIconModel) = buffer.writeString(value.extensionWithDotStringId)
  }
}

/** An icon among the front end's resources, by its path. */
data class FrontendIconModel(val path: String) : IconModel() {
  companion object : IMarshaller<FrontendIconModel> {
    override val _type: KClass<FrontendIconModel> = FrontendIconModel::class
    override val id: RdId get() = RdId.Null.mix("FrontendIconModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = FrontendIconModel(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FrontendIconModel) = buffer.writeString(value.path)
  }
}

/** An icon of the backend's own packs, by pack and name. */
data class ImageSourceIconModel(val iconPackStringId: String, val iconNameStringId: String) : IconModel() {
  companion object : IMarshaller<ImageSourceIconModel> {
    override val _type: KClass<ImageSourceIconModel> = ImageSourceIconModel::class
    override val id: RdId get() = RdId.Null.mix("ImageSourceIconModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = ImageSourceIconModel(buffer.readString(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ImageSourceIconModel) {
      buffer.writeString(value.iconPackStringId)
      buffer.writeString(value.iconNameStringId)
    }
  }
}

/** An icon drawn as its parts one over the other. */
data class CompositionIconModel(val subNodes: List<IconModel>) : IconModel()
