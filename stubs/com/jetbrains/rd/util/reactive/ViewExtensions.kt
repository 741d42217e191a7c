// Stand-in for the RPC framework's reactive helpers over properties.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

/** Like view, for the non-null values only. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, v -> if (v != null) handler(lt, v) }

/** Calls [handler] each time the property becomes true, with a lifetime that ends when it stops being true. */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (v) handler(lt) }

/** Like whenTrue on a property, for an optional property: nothing happens until it has a value. */
fun IOptPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  val current = com.jetbrains.rd.util.lifetime.SequentialLifetimes(lifetime)
  advise(lifetime) { v -> if (v) handler(current.next()) else current.terminateCurrent() }
}

/** A view whose value is [f] of this property's value, told only when that result changes. */
fun <T, R> IPropertyView<T>.map(f: (T) -> R): IPropertyView<R> = compose(listOf(this)) { f(value) }

/** True while both are true. */
infix fun IPropertyView<Boolean>.and(other: IPropertyView<Boolean>): IPropertyView<Boolean> =
  compose(listOf(this, other)) { value && other.value }

/** True while either is true. */
infix fun IPropertyView<Boolean>.or(other: IPropertyView<Boolean>): IPropertyView<Boolean> =
  compose(listOf(this, other)) { value || other.value }

private fun <R> compose(sources: List<IPropertyView<*>>, compute: () -> R): IPropertyView<R> = object : IPropertyView<R> {
  private val changes = Signal<R>()
  private var last: R = compute()

  init {
    for (s in sources) s.change.advise(Lifetime.Eternal) {
      val now = compute()
      if (now != last) {
        last = now
        changes.fire(now)
      }
    }
  }

  override val value: R get() = compute()
  override val change: ISource<R> get() = changes

  override fun advise(lifetime: Lifetime, handler: (R) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

/** Calls [handler] with each value of a source that is not null. */
fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }


/** Calls [handler] with the first value only (the one held now, for a property that has one), then stops listening. */
fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  advise(once.lifetime) {
    if (once.status == com.jetbrains.rd.util.lifetime.LifetimeStatus.Alive) {
      once.terminate()
      handler(it)
    }
  }
}

/** Whether a nullable property holds a value now. */
@get:JvmName("hasNonNullValue")
val <T : Any> IPropertyView<T?>.hasValue: Boolean get() = value != null

/** Like [ISource.adviseOn]; the member answers where the source is known. */
@JvmName("adviseOnScheduler")
fun <T> ISource<T>.adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) = adviseOn(lifetime, scheduler, handler)

/** Like view on an optional property: the handler gets each value it is set to, with a lifetime until the next. */
fun <T : Any> IOptPropertyView<T>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = view(lifetime, handler)

/** Like view on a map: the handler gets each entry added, with a lifetime until it is removed or replaced. */
@JvmName("viewNotNullEntries")
fun <K : Any, V : Any> IViewableMap<K, V>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) = view(lifetime, handler)

/** An optional property whose value is [f] of this one's; it has none while this one has none. */
fun <T : Any, R : Any> IOptPropertyView<T>.map(f: (T) -> R): IOptPropertyView<R> = object : IOptPropertyView<R> {
  override val valueOrNull: R? get() = this@map.valueOrNull?.let(f)
  override val change: ISource<R> = object : ISource<R> {
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.change.advise(lifetime) { handler(f(it)) }
  }

  override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.advise(lifetime) { handler(f(it)) }
}
