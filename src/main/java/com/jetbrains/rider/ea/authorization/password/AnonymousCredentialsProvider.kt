/*
 * Signing in without an account: requesting credentials returns the shared anonymous state at
 * once, with no dialog.
 */
package com.jetbrains.rider.ea.authorization.password

import com.jetbrains.rider.ea.authorization.CredentialsState
import com.jetbrains.rider.ea.authorization.ICredentialsProvider

/** Reports sent without signing in. */
class AnonymousCredentialsProvider : ICredentialsProvider<Unit> {
  override suspend fun requestCredentials(): CredentialsState = CredentialsState.ANONYMOUS
}
