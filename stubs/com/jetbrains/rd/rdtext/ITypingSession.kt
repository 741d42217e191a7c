// Stand-in for the RPC framework's typing session: while open, changes from the other side are told to it instead of being applied.
package com.jetbrains.rd.rdtext

import com.jetbrains.rd.util.reactive.ISignal

interface ITypingSession<T> {
  /** Changes that came from the other side while the session was open; they are not applied by the owner. */
  val onRemoteChange: ISignal<T>
  /** Changes made on this side while the session was open. */
  val onLocalChange: ISignal<T>
  /** Starts taking the other side's version as the result; its changes are then applied by the caller. */
  fun startCommitRemoteVersion()
  /** Ends the commit: the owner is at the other side's last version. */
  fun finishCommitRemoteVersion()
  /** Keeps this side's state: the other side's changes of the session are dropped. */
  fun rollbackRemoteVersion()
}
