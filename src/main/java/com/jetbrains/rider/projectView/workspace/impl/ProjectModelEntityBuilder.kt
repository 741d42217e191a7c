package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage

/**
 * Runs a non-suspending storage update [block] where a suspending one is expected
 */
@Suppress("RedundantSuspendModifier")
internal suspend fun suspendConversion(block: MutableEntityStorage.() -> Unit, storage: MutableEntityStorage) {
    // No suspension happens here; the suspend modifier only lets the block be passed where a
    // suspending one is required.
    block(storage)
}
