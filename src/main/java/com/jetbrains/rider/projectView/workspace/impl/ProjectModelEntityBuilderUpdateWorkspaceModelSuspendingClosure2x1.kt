/*
 * Adapts a non-suspending storage block to the suspend (MutableEntityStorage) -> Unit type by
 * passing it to suspendConversion.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage

internal class ProjectModelEntityBuilderUpdateWorkspaceModelSuspendingClosure2x1(
    private val block: MutableEntityStorage.() -> Unit
) : suspend (MutableEntityStorage) -> Unit {
    override suspend fun invoke(storage: MutableEntityStorage) {
        suspendConversion(block, storage)
    }
}
