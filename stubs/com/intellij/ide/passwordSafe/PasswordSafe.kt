// Stand-in for the host platform's password store: credentials kept in a properties file in the config
// folder (this host has no keychain to hand them to).
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PasswordSafe private constructor() {
  /** A lookup that has already been answered. */
  class Answer(private val credentials: Credentials?) {
    fun unwrap(): Credentials? = credentials
  }

  private val file: Path get() = Path.of(PathManager.getConfigPath(), "credentials.properties")

  @Synchronized
  private fun load(): Properties = Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }

  @Synchronized
  fun get(attributes: CredentialAttributes): Credentials? {
    val properties = load()
    val password = properties.getProperty("${attributes.serviceName}.password") ?: return null
    return Credentials(properties.getProperty("${attributes.serviceName}.user"), password)
  }

  fun getAsync(attributes: CredentialAttributes): Answer = Answer(get(attributes))

  /** Stores [credentials] under the attributes' service name; null removes them. */
  @Synchronized
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    val properties = load()
    properties.remove("${attributes.serviceName}.user")
    properties.remove("${attributes.serviceName}.password")
    if (credentials != null) {
      credentials.userName?.let { properties["${attributes.serviceName}.user"] = it }
      properties["${attributes.serviceName}.password"] = credentials.password ?: ""
    }
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { properties.store(it, null) }
  }

  companion object {
    @JvmStatic
    val instance: PasswordSafe = PasswordSafe()
  }
}
