// Stand-in for the RPC framework's text buffer: a text kept equal on both sides by sending versioned changes.
package com.jetbrains.rd.rdtext.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.rdtext.ITypingSession
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rd.rdtext.intrinsics.TextBufferVersion
import com.jetbrains.rd.rdtext.intrinsics.applyTo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal

/**
 * The side that made the buffer is its master. A change made on one side ([fire]) is applied to the text
 * kept here, counted in [bufferVersion] and sent; a change from the other side is applied here and told to
 * the advisers, unless a typing session is open: then it goes to the session instead, and this side's changes are
 * kept unsent (the session's result, or on a rollback this side's whole text, goes to the other side).
 */
open class RdTextBuffer(initialText: String = "", val isMaster: Boolean = true) : RdReactiveBase(), ISource<RdTextChange> {
  private val text = StringBuilder(initialText)
  private val received = Signal<RdTextChange>()
  private val unsent = ArrayList<Pair<TextBufferVersion, RdTextChange>>()
  private var typingSession: TextBufferTypingSession? = null

  @Volatile var bufferVersion: TextBufferVersion = TextBufferVersion.INIT_VERSION
    private set

  /** Every change the text went through, from either side, after the version moved. */
  val historyChanged = Signal<RdTextChange>()
  /** Versions of changes of this side the other side's text no longer has. */
  val discardedBufferVersion = Signal<TextBufferVersion>()

  /** The text as this side knows it. */
  val currentText: String get() = synchronized(text) { text.toString() }

  override fun advise(lifetime: Lifetime, handler: (RdTextChange) -> Unit) = received.advise(lifetime, handler)

  open fun fire(change: RdTextChange) {
    val session = typingSession
    synchronized(text) {
      change.applyTo(text)
      bufferVersion = if (isMaster) bufferVersion.incrementMaster() else bufferVersion.incrementSlave()
    }
    historyChanged.fire(change)
    session?.localVersions?.add(bufferVersion)
    if (session != null && session.committing) return
    session?.onLocalChange?.fire(change)
    // a change of this side in a typing session stays here: the other side makes the session's changes itself
    if (session == null) send(bufferVersion, change)
  }

  /** Replaces the whole text on both sides. */
  fun reset(text: String) = fire(RdTextChange(RdTextChangeKind.Reset, 0, "", text, text.length))

  fun assertState(allText: String) {
    val mine = currentText
    check(mine == allText) { "Text buffer state differs from the document: '$mine' vs '$allText'" }
  }

  fun startTypingSession(): ITypingSession<RdTextChange> {
    check(typingSession == null) { "A typing session is already open" }
    return TextBufferTypingSession(currentText).also { typingSession = it }
  }

  fun finishTypingSession() {
    typingSession = null
  }

  private fun send(version: TextBufferVersion, change: RdTextChange) {
    if (!isBound) {
      synchronized(unsent) { unsent.add(version to change) }
      return
    }
    sendToWire {
      TextBufferVersion.write(it, version)
      RdTextChange.write(it, change)
    }
  }

  override fun init(lifetime: Lifetime) {
    super.init(lifetime)
    val toSend = synchronized(unsent) { unsent.toList().also { unsent.clear() } }
    for ((v, c) in toSend) send(v, c)
  }

  override fun onWireReceived(buffer: AbstractBuffer) {
    val version = TextBufferVersion.read(buffer)
    val change = RdTextChange.read(buffer)
    val session = typingSession
    if (session != null && !session.committing) {
      session.remoteVersion = version
      session.remoteChanges.add(version to change)
      change.applyTo(session.remoteText)
      session.onRemoteChange.fire(change)
      return
    }
    // a master's change made before it saw this slave's latest one (a typing session's result) is not applied here; a reset (the whole text) is
    if (!isMaster && change.kind != RdTextChangeKind.Reset && version.slave < bufferVersion.slave) return discardedBufferVersion.fire(version)
    synchronized(text) {
      change.applyTo(text)
      bufferVersion = TextBufferVersion(maxOf(bufferVersion.master, version.master), maxOf(bufferVersion.slave, version.slave))
    }
    historyChanged.fire(change)
    received.fire(change)
  }

  override fun deepClone(): RdTextBuffer = RdTextBuffer(currentText, isMaster)

  private inner class TextBufferTypingSession(startText: String) : ITypingSession<RdTextChange> {
    val remoteText = StringBuilder(startText)
    var remoteVersion: TextBufferVersion? = null
    val remoteChanges = ArrayList<Pair<TextBufferVersion, RdTextChange>>()
    var committing = false
    val localVersions = ArrayList<TextBufferVersion>()

    override val onRemoteChange: ISignal<RdTextChange> = Signal()
    override val onLocalChange: ISignal<RdTextChange> = Signal()

    override fun startCommitRemoteVersion() {
      check(!committing) { "The session is already committing" }
      committing = true
    }

    override fun finishCommitRemoteVersion() {
      // with no change from the other side, this side's changes of the session stand
      if (remoteVersion != null) synchronized(text) {
        text.setLength(0)
        text.append(remoteText)
      }
      typingSession = null
      // the other side's text replaced this side's changes of the session: they are gone from the history, which goes on with the other side's changes at their versions
      if (remoteVersion != null) {
        localVersions.forEach(discardedBufferVersion::fire)
        for ((version, change) in remoteChanges) {
          bufferVersion = version
          historyChanged.fire(change)
        }
      }
      // this side's changes of the session stand: the other side gets them now
      else if (localVersions.isNotEmpty()) reset(currentText)
    }

    override fun rollbackRemoteVersion() {
      typingSession = null
      if (remoteVersion != null || localVersions.isNotEmpty()) reset(currentText)
    }
  }
}

/** A text buffer whose changes can be held back ([queue]) and sent later ([flush]). */
open class RdDeferrableTextBuffer(initialText: String = "", isMaster: Boolean = true) : RdTextBuffer(initialText, isMaster) {
  private val queued = ArrayList<RdTextChange>()

  val isQueueEmpty: Boolean get() = synchronized(queued) { queued.isEmpty() }

  fun queue(change: RdTextChange) {
    synchronized(queued) { queued.add(change) }
  }

  fun flush() {
    val toFire = synchronized(queued) { queued.toList().also { queued.clear() } }
    for (change in toFire) super.fire(change)
  }

  override fun fire(change: RdTextChange) {
    check(isQueueEmpty) { "Queued changes must be flushed before a change is fired" }
    super.fire(change)
  }

  override fun deepClone(): RdDeferrableTextBuffer = RdDeferrableTextBuffer(currentText, isMaster)
}
