// Stand-in for the RPC platform layer's timed pumping: runs queued protocol work on the calling thread while a condition holds, for at most a given time.
package com.jetbrains.rd.platform.protocol

import java.util.concurrent.TimeoutException

/** Pumps while [condition] holds; throws [TimeoutException] when it still holds after [timeoutMs]. */
fun IRdDispatcher.pumpProtocolQueue(timeoutMs: Long, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  pumpProtocolQueue { condition() && System.currentTimeMillis() < end }
  if (condition()) throw TimeoutException("The condition still holds after $timeoutMs ms")
}
