package com.jetbrains.rider.model.refactorings

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal

/** A member the Generate dialog offers: its text, whether it is checked, where it stands in the list, and moves up or down. */
class GenerateWindowElementModel(
  val text: String,
  private val _enabled: RdOptionalProperty<Boolean> = RdOptionalProperty(FrameworkMarshallers.Bool),
  private val _indexInList: RdOptionalProperty<Int> = RdOptionalProperty(FrameworkMarshallers.Int),
  private val _moveUp: RdSignal<Unit> = RdSignal(FrameworkMarshallers.Void),
  private val _moveDown: RdSignal<Unit> = RdSignal(FrameworkMarshallers.Void)
) : RdBindableBase() {
  val enabled: IOptProperty<Boolean> get() = _enabled
  val indexInList: IOptProperty<Int> get() = _indexInList
  val moveUp: ISignal<Unit> get() = _moveUp
  val moveDown: ISignal<Unit> get() = _moveDown

  init {
    bindableChildren.add("enabled" to _enabled)
    bindableChildren.add("indexInList" to _indexInList)
    bindableChildren.add("moveUp" to _moveUp)
    bindableChildren.add("moveDown" to _moveDown)
  }

  override fun deepClone() = GenerateWindowElementModel(text)
}

/** A heading the Generate dialog groups its members under. */
data class GenerateWindowGroupingObjectModel(val text: String)
