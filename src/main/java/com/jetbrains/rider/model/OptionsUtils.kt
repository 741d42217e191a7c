/*
 * Declares an rd protocol extension with two signals: open carries a nullable SettingsLayer, and
 * openPage carries a String. Code reaches it through IProtocol.optionsUtils, which builds it with
 * create on first request. SettingsLayer is registered with the serializers because open sends it.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal

/** The backend asks the front end to open the settings: all of them for a layer (null: no layer), or one page by its id. */
class OptionsUtils private constructor(
  private val _open: RdSignal<SettingsLayer?>,
  private val _openPage: RdSignal<String>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      // Registered because open's marshaller is SettingsLayer made nullable. openPage uses a
      // built-in String marshaller, so it needs nothing here.
      serializers.register(SettingsLayer)
    }

    /**
     * Ignores lifetime and protocol and returns an unbound instance.
     */
    fun create(lifetime: Lifetime, protocol: IProtocol): OptionsUtils = OptionsUtils()

    const val serializationHash = -2905526440719340633L
  }

  override val serializersOwner: ISerializersOwner get() = OptionsUtils
  override val serializationHash: Long get() = OptionsUtils.serializationHash

  val open: ISignal<SettingsLayer?> get() = _open
  val openPage: ISignal<String> get() = _openPage

  init {
    bindableChildren.add("open" to _open)
    bindableChildren.add("openPage" to _openPage)
  }

  /**
   * nullable() lets a fire of open carry null as well as a SettingsLayer value.
   */
  private constructor() : this(RdSignal(SettingsLayer.nullable()), RdSignal(com.jetbrains.rd.framework.FrameworkMarshallers.String))

  override fun deepClone() = OptionsUtils()
}

val IProtocol.optionsUtils: OptionsUtils
  get() = getOrCreateExtension(OptionsUtils::class) { OptionsUtils.create(lifetime, this) }
