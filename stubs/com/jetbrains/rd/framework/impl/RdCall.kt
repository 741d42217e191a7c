// Stand-in for the RPC framework's call entity, its tasks and timeouts.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.IRdWireable
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.threading.SynchronousScheduler
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** How long a synchronous call waits for its answer before it fails. */
class RpcTimeouts(val warnAwaitTimeMs: Long, val errorAwaitTimeMs: Long) {
  companion object {
    val default = RpcTimeouts(200, 5000)
    val infinite = RpcTimeouts(Long.MAX_VALUE, Long.MAX_VALUE)
    /** For calls known to take long: a minute before it fails. */
    val longRunning = RpcTimeouts(10_000, 60_000)
  }
}

/** A result to be set once; set by the answering code or, on the calling side, by the answer. */
class RdTask<T> : IRdTask<T> {
  override val result = OptProperty<RdTaskResult<T>>()

  fun set(value: T) = result.set(RdTaskResult.Success(value))
  fun setCancelled() = result.set(RdTaskResult.Cancelled())
  fun fault(e: Throwable) = result.set(RdTaskResult.Fault(e))

  companion object {
    fun <T> fromResult(value: T) = RdTask<T>().also { it.set(value) }
    fun <T> faulted(e: Throwable) = RdTask<T>().also { it.fault(e) }
  }
}

/**
 * A request goes to the call's id as a fresh task id and the request; the answer comes back to that
 * task id, and so does a cancellation from the caller. Requests that come before a handler is set
 * wait for it.
 */
class RdCall<TReq, TRes>(val requestSzr: ISerializer<TReq>, val responseSzr: ISerializer<TRes>) :
  RdReactiveBase(), IRdCall<TReq, TRes>, IRdEndpoint<TReq, TRes> {

  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null
  private var handlerScheduler: IScheduler? = null
  private val waiting = ArrayList<Pair<RdId, TReq>>()
  private var bindLifetime: Lifetime = Lifetime.Eternal

  override fun init(lifetime: Lifetime) {
    bindLifetime = lifetime
    super.init(lifetime)
  }

  // answering side

  override fun set(cancellationScheduler: IScheduler?, handlerScheduler: IScheduler?, handler: (Lifetime, TReq) -> RdTask<TRes>) {
    val pending = synchronized(waiting) {
      this.handler = handler
      this.handlerScheduler = handlerScheduler
      waiting.toList().also { waiting.clear() }
    }
    for ((taskId, request) in pending) handle(taskId, request)
  }

  override fun set(cancellationScheduler: IScheduler?, handlerScheduler: IScheduler?, handler: (TReq) -> TRes) =
    set(cancellationScheduler, handlerScheduler) { _, request -> RdTask.fromResult(handler(request)) }

  override fun onWireReceived(buffer: AbstractBuffer) {
    val taskId = RdId.read(buffer)
    val request = requestSzr.read(serializationContext, buffer)
    synchronized(waiting) {
      if (handler == null) {
        waiting.add(taskId to request)
        return
      }
    }
    handle(taskId, request)
  }

  private fun handle(taskId: RdId, request: TReq) {
    val protocol = protocol ?: return
    val ctx = serializationContext
    val lt = bindLifetime.createNested()
    protocol.wire.advise(lt, Listener(taskId, SynchronousScheduler) { lt.terminate() })
    (handlerScheduler ?: SynchronousScheduler).queue {
      val task = try {
        handler!!(lt, request)
      } catch (e: Throwable) {
        RdTask.faulted(e)
      }
      task.result.advise(lt) { res ->
        // A bindable answer is bound on both sides until the caller ends its call's lifetime (it then says so).
        val bindable = (res as? RdTaskResult.Success)?.value as? IRdBindable
        bindable?.identify(protocol.identity, protocol.identity.next(rdid))
        bindable?.bind(lt, this, "[$taskId]")
        protocol.wire.send(taskId) { RdTaskResult.write(ctx, it, res, responseSzr) }
        if (bindable == null) lt.terminate()
      }
      lt.onTermination { if (task.result.valueOrNull == null) task.setCancelled() }
    }
  }

  // calling side

  override fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler?): IRdTask<TRes> {
    val protocol = protocol ?: throw IllegalStateException("$location: can't call, not bound")
    val ctx = serializationContext
    val task = RdTask<TRes>()
    val taskId = protocol.identity.next(rdid)
    val lt = Lifetime.intersect(lifetime, bindLifetime)
    val answered = AtomicBoolean(false)
    protocol.wire.advise(lt, Listener(taskId, SynchronousScheduler) { buffer ->
      val res = RdTaskResult.read(ctx, buffer, responseSzr)
      answered.set(true)
      val bindable = (res as? RdTaskResult.Success)?.value as? IRdBindable
      if (bindable != null) {
        val bound = Lifetime.intersect(lifetime, bindLifetime)
        bindable.identify(protocol.identity, bindable.rdid)
        bindable.bind(bound, this, "[$taskId]")
        bound.onTermination { protocol.wire.send(taskId) { } }
      }
      (responseScheduler ?: SynchronousScheduler).queue { task.result.set(res) }
      lt.terminate()
    })
    lt.onTermination {
      if (!answered.get()) {
        task.setCancelled()
        protocol.wire.send(taskId) { }
      }
    }
    if (lt.isAlive) sendToWire {
      taskId.write(it)
      requestSzr.write(ctx, it, request)
    }
    return task
  }

  override fun start(request: TReq, responseScheduler: IScheduler?) = start(Lifetime.Eternal, request, responseScheduler)

  override fun sync(request: TReq, timeouts: RpcTimeouts?): TRes {
    val lt = LifetimeDefinition()
    try {
      val done = CountDownLatch(1)
      val task = start(lt, request)
      task.result.advise(lt) { done.countDown() }
      val waitMs = (timeouts ?: RpcTimeouts.default).errorAwaitTimeMs
      if (!done.await(waitMs, TimeUnit.MILLISECONDS)) throw TimeoutException("$location: no answer in $waitMs ms")
      return task.result.valueOrNull!!.unwrap()
    } finally {
      lt.terminate()
    }
  }

  override suspend fun startSuspending(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler?): TRes =
    suspendCancellableCoroutine { cont ->
      val lt = lifetime.createNested()
      cont.invokeOnCancellation { lt.terminate() }
      // an answer set while the advice is being made may be told twice; the first one counts
      val told = AtomicBoolean(false)
      start(lt, request, responseScheduler).result.advise(lt) { res ->
        if (!told.compareAndSet(false, true)) return@advise
        when (res) {
          is RdTaskResult.Success -> cont.resume(res.value)
          is RdTaskResult.Cancelled -> cont.cancel()
          is RdTaskResult.Fault -> cont.resumeWithException(res.error)
        }
      }
    }

  override suspend fun startSuspending(request: TReq, responseScheduler: IScheduler?): TRes =
    startSuspending(Lifetime.Eternal, request, responseScheduler)

  override fun print(printer: PrettyPrinter) {
    printer.print("RdCall (${rdid})")
  }

  override fun deepClone() = RdCall(requestSzr, responseSzr)

  /** Takes the messages to one task id. */
  private class Listener(override val rdid: RdId, override val wireScheduler: IScheduler, val onMessage: (AbstractBuffer) -> Unit) : IRdWireable {
    override fun onWireReceived(buffer: AbstractBuffer) = onMessage(buffer)
  }

  /** Answers each request with what [handler] returns for it (passed as a function value). */
  fun set(handler: (TReq) -> TRes) = set(null, null, handler)
}
