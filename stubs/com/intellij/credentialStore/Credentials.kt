// Stand-in for the host platform's credential types.
package com.intellij.credentialStore

/**
 * The password here is a plain String, where the platform keeps a OneTimeString.
 */
class Credentials(val userName: String?, val password: String?) {
  val passwordAsString: String? get() = password
}

class CredentialAttributes(val serviceName: String, val userName: String? = null)

fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
