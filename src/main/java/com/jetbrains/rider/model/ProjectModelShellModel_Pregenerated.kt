package com.jetbrains.rider.model

import com.jetbrains.rd.framework.IProtocol

/**
 * Gets the one model per protocol, creating and binding it on first access.
 */
@Suppress("DEPRECATION")
val IProtocol.projectModelShellModel: ProjectModelShellModel
    get() = getOrCreateExtension(ProjectModelShellModel::class) { ProjectModelShellModel.create(lifetime, this) }
