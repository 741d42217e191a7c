// Stand-in for the RPC framework's calls: the calling side, the answering side, and the results of a call.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.RdFault
import java.util.concurrent.CancellationException

/** The outcome of a call: a value, a cancellation, or a failure on the answering side. */
sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>() {
    override fun toString() = "Success: $value"
  }

  class Cancelled<out T> : RdTaskResult<T>() {
    override fun toString() = "Cancelled"
  }

  class Fault<out T>(val reasonTypeFqn: String, val reasonMessage: String, val reasonAsText: String) : RdTaskResult<T>() {
    constructor(e: Throwable) : this(e.javaClass.name, e.message ?: "", e.stackTraceToString())
    val error: RdFault get() = RdFault(reasonTypeFqn, reasonMessage, reasonAsText)
    override fun toString() = "Fault: $reasonTypeFqn: $reasonMessage"
  }

  /** The value; throws the cancellation or the fault otherwise. */
  fun unwrap(): T = when (this) {
    is Success -> value
    is Cancelled -> throw CancellationException("Call was cancelled")
    is Fault -> throw error
  }

  companion object {
    fun <T> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTaskResult<T>, serializer: ISerializer<T>) {
      when (value) {
        is Success -> {
          buffer.writeInt(0)
          serializer.write(ctx, buffer, value.value)
        }
        is Cancelled -> buffer.writeInt(1)
        is Fault -> {
          buffer.writeInt(2)
          buffer.writeString(value.reasonTypeFqn)
          buffer.writeString(value.reasonMessage)
          buffer.writeString(value.reasonAsText)
        }
      }
    }

    fun <T> read(ctx: SerializationCtx, buffer: AbstractBuffer, serializer: ISerializer<T>): RdTaskResult<T> = when (val kind = buffer.readInt()) {
      0 -> Success(serializer.read(ctx, buffer))
      1 -> Cancelled()
      2 -> Fault(buffer.readString(), buffer.readString(), buffer.readString())
      else -> throw IllegalStateException("Unknown task result kind $kind")
    }
  }
}

interface IRdTask<out T> {
  /** Empty until the call ends, then its outcome. */
  val result: IOptPropertyView<RdTaskResult<T>>
}

/** The calling side of a call. */
interface IRdCall<in TReq, out TRes> {
  /** Sends [request]; ending [lifetime] before the answer cancels the call. The result is set on [responseScheduler] if given. */
  fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler? = null): IRdTask<TRes>
  fun start(request: TReq, responseScheduler: IScheduler? = null): IRdTask<TRes>
  /** Sends [request] and waits for the answer, at most as long as [timeouts] says. */
  fun sync(request: TReq, timeouts: RpcTimeouts? = null): TRes
  suspend fun startSuspending(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler? = null): TRes
  suspend fun startSuspending(request: TReq, responseScheduler: IScheduler? = null): TRes
}

/** The answering side of a call. */
interface IRdEndpoint<TReq, TRes> {
  /** Answers each request with the task [handler] returns; the lifetime it gets ends when the caller cancels. */
  fun set(cancellationScheduler: IScheduler? = null, handlerScheduler: IScheduler? = null, handler: (Lifetime, TReq) -> RdTask<TRes>)
  /** Answers each request with what [handler] returns, or with the failure it throws. */
  fun set(cancellationScheduler: IScheduler? = null, handlerScheduler: IScheduler? = null, handler: (TReq) -> TRes)
}
