// Stand-in for the host's protocol model of Alt+Enter in a solution: the front end asks for the bulb menu at the caret
// of the focused text control, the backend answers with the menu (or a cancelled or empty one).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.ide.model.popups.PopupInteractionModel
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty

class RiderAltEnterModel private constructor(
  private val _altEnterPopupRequested: RdOptionalProperty<Boolean>,
  private val _altEnterPopup: RdOptionalProperty<IRdPopupMenuModel>
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) = PopupInteractionModel.register(serializers)

    const val serializationHash = 3104512935662817342L
  }

  override val serializersOwner: ISerializersOwner get() = RiderAltEnterModel
  override val serializationHash: Long get() = RiderAltEnterModel.serializationHash

  /** Set to true by the front end to ask for the bulb menu, back to false when it no longer waits for one. */
  val altEnterPopupRequested: IOptProperty<Boolean> get() = _altEnterPopupRequested

  /** The backend's answer: the menu, an empty one, or the mark of a cancelled request. */
  val altEnterPopup: IOptProperty<IRdPopupMenuModel> get() = _altEnterPopup

  init {
    bindableChildren.add("altEnterPopupRequested" to _altEnterPopupRequested)
    bindableChildren.add("altEnterPopup" to _altEnterPopup)
  }

  constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(AbstractPolymorphic(IRdPopupMenuModel)))

  override fun deepClone() = RiderAltEnterModel()
}

val Solution.riderAltEnterModel: RiderAltEnterModel
  get() = getOrCreateExtension(RiderAltEnterModel::class) { RiderAltEnterModel() }
