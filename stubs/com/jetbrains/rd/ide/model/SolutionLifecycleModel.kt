// Stand-in for the host's protocol model of a solution's start-up on the backend: set by the backend once typed keys
// can be handled (isReadyForTyping) and, with how it went, once the whole start-up is done (fullStartupFinished).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty

class SolutionLifecycleModel private constructor(
  private val _isReadyForTyping: RdOptionalProperty<Boolean>,
  private val _fullStartupFinished: RdOptionalProperty<RdStartupResult>
) : RdBindableBase() {
  constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(RdStartupResult))

  val isReadyForTyping: IOptProperty<Boolean> get() = _isReadyForTyping
  val fullStartupFinished: IOptProperty<RdStartupResult> get() = _fullStartupFinished

  init {
    bindableChildren.add("isReadyForTyping" to _isReadyForTyping)
    bindableChildren.add("fullStartupFinished" to _fullStartupFinished)
  }

  override fun deepClone() = SolutionLifecycleModel(_isReadyForTyping.deepClone(), _fullStartupFinished.deepClone())
}

/** How the backend's start-up went: from caches or cold, and how long its parts took, in milliseconds. */
data class RdStartupResult(
  val isCold: Boolean,
  val fullStartupTime: Long,
  val fullProjectsLoadingStartupTime: Long,
  val fullCacheStartupTime: Long
) {
  companion object : com.jetbrains.rd.framework.IMarshaller<RdStartupResult> {
    override val _type: kotlin.reflect.KClass<RdStartupResult> = RdStartupResult::class
    override val id: com.jetbrains.rd.framework.RdId get() = com.jetbrains.rd.framework.RdId.Null.mix("RdStartupResult")
    override fun read(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer) =
      RdStartupResult(buffer.readBoolean(), buffer.readLong(), buffer.readLong(), buffer.readLong())
    override fun write(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer, value: RdStartupResult) {
      buffer.writeBoolean(value.isCold)
      buffer.writeLong(value.fullStartupTime)
      buffer.writeLong(value.fullProjectsLoadingStartupTime)
      buffer.writeLong(value.fullCacheStartupTime)
    }
  }
}
