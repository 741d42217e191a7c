// Stand-in for the host's protocol model of clicks on the backend's inlay hints of an editor: the popup menu of a hint and
// its quick action, both asked for by the hint's highlighter id.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.ISignal

class HintInlayHighlighterInteractionModel private constructor(
  private val _inlayHintPopupRequested: RdSignal<Long>,
  private val _inlayHintQuickActionRequested: RdSignal<Long>,
  private val _inlayHintPopup: RdOptionalProperty<IRdPopupMenuModel>
) : RdBindableBase() {
  constructor() : this(RdSignal(FrameworkMarshallers.Long), RdSignal(FrameworkMarshallers.Long), RdOptionalProperty(AbstractPolymorphic(IRdPopupMenuModel)))

  /** The front end asks for the popup menu of the hint of this highlighter id. */
  val inlayHintPopupRequested: ISignal<Long> get() = _inlayHintPopupRequested

  /** The front end asks to run the quick action of the hint of this highlighter id. */
  val inlayHintQuickActionRequested: ISignal<Long> get() = _inlayHintQuickActionRequested

  /** The backend's answer to the last popup request. */
  val inlayHintPopup: IOptProperty<IRdPopupMenuModel> get() = _inlayHintPopup

  init {
    bindableChildren.add("inlayHintPopupRequested" to _inlayHintPopupRequested)
    bindableChildren.add("inlayHintQuickActionRequested" to _inlayHintQuickActionRequested)
    bindableChildren.add("inlayHintPopup" to _inlayHintPopup)
  }

  override fun deepClone() = HintInlayHighlighterInteractionModel()

  companion object : ISerializer<HintInlayHighlighterInteractionModel> {
    override fun read(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer): HintInlayHighlighterInteractionModel {
      val id = com.jetbrains.rd.framework.RdId.read(buffer)
      return HintInlayHighlighterInteractionModel().withId(id)
    }

    override fun write(ctx: com.jetbrains.rd.framework.SerializationCtx, buffer: com.jetbrains.rd.framework.AbstractBuffer, value: HintInlayHighlighterInteractionModel) =
      value.rdid.write(buffer)
  }
}
