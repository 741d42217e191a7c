package com.jetbrains.rider.ea.authorization

import com.intellij.openapi.extensions.ExtensionPointName

/** A way to sign in for sending reports; the sign-in dialog offers each registered one. */
interface ICredentialsProvider<T> {
  /** Signs in; the credentials reports are sent with. */
  suspend fun requestCredentials(): CredentialsState

  companion object {
    val EP: ExtensionPointName<ICredentialsProvider<*>> = ExtensionPointName.create("com.intellij.rider.ea.credentialsProvider")
  }
}
