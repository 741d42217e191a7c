// Stand-in for the host's user interface in this headless host: what a dialog would show is printed, and
// the user's answer is read as a typed line from the same input the launcher reads its commands from.
package com.intellij.idea

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream

object HostConsole {
  @JvmStatic var input: BufferedReader = BufferedReader(InputStreamReader(System.`in`))
  @JvmStatic var output: PrintStream = System.out

  private val lock = Object()
  private var commandReading = false
  private var dialogsWaiting = 0
  private val handed = java.util.concurrent.LinkedBlockingQueue<java.util.Optional<String>>()

  /**
   * Prints [prompt] and returns the next typed line, or null at the end of input. While the launcher waits for a
   * command (a dialog the backend asked for meanwhile), the line typed next comes here instead.
   */
  @JvmStatic
  fun ask(prompt: String): String? {
    output.print(prompt)
    output.flush()
    val handOver = synchronized(lock) { commandReading.also { if (it) dialogsWaiting++ } }
    return if (handOver) handed.take().orElse(null) else input.readLine()
  }

  /** The launcher's next command: a typed line, unless a dialog waits for it (then the line goes to the dialog). */
  @JvmStatic
  fun command(prompt: String): String? {
    output.print(prompt)
    output.flush()
    // reading until a line is a command: a dialog that asks meanwhile (between two lines too) waits for the next line here
    synchronized(lock) { commandReading = true }
    while (true) {
      val line = input.readLine()
      synchronized(lock) {
        if (dialogsWaiting == 0 || line == null) commandReading = false
        if (dialogsWaiting == 0) return line
        dialogsWaiting--
        handed.put(java.util.Optional.ofNullable(line))
      }
      if (line == null) return null
    }
  }
}
