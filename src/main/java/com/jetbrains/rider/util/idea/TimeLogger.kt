package com.jetbrains.rider.util.idea

/**
 * Times named sections of a piece of work and reports them in one line, e.g.
 * "3 roots updated: total 12 ms (Prepare: 2 ms, Replace: 10 ms)".
 */
class TimeLogger {
  private val start = System.nanoTime()
  private val sections = ArrayList<Pair<String, Long>>()

  /** Runs [action] and records the time it took under [name]. */
  fun <T> section(name: String, action: () -> T): T {
    val sectionStart = System.nanoTime()
    try {
      return action()
    }
    finally {
      sections.add(name to (System.nanoTime() - sectionStart) / 1_000_000)
    }
  }

  /** The report line: [message], the total time since this logger was made, and each section's time. */
  fun complete(message: String): String {
    val total = (System.nanoTime() - start) / 1_000_000
    return "$message: total $total ms (" + sections.joinToString(", ") { "${it.first}: ${it.second} ms" } + ")"
  }
}
