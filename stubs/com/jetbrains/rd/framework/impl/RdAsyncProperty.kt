// Stand-in for the RPC framework's async properties: a property with no value until one is set, whose
// handlers may run on a given scheduler (its messages arrive on the protocol's scheduler, as other properties' do).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.OptProperty

interface IAsyncProperty<T : Any> : IOptPropertyView<T> {
  /** The value held now; null until one is set. */
  val value: T? get() = valueOrNull

  /** Like advise, with [handler] run on [scheduler]. */
  override fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
    advise(lifetime) { v -> scheduler.invokeOrQueue { handler(v) } }
}

class RdAsyncProperty<T : Any>(valueSerializer: ISerializer<T>) : RdPropertyBase<T>(valueSerializer), IOptProperty<T>, IAsyncProperty<T> {
  private val local = OptProperty<T>()

  override val hasValue get() = local.valueOrNull != null
  override val current: T get() = local.valueOrNull!!
  override val changes: ISource<T> get() = local.change
  override fun setLocal(value: T) = local.set(value)

  override val valueOrNull: T? get() = local.valueOrNull
  override val change: ISource<T> get() = local.change

  override fun set(newValue: T) {
    changedLocally = true
    local.set(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = local.advise(lifetime, handler)

  override fun deepClone() = RdAsyncProperty(valueSerializer).also { clone ->
    local.valueOrNull?.let { clone.local.set(it.deepClonePolymorphic()) }
  }
}
