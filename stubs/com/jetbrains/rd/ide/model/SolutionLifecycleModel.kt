// Stand-in for the host's protocol model of a solution's start-up on the backend: set by the backend once typed keys
// can be handled (isReadyForTyping) and once the whole start-up is done (fullStartupFinished).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty

class SolutionLifecycleModel private constructor(
  private val _isReadyForTyping: RdOptionalProperty<Boolean>,
  private val _fullStartupFinished: RdOptionalProperty<Boolean>
) : RdBindableBase() {
  constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(FrameworkMarshallers.Bool))

  val isReadyForTyping: IOptProperty<Boolean> get() = _isReadyForTyping
  val fullStartupFinished: IOptProperty<Boolean> get() = _fullStartupFinished

  init {
    bindableChildren.add("isReadyForTyping" to _isReadyForTyping)
    bindableChildren.add("fullStartupFinished" to _fullStartupFinished)
  }

  override fun deepClone() = SolutionLifecycleModel(_isReadyForTyping.deepClone(), _fullStartupFinished.deepClone())
}
