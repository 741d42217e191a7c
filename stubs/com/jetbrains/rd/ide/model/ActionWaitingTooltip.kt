// Stand-in for the host's protocol model of the backend's "action is waiting" tooltip: the front end fires isTerminated to cancel the action.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.ISignal

class ActionWaitingTooltip private constructor(val actionId: String, private val _isTerminated: RdSignal<Unit>) : RdBindableBase() {
  constructor(actionId: String) : this(actionId, RdSignal(FrameworkMarshallers.Void))

  /** Fired by the front end when the user cancels the waiting action. */
  val isTerminated: ISignal<Unit> get() = _isTerminated

  init {
    bindableChildren.add("isTerminated" to _isTerminated)
  }

  override fun deepClone() = ActionWaitingTooltip(actionId)

  companion object : ISerializer<ActionWaitingTooltip> {
    private object ReadIdentities : IIdentities {
      override fun next(parent: RdId): RdId = error("A tooltip read from the wire makes no new ids")
    }

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ActionWaitingTooltip {
      val id = RdId.read(buffer)
      return ActionWaitingTooltip(buffer.readString()).also { it.identify(ReadIdentities, id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ActionWaitingTooltip) {
      value.rdid.write(buffer)
      buffer.writeString(value.actionId)
    }
  }
}
