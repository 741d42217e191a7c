/*
 * Carries registry entries over rd as key/value pairs. RegistryPair marshals each pair as two
 * strings, key then value, and the root's companion registers that marshaller. The model holds an
 * optional property with the list of pairs and a call with no argument or result, both keyed by
 * name in the init block. IProtocol.getRiderSettingsModel returns one shared instance per
 * protocol, created on first access.
 */
package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.string.IPrintable
import kotlin.reflect.KClass

/** One registry value of the front end, by key. */
data class RegistryPair(val key: String, val value: String) : IPrintable {
  companion object : IMarshaller<RegistryPair> {
    override val _type: KClass<RegistryPair> = RegistryPair::class
    override val id: RdId get() = RdId(-1497232795434561917)
    /**
     * Reads key, then value, the order write uses. Both are strings, so swapping them on one side
     * would not fail but would exchange them.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RegistryPair(buffer.readString(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RegistryPair) {
      buffer.writeString(value.key)
      buffer.writeString(value.value)
    }
  }
}

/** The front end's registry as the backend sees it: the backend asks once for it to be kept in step, then reads `registry`. */
class RiderSettingsModel private constructor(
  private val _registry: RdOptionalProperty<List<RegistryPair>>,
  private val _initRegistrySynchronization: RdCall<Unit, Unit>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RegistryPair)
    }

    fun create(lifetime: Lifetime, protocol: IProtocol): RiderSettingsModel = RiderSettingsModel()

    const val serializationHash = 3859214785620071236L
  }

  override val serializersOwner: ISerializersOwner get() = RiderSettingsModel
  override val serializationHash: Long get() = RiderSettingsModel.serializationHash

  /**
   * registry is optional: until a list is set, it holds no value at all, unlike a property that
   * starts from a default.
   */
  val registry: IOptProperty<List<RegistryPair>> get() = _registry
  val initRegistrySynchronization: RdCall<Unit, Unit> get() = _initRegistrySynchronization

  init {
    bindableChildren.add("registry" to _registry)
    bindableChildren.add("initRegistrySynchronization" to _initRegistrySynchronization)
  }

  /**
   * The call uses the Void marshaller for both argument and result, so it carries no data in
   * either direction; only its completion matters.
   */
  private constructor() : this(RdOptionalProperty(RegistryPair.list()), RdCall(FrameworkMarshallers.Void, FrameworkMarshallers.Void))

  override fun deepClone() = RiderSettingsModel()
}

fun IProtocol.getRiderSettingsModel(): RiderSettingsModel =
  getOrCreateExtension(RiderSettingsModel::class) { RiderSettingsModel.create(lifetime, this) }
