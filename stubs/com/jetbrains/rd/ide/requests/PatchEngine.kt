// Stand-in for the RPC platform's patch engine: changes the front end makes are recorded in accumulating sessions
// (one nested in another, closed in reverse order) and built into patches for the backend.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

interface RdPatchEngine {
  /** Whether an accumulating session is open. */
  val hasActivePatch: Boolean

  /** Runs [action] in an accumulating session of its own; the patch of what it recorded. */
  fun recordChanges(description: String, action: () -> Unit): RdPatch

  /** Records the version [version] leaves its item at in the innermost open session; false when none is open (nothing records it). */
  fun recordVersion(version: RdPatchItemVersion): Boolean

  /** Records the version [version]'s item is at before the innermost open session changes it (the first one recorded counts); false when none is open. */
  fun recordExpectedVersion(version: RdPatchItemVersion): Boolean = false
}

/** The scope the recorded changes are made in. */
class ChangeScope internal constructor(private val session: AccumulatingSession) {
  /** Records [item] as a change of the session. */
  fun record(item: RdPatchItem) = session.add(item)
}

/** The changes recorded since the session opened. */
class AccumulatingSession internal constructor(val actionId: String, val isTransparent: Boolean) {
  private val items = mutableListOf<RdPatchItem>()
  private val versions = LinkedHashMap<Any, RdPatchItemVersion>()
  private val expected = LinkedHashMap<Any, RdPatchItemVersion>()

  val changeScope: ChangeScope = ChangeScope(this)

  internal fun add(item: RdPatchItem) {
    items.add(item)
  }

  /** An item's version after the session's changes: the last one recorded for it counts. */
  internal fun update(version: RdPatchItemVersion) {
    versions.remove(version.id)
    versions[version.id] = version
  }

  /** An item's version before the session's changes: the first one recorded for it counts. */
  internal fun expect(version: RdPatchItemVersion) {
    expected.putIfAbsent(version.id, version)
  }

  /** The patch of the recorded changes, the versions they found their items at and those they leave them at; the session is left empty. */
  fun buildPatchAndClear(): RdPatch {
    val patch = RdPatch(items.toList(), expectedItemVersions = expected.values.filter { it.id in versions }, updatedItemVersions = versions.values.toList())
    items.clear()
    versions.clear()
    expected.clear()
    return patch
  }
}

/** An open session; closing it ends the session. */
class AccumulatingSessionToken internal constructor(private val engine: PatchEngine, val session: AccumulatingSession) : AutoCloseable {
  override fun close() = engine.close(session)
}

open class PatchEngine : RdPatchEngine {
  private val sessions = ArrayDeque<AccumulatingSession>()

  override val hasActivePatch: Boolean get() = synchronized(sessions) { sessions.isNotEmpty() }

  fun openAccumulatingSession(isTransparent: Boolean, actionId: String): AccumulatingSessionToken {
    val session = AccumulatingSession(actionId, isTransparent)
    synchronized(sessions) { sessions.addLast(session) }
    return AccumulatingSessionToken(this, session)
  }

  internal fun close(session: AccumulatingSession) {
    synchronized(sessions) {
      if (sessions.lastOrNull() !== session) LOG.error("Accumulating session ${session.actionId} is closed out of order")
      sessions.remove(session)
    }
  }

  /** Closes the innermost open session. */
  fun closeCurrentSession(reason: String) {
    val session = synchronized(sessions) { sessions.removeLastOrNull() } ?: return
    LOG.info("Session ${session.actionId} closed: $reason")
  }

  /** Logs an error when a session is open. */
  fun softAssertThereIsNoActivePatch(message: String) {
    if (hasActivePatch) LOG.error(message)
  }

  override fun recordVersion(version: RdPatchItemVersion): Boolean =
    synchronized(sessions) { sessions.lastOrNull()?.update(version) != null }

  override fun recordExpectedVersion(version: RdPatchItemVersion): Boolean =
    synchronized(sessions) { sessions.lastOrNull()?.expect(version) != null }

  override fun recordChanges(description: String, action: () -> Unit): RdPatch =
    openAccumulatingSession(false, description).use { token ->
      action()
      token.session.buildPatchAndClear()
    }

  companion object {
    private val LOG = Logger.getInstance(PatchEngine::class.java)
  }
}
