package com.jetbrains.cidr.execution

import com.intellij.ui.mac.foundation.ID
import kotlinx.coroutines.CoroutineScope

/**
 * The body of [JBDeviceFramework.invokeBlocking]: calls the service and answers its reply (nil as
 * [ID.NIL]).
 */
class JBDeviceFrameworkCompanionInvokeBlockingClosure(
  private val selector: String,
  private val args: Array<out Any>,
) : suspend (CoroutineScope) -> ID {
  override suspend fun invoke(scope: CoroutineScope): ID = JBDeviceFramework.invoke(selector, arrayOf(*args)) ?: ID.NIL
}
