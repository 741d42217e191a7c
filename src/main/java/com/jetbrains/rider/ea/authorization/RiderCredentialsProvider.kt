package com.jetbrains.rider.ea.authorization

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.Component

/** The credentials error reports are sent with: kept in the password store once the user signs in. */
@Service
class RiderCredentialsProvider {
  private val attributes = CredentialAttributes("Rider Error Reporter")

  /** The stored credentials; null until the user has chosen how to send reports. */
  fun getSubmitCredentials(): CredentialsState? {
    val credentials = PasswordSafe.instance.get(attributes) ?: return null
    return CredentialsState(credentials.userName, credentials.password?.takeIf { it.isNotEmpty() })
  }

  fun getDefaultCredentials(): CredentialsState = CredentialsState.ANONYMOUS

  /** Asks how to send reports; the choice is stored and returned (null when the dialog is cancelled). */
  fun showAndGetCredentials(parent: Component, project: Project?): CredentialsState? {
    val dialog = CredentialsDialog(project, parent)
    if (!dialog.showAndGet()) return null
    val credentials = dialog.selectedItem()?.second ?: return null
    PasswordSafe.instance.set(attributes, Credentials(credentials.login, credentials.refreshToken ?: ""))
    return credentials
  }

  companion object {
    fun getInstance(): RiderCredentialsProvider = service()
  }
}
