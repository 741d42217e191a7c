package com.jetbrains.rider.settings

import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile
import com.jetbrains.rd.lang.ProtocolLanguageManager

/** Whether a file's smart tabs follow the backend's settings: for files of languages the backend knows, unless turned off. */
object RiderSmartTabsBackendSynchronizer {
  fun shouldSynchronize(file: PsiFile): Boolean =
    Registry.`is`("rider.smart.tabs.backend.sync", true) && ProtocolLanguageManager.getInstance()?.isProtocolLanguage(file.language) == true
}
