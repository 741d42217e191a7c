package com.jetbrains.rider.actions

import com.intellij.psi.PsiElement

/**
 * A language's say on where its actions run; registered per language under [RiderActionsSupport.EP_NAME].
 */
interface RiderActionSupportPolicy {
  fun isAvailable(element: PsiElement, backendActionId: String): Boolean

  fun getCallStrategy(element: PsiElement, backendActionId: String): RiderActionCallStrategy
}
