/*
 * Carries per-project indent settings from the backend as a map attached to Solution as an
 * extension. RdProjectIndentSettings is the value type, and its companion writes and reads its
 * five fields in one fixed order. The model wraps an RdMap built with that companion and an Int
 * marshaller, registers it as the child "settings" and exposes it as a mutable view.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import kotlin.reflect.KClass

/** The indents the backend's settings give the files of one project. */
data class RdProjectIndentSettings(
  val tabSize: Int,
  val indentSize: Int,
  val useTabs: Boolean,
  val continuationIndentSize: Int,
  val smartTabs: Boolean
) {
  /**
   * Doubles as the type's marshaller, which is why the map's constructor can take
   * RdProjectIndentSettings itself.
   */
  companion object : IMarshaller<RdProjectIndentSettings> {
    override val _type: KClass<RdProjectIndentSettings> = RdProjectIndentSettings::class
    /**
     * A getter, so the id is mixed from this string on each access; changing the string changes
     * the id.
     */
    override val id: RdId get() = RdId.Null.mix("RdProjectIndentSettings")

    /**
     * Arguments are evaluated left to right, so the reads follow write's order: Int, Int, Boolean,
     * Int, Boolean; swapping tabSize and indentSize here would still compile and silently exchange
     * the two values.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RdProjectIndentSettings(buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.readInt(), buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectIndentSettings) {
      buffer.writeInt(value.tabSize)
      buffer.writeInt(value.indentSize)
      buffer.writeBoolean(value.useTabs)
      buffer.writeInt(value.continuationIndentSize)
      buffer.writeBoolean(value.smartTabs)
    }
  }
}

/** The backend's indent settings by project-model id, sent ahead so files without an editor get them at once. */
class RiderIndentSettingsModel internal constructor(
  private val _settings: RdMap<Int, RdProjectIndentSettings>
) : RdExtBase() {
  constructor() : this(RdMap(FrameworkMarshallers.Int, RdProjectIndentSettings))

  val settings: IMutableViewableMap<Int, RdProjectIndentSettings> get() = _settings

  init {
    // Registers the map as a child under "settings", so it is bound together with the model.
    bindableChildren.add("settings" to _settings)
  }

  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    const val serializationHash = 2611824315839075113L
  }

  override val serializersOwner: ISerializersOwner get() = RiderIndentSettingsModel
  override val serializationHash: Long get() = RiderIndentSettingsModel.serializationHash

  /**
   * The clone gets its own deep copy of the map instead of sharing it.
   */
  override fun deepClone(): RiderIndentSettingsModel = RiderIndentSettingsModel(_settings.deepClonePolymorphic())
}

/**
 * Returns the model already attached to this Solution, creating it on first access.
 */
val Solution.riderIndentSettingsModel get() = getOrCreateExtension(RiderIndentSettingsModel::class) { RiderIndentSettingsModel() }
