/*
 * Runs strategy.performUpdate as a suspend block of CoroutineScope, the block type that
 * withContext takes.
 */
package com.jetbrains.rider.projectView.workspace.impl

import kotlinx.coroutines.CoroutineScope

internal class LiveUpdateStrategyClosure1x1x2x1(private val strategy: LiveUpdateStrategy) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        strategy.performUpdate()
    }
}
