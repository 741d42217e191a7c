// Stand-in for the RPC framework's reactive interfaces (sources, signals, properties, sets, maps, schedulers).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
  /** Calls [handler] with every value that comes from now on until [lifetime] ends. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Like [advise], with [handler] run on [scheduler]. */
  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
    advise(lifetime) { value -> scheduler.invokeOrQueue { handler(value) } }
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

fun ISignal<Unit>.fire() = fire(Unit)

/** A source whose every value lives until the next one: [view] gives each value its own lifetime. */
interface IViewable<out T> {
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit)
}

interface IPropertyView<out T> : ISource<T>, IViewable<T> {
  val value: T
  /** Changes only, without the value the property holds when advised. */
  val change: ISource<T>

  /** Calls [handler] for the value held now and each later one, with a lifetime that ends when the value changes. */
  override fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val current = com.jetbrains.rd.util.lifetime.SequentialLifetimes(lifetime)
    advise(lifetime) { v -> handler(current.next(), v) }
  }
}

interface IMutablePropertyBase<T> {
  fun set(newValue: T)
}

interface IProperty<T> : IPropertyView<T>, IMutablePropertyBase<T> {
  override var value: T
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
  val change: ISource<T>

  /** Calls [handler] with each value and a lifetime that ends when the value changes. */
  fun view(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, handler: (com.jetbrains.rd.util.lifetime.Lifetime, T) -> Unit) {
    val current = com.jetbrains.rd.util.lifetime.SequentialLifetimes(lifetime)
    advise(lifetime) { v -> handler(current.next(), v) }
  }
}

interface IOptProperty<T : Any> : IOptPropertyView<T>, IMutablePropertyBase<T>

val <T : Any> IOptPropertyView<T>.hasValue: Boolean get() = valueOrNull != null
val <T : Any> IOptPropertyView<T>.valueOrThrow: T get() = valueOrNull ?: throw IllegalStateException("Property has no value")
fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

enum class AddRemove { Add, Remove }

interface IViewableSet<T : Any> : Set<T>, ISource<IViewableSet.Event<T>> {
  data class Event<T>(val kind: AddRemove, val value: T)

  /** Calls [handler] for each element held now and added later, with a lifetime that ends when it is removed. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val lifetimes = HashMap<T, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event.kind) {
        AddRemove.Add -> {
          val definition = com.jetbrains.rd.util.lifetime.LifetimeDefinition(lifetime)
          synchronized(lifetimes) { lifetimes.put(event.value, definition) }?.terminate()
          handler(definition, event.value)
        }
        AddRemove.Remove -> synchronized(lifetimes) { lifetimes.remove(event.value) }?.terminate()
      }
    }
  }
}

interface IMutableViewableSet<T : Any> : IViewableSet<T>, MutableSet<T>

interface IViewableMap<K : Any, V : Any> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  /** The map's changes, as told to its advisers. */
  val change: ISource<Event<K, V>> get() = this

  /** Calls [handler] for each entry held now and put later, with a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val lifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    advise(lifetime) { event ->
      synchronized(lifetimes) { lifetimes.remove(event.key) }?.terminate()
      val newValue = event.newValueOpt ?: return@advise
      val definition = com.jetbrains.rd.util.lifetime.LifetimeDefinition(lifetime)
      synchronized(lifetimes) { lifetimes[event.key] = definition }
      handler(definition, java.util.AbstractMap.SimpleImmutableEntry(event.key, newValue))
    }
  }

  /** Calls [handler] with each entry held now and each one added or removed later; a value put over another is a removal and an addition. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.key, e.newValue)
      is Event.Update -> { handler(AddRemove.Remove, e.key, e.oldValue); handler(AddRemove.Add, e.key, e.newValue) }
      is Event.Remove -> handler(AddRemove.Remove, e.key, e.oldValue)
    }
  }

  /** [view] with the entry's key and value apart. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) = view(lifetime) { lt: Lifetime, entry: Map.Entry<K, V> -> handler(lt, entry.key, entry.value) }

  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)

    val newValueOpt: V? get() = when (this) { is Add -> newValue; is Update -> newValue; is Remove -> null }
  }
}

interface IMutableViewableMap<K : Any, V : Any> : IViewableMap<K, V>, MutableMap<K, V>

enum class ExecutionOrder { Sequential, OutOfOrder, Unknown }

interface IScheduler {
  /** True on the thread (or in the context) where this scheduler runs its actions. */
  val isActive: Boolean
  val executionOrder: ExecutionOrder get() = ExecutionOrder.Unknown
  fun queue(action: () -> Unit)
  /** Waits until what was queued before has run. */
  fun flush()
  fun invokeOrQueue(action: () -> Unit) = if (isActive) action() else queue(action)

  /** Fails unless called where this scheduler runs its actions. */
  fun assertThread(debugInfo: Any? = null) {
    if (!isActive) throw IllegalStateException("Wrong thread ${Thread.currentThread().name}" + (debugInfo?.let { ": $it" } ?: ""))
  }
}

/** A failure that happened on the other side of a protocol, carried back with its type name and text. */
class RdFault(val reasonTypeFqn: String, val reasonMessage: String, val reasonAsText: String, reason: Throwable? = null) :
  Exception(reasonMessage + if (reason == null) "\n$reasonAsText" else "", reason)
