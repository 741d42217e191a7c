// Stand-in for the RPC framework's helpers that pass the values of one reactive source on to another, and a list that tells its changes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

/** Fires [target] with each value of this source while [lifetime] lasts. */
fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: ISignal<T>) = advise(lifetime) { target.fire(it) }

/** Sets [target] to each value of this source (the one held now first, for a property) while [lifetime] lasts. */
fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<T>) = advise(lifetime) { target.set(it) }

/** Sets [target] to [transform] of each value of this source while [lifetime] lasts. */
fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<R>, transform: (T) -> R) =
  advise(lifetime) { target.set(transform(it)) }

/** Calls [handler] with each value for as long as the program runs. */
fun <T> ISource<T>.adviseEternal(handler: (T) -> Unit) = advise(Lifetime.Eternal, handler)

/** Calls [handler] each time the property becomes false, with a lifetime that ends when it stops being false. */
fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (!v) handler(lt) }

/** Like whenFalse on a property, for an optional property: nothing happens until it has a value. */
fun IOptPropertyView<Boolean>.whenFalse(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  val current = com.jetbrains.rd.util.lifetime.SequentialLifetimes(lifetime)
  advise(lifetime) { v -> if (!v) handler(current.next()) else current.terminateCurrent() }
}

/** Sets the property to [value] for [lifetime]: it goes back to null when the lifetime ends. */
fun <T : Any> IProperty<T?>.setValue(lifetime: Lifetime, value: T) {
  if (!lifetime.isAlive) return
  set(value)
  lifetime.onTermination { if (this.value === value) set(null) }
}

private val Lifetime.isAlive: Boolean get() = status == com.jetbrains.rd.util.lifetime.LifetimeStatus.Alive

interface IViewableList<T : Any> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }

  /** Calls [handler] for each element there now and each one added, with a lifetime that ends when it is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit)

  /** Calls [handler] for each element there now and each change: an update is the old element removed and the new one added. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.index, e.newValue)
      is Event.Update -> { handler(AddRemove.Remove, e.index, e.oldValue); handler(AddRemove.Add, e.index, e.newValue) }
      is Event.Remove -> handler(AddRemove.Remove, e.index, e.oldValue)
    }
  }
}

/** A list that tells its advisers of each element added, replaced or removed. */
open class ViewableList<T : Any>(private val list: MutableList<T> = ArrayList()) : IMutableViewableList<T>, MutableList<T> by list {
  private val changes = Signal<IViewableList.Event<T>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    list.toList().forEachIndexed { i, v -> handler(IViewableList.Event.Add(i, v)) }
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val lifetimes = ArrayList<com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { e ->
      when (e) {
        is IViewableList.Event.Add -> {
          val lt = lifetime.createNested()
          lifetimes.add(e.index, lt)
          handler(lt.lifetime, e.index, e.newValue)
        }
        is IViewableList.Event.Update -> {
          lifetimes[e.index].terminate()
          val lt = lifetime.createNested()
          lifetimes[e.index] = lt
          handler(lt.lifetime, e.index, e.newValue)
        }
        is IViewableList.Event.Remove -> lifetimes.removeAt(e.index).terminate()
      }
    }
  }

  override fun add(element: T): Boolean {
    add(list.size, element)
    return true
  }

  override fun add(index: Int, element: T) {
    list.add(index, element)
    changes.fire(IViewableList.Event.Add(index, element))
  }

  override fun addAll(elements: Collection<T>): Boolean {
    elements.forEach { add(it) }
    return elements.isNotEmpty()
  }

  override fun set(index: Int, element: T): T {
    val old = list.set(index, element)
    changes.fire(IViewableList.Event.Update(index, old, element))
    return old
  }

  override fun removeAt(index: Int): T {
    val old = list.removeAt(index)
    changes.fire(IViewableList.Event.Remove(index, old))
    return old
  }

  override fun remove(element: T): Boolean {
    val i = list.indexOf(element)
    if (i < 0) return false
    removeAt(i)
    return true
  }

  override fun clear() {
    for (i in list.indices.reversed()) removeAt(i)
  }
}
