package com.jetbrains.rider.model

import com.jetbrains.rd.framework.IProtocol

/**
 * Gets the one model per protocol, creating and binding it on first access.
 */
@Suppress("DEPRECATION")
val IProtocol.riderTestModel: RiderTestModel
    get() = getOrCreateExtension(RiderTestModel::class) { RiderTestModel.create(lifetime, this) }
