// Stand-in for the RPC framework's throwable helpers.
package com.jetbrains.rd.util

/** The throwable's stack trace, as printed. */
fun Throwable.getThrowableText(): String = stackTraceToString()
