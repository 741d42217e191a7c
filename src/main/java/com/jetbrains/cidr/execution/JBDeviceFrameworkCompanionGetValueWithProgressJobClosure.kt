/*
 * Wraps fetching a value as a suspend function object, so it can run as a coroutine job.
 */
package com.jetbrains.cidr.execution

import com.jetbrains.cidr.xcode.Mapper
import kotlinx.coroutines.CoroutineScope

/**
 * The background job of [JBDeviceFramework.getValueWithProgress]: fetches the value.
 */
class JBDeviceFrameworkCompanionGetValueWithProgressJobClosure<T>(
  private val mapper: Mapper<T>,
  private val selector: String,
  private val args: Array<out Any>,
) : suspend (CoroutineScope) -> T {
  /**
   * Ignores the scope and spreads args back into the vararg call of getValueWithProgressJob.
   */
  override suspend fun invoke(scope: CoroutineScope): T = getValueWithProgressJob(mapper, selector, *args)
}
