package com.jetbrains.rider.editors

import com.intellij.psi.PsiFile

/** A language the backend serves that is not known to the front end by itself (EP com.intellij.rider.editors.customBackendLanguageSupport). */
interface RiderCustomBackendLanguageSupport {
  fun isAvailable(file: PsiFile): Boolean
}
