// Stand-in for the RPC platform's CompositeActionId: several backend action ids sent as one action id.
package com.jetbrains.rd.actions

data class CompositeActionId(val actionIds: List<String>) {
  fun toStringActionId(): String = PREFIX + actionIds.joinToString(SEPARATOR)

  companion object {
    private const val PREFIX = "Composite:"
    private const val SEPARATOR = "|"

    /** The ids of a composite id, or null when [actionId] is no composite. */
    fun parse(actionId: String): CompositeActionId? =
      if (actionId.startsWith(PREFIX)) CompositeActionId(actionId.removePrefix(PREFIX).split(SEPARATOR)) else null
  }
}
