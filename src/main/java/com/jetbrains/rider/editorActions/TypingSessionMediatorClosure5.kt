package com.jetbrains.rider.editorActions

// Hands the backend's acknowledgement of an operation (its timestamp) to the mediator.
internal class TypingSessionMediatorClosure5(private val mediator: TypingSessionMediator) : (Int) -> Unit {
  override fun invoke(remoteTimestamp: Int) = mediator.receiveOperationAck(remoteTimestamp)
}
