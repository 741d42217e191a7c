package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

/**
 * A .NET process that can be profiled: a name to show the user and its process id.
 */
data class ProfiledProcessInfo(val name: String, val pid: Int) {
  override fun toString() = "$name ($pid)"
}
