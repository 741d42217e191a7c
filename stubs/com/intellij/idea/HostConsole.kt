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
  private val lock = Object()
  private var reading = false
  // those asking, the latest last; a line typed goes to the latest dialog, or to the launcher when no dialog asks, so a
  // dialog opened while the launcher waits for a command gets the answer typed to it
  private val askers = ArrayList<Array<String?>>()
  private val commandAskers = HashSet<Array<String?>>()
  private val answered = HashSet<Array<String?>>()
  // the dialogs shown now (modal): while one is open the launcher reads no command, a line typed then is the dialog's
  private var dialogs = 0
  // after an action and after a dialog closes the launcher reads no command until [settled] (what they set going has come: a
  // dialog the action opens, the page the backend shows again after a refused value), so the lines piped after them are theirs;
  // however long the backend is [busy] computing, and ten seconds at most after that (a backend that talks on without end)
  private var settlingSince: Long? = null
  @JvmStatic var settled: () -> Boolean = { true }
  @JvmStatic var busy: () -> Boolean = { false }

  private fun commandWaits(): Boolean {
    if (dialogs > 0) return true
    if (settlingSince != null && busy()) settlingSince = System.nanoTime()
    if (settlingSince?.let { System.nanoTime() - it > 10_000_000_000 || settled() } == true) settlingSince = null
    return settlingSince != null
  }

  /** Prints [prompt] and returns the next typed line, or null at the end of input; [command] when the launcher asks for its next command. */
  @JvmStatic
  @JvmOverloads
  fun ask(prompt: String, command: Boolean = false): String? {
    val me = arrayOfNulls<String>(1)
    synchronized(lock) {
      unread?.let { unread = null; output.print(prompt); return it }
      askers.add(me)
      if (command) commandAskers.add(me)
    }
    output.print(prompt)
    output.flush()
    try {
      while (true) {
        synchronized(lock) {
          while (me !in answered && (reading || command && commandWaits())) lock.wait(50)
          if (answered.remove(me)) return me[0]
          unread?.let { unread = null; return it }
          reading = true
        }
        var line: String? = null
        try {
          line = input.readLine()
        } finally {
          synchronized(lock) {
            reading = false
            val to = askers.lastOrNull { it !in commandAskers } ?: askers.last()
            // a dialog open but busy between its asks gets the line at its next ask
            if (to in commandAskers && dialogs > 0) unread = line
            else {
              askers.remove(to)
              to[0] = line
              answered.add(to)
            }
            lock.notifyAll()
          }
        }
      }
    } finally {
      synchronized(lock) { askers.remove(me); commandAskers.remove(me); answered.remove(me) }
    }
  }

  /** Runs [show], a dialog shown until it closes: the lines typed meanwhile are its answers, none the launcher's command. */
  @JvmStatic
  fun showDialog(show: Runnable) {
    synchronized(lock) { dialogs++ }
    try {
      show.run()
    } finally {
      synchronized(lock) { dialogs--; settlingSince = System.nanoTime(); lock.notifyAll() }
    }
  }

  /** The launcher's next command waits until [settled]: an action has run. */
  @JvmStatic
  fun settle() {
    synchronized(lock) { settlingSince = System.nanoTime() }
  }

  /** Hands [line] back, to be the next line asked for: a dialog closed by its own code while the user typed leaves it to the launcher. */
  @JvmStatic
  fun unread(line: String) {
    unread = line
  }
}
