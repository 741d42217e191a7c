// Stand-in for the host platform's Kotlin helpers around Logger.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** The logger of the calling file's facade class. */
fun fileLogger(): Logger =
  Logger.getInstance(Throwable().stackTrace.getOrNull(1)?.className ?: "fileLogger")

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.debug(e: Throwable?, lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), e)
}

/** Rethrows an exception that only steers control flow (cancellation included). */
fun rethrowControlFlowException(e: Throwable) {
  if (e is ControlFlowException || e is kotlinx.coroutines.CancellationException) throw e
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = getOrLogException { logger.error(it) }

inline fun <T> Result<T>.getOrLogException(log: (Throwable) -> Unit): T? = onFailure { e ->
  rethrowControlFlowException(e)
  log(e)
}.getOrNull()
