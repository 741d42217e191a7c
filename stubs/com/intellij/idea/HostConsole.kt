// Stand-in for the host's user interface in this headless host: what a dialog would show is printed, and
// the user's answer is read as a typed line from the same input the launcher reads its commands from.
package com.intellij.idea

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream

object HostConsole {
  @JvmStatic var input: BufferedReader = BufferedReader(InputStreamReader(System.`in`))
  @JvmStatic var output: PrintStream = System.out

  private var unread: String? = null

  /** Prints [prompt] and returns the next typed line, or null at the end of input. */
  @JvmStatic
  fun ask(prompt: String): String? {
    output.print(prompt)
    output.flush()
    return unread?.also { unread = null } ?: input.readLine()
  }

  /** Hands [line] back, to be the next line asked for: a dialog closed by its own code while the user typed leaves it to the launcher. */
  @JvmStatic
  fun unread(line: String) {
    unread = line
  }
}
