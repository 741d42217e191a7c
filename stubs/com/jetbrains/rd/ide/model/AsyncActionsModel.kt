// Stand-in for the host's protocol models of actions the backend runs asynchronously: which actions the
// backend updates itself (RiderAsyncActionModel, an extension of AsyncActionsModel).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty

class AsyncActionsModel private constructor() : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    fun create(lifetime: Lifetime, protocol: IProtocol): AsyncActionsModel = AsyncActionsModel()

    const val serializationHash = 7516930581944318102L
  }

  override val serializersOwner: ISerializersOwner get() = AsyncActionsModel
  override val serializationHash: Long get() = AsyncActionsModel.serializationHash

  override fun deepClone() = AsyncActionsModel()
}

val IProtocol.asyncActionsModel: AsyncActionsModel
  get() = getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel.create(lifetime, this) }

class RiderAsyncActionModel private constructor(
  private val _actionBackendReady: RdOptionalProperty<Boolean>,
  private val _backendUpdateActionIds: RdOptionalProperty<List<String>>,
  private val _actionWaitingTooltip: RdOptionalProperty<ActionWaitingTooltip> = RdOptionalProperty(ActionWaitingTooltip)
) : RdExtBase() {
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}

    const val serializationHash = -3279411658320774981L
  }

  override val serializersOwner: ISerializersOwner get() = RiderAsyncActionModel
  override val serializationHash: Long get() = RiderAsyncActionModel.serializationHash

  /** Set by the backend once it can run delegated actions. */
  val actionBackendReady: IOptProperty<Boolean> get() = _actionBackendReady

  /** The ids of front-end actions whose presentation the backend updates. */
  val backendUpdateActionIds: IOptProperty<List<String>> get() = _backendUpdateActionIds

  /** The backend tells that an action waits (for example for a long analysis); the tooltip lets the user cancel it. */
  val actionWaitingTooltip: IOptProperty<ActionWaitingTooltip> get() = _actionWaitingTooltip

  init {
    bindableChildren.add("actionBackendReady" to _actionBackendReady)
    bindableChildren.add("backendUpdateActionIds" to _backendUpdateActionIds)
    bindableChildren.add("actionWaitingTooltip" to _actionWaitingTooltip)
  }

  internal constructor() : this(RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(FrameworkMarshallers.String.list()))

  override fun deepClone() = RiderAsyncActionModel(_actionBackendReady.deepClone(), _backendUpdateActionIds.deepClone())
}

val AsyncActionsModel.riderAsyncActionModel: RiderAsyncActionModel
  get() = getOrCreateExtension(RiderAsyncActionModel::class) { RiderAsyncActionModel() }
