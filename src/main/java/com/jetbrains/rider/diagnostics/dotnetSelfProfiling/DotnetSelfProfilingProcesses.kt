/*
 * Keeps a thread-safe registry of processes to profile, each entry present only while the lifetime
 * given to add is alive; readers get a sorted copy.
 */
package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

object DotnetSelfProfilingProcesses {
  private val set = ConcurrentHashMap.newKeySet<ProfiledProcessInfo>()

  val processes: Collection<ProfiledProcessInfo>
    get() = set.sortedWith(DotnetSelfProfilingProcessesSpecialInlinedSortedByClosure()).toList()

  fun add(lifetime: Lifetime, userFriendlyName: String, pid: Int) {
    val info = ProfiledProcessInfo(userFriendlyName, pid)
    // Adds now and removes when the lifetime ends; throws instead if the lifetime is already
    // terminated.
    lifetime.bracketOrThrow({ addProcessInfo(info) },
                            { removeProcessInfo(info) })
  }

  private fun addProcessInfo(info: ProfiledProcessInfo): Boolean = set.add(info)

  private fun removeProcessInfo(info: ProfiledProcessInfo) {
    set.remove(info)
  }
}
