// Stand-in for the host's protocol model of a solution's properties: the active configuration and platform.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import kotlin.reflect.KClass

/** A solution configuration and platform as a solution file names them ("Debug", "Any CPU"). */
data class RdConfigurationAndPlatform(val configuration: String, val platform: String) {
  companion object : IMarshaller<RdConfigurationAndPlatform> {
    override val _type: KClass<RdConfigurationAndPlatform> = RdConfigurationAndPlatform::class
    override val id: RdId get() = RdId.Null.mix("RdConfigurationAndPlatform")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RdConfigurationAndPlatform(buffer.readString(), buffer.readString())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdConfigurationAndPlatform) {
      buffer.writeString(value.configuration)
      buffer.writeString(value.platform)
    }
  }
}

class SolutionProperties private constructor(private val _activeConfigurationPlatform: RdOptionalProperty<RdConfigurationAndPlatform>) : RdBindableBase() {
  constructor() : this(RdOptionalProperty(RdConfigurationAndPlatform))

  /** Set by the front end before the solution goes to the backend, and by either side later. */
  val activeConfigurationPlatform: IOptProperty<RdConfigurationAndPlatform> get() = _activeConfigurationPlatform

  init {
    bindableChildren.add("activeConfigurationPlatform" to _activeConfigurationPlatform)
  }

  override fun deepClone() = SolutionProperties(_activeConfigurationPlatform.deepClone())
}
