// Stand-in for the RPC platform's ProtocolLanguageManager: which front-end languages the backend's languages map to.
package com.jetbrains.rd.lang

import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class ProtocolLanguageManager {
  fun addAssociation(backendLanguageId: String, frontendLanguageId: String) {
    frontendByBackend[backendLanguageId] = frontendLanguageId
  }

  fun getFrontendLanguageId(backendLanguageId: String): String? = frontendByBackend[backendLanguageId]

  /** The backend language associated with the front-end language [frontendLanguageId], null when none is. */
  fun getBackendLanguageId(frontendLanguageId: String): String? = frontendByBackend.entries.firstOrNull { it.value == frontendLanguageId }?.key

  /** A language is spoken by the backend when it, or a language it is based on, has an association. */
  fun isProtocolLanguage(language: Language): Boolean {
    var current: Language? = language
    while (current != null) {
      if (frontendByBackend.containsValue(current.id)) return true
      current = current.baseLanguage
    }
    return false
  }

  companion object {
    // a language is made once a process and registers its association then, so the associations outlive an application of the process
    private val frontendByBackend = ConcurrentHashMap<String, String>()

    fun getInstance(): ProtocolLanguageManager? =
      ApplicationManager.getApplication()?.getService(ProtocolLanguageManager::class.java)
  }
}
