package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** A settings layer of the backend (the solution's shared settings, personal ones, a team file...), by its name and where it comes from. */
data class SettingsLayer(val displayName: String, val originText: String) : IPrintable {
  companion object : IMarshaller<SettingsLayer> {
    override val _type: KClass<SettingsLayer> = SettingsLayer::class
    override val id: RdId get() = RdId(-3183470195870862421)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SettingsLayer(buffer.readString(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SettingsLayer) {
      buffer.writeString(value.displayName)
      buffer.writeString(value.originText)
    }
  }
}

/** The layers a settings dialog can save to; null while the backend has not listed them. */
data class SettingsLayerCollection(val layers: List<SettingsLayer>?) : IPrintable {
  companion object : IMarshaller<SettingsLayerCollection> {
    private val layersSerializer = SettingsLayer.list().nullable()
    override val _type: KClass<SettingsLayerCollection> = SettingsLayerCollection::class
    override val id: RdId get() = RdId(4741213850322180569)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = SettingsLayerCollection(layersSerializer.read(ctx, buffer))
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SettingsLayerCollection) = layersSerializer.write(ctx, buffer, value.layers)
  }
}

/** The id of a backend options page. */
data class PageId(val id: String) : IPrintable {
  companion object : IMarshaller<PageId> {
    override val _type: KClass<PageId> = PageId::class
    override val id: RdId get() = RdId(1585735211431772014)
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = PageId(buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PageId) = buffer.writeString(value.id)
  }
}
