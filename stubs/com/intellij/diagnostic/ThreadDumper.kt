// Stand-in for the host platform's thread dumps: the stacks of the process's threads, and its coroutines.
package com.intellij.diagnostic

object ThreadDumper {
  /** The state and stack of every live thread of this process. */
  @JvmStatic
  fun dumpThreadsToString(): String = buildString {
    for ((thread, stack) in Thread.getAllStackTraces()) {
      append('"').append(thread.name).append("\" ").append(thread.state).append('\n')
      for (frame in stack) append("\tat ").append(frame).append('\n')
      append('\n')
    }
  }
}

/** The coroutines of this process; this host has no coroutine debug agent to list them, so it says so. */
fun dumpCoroutines(): String = "(coroutine dump unavailable: no debug agent)"
