/*
 * Returns the protocol's ExternalServicesState extension and creates it through create on first
 * access.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.externalServicesState get() = getOrCreateExtension<ExternalServicesState>(ExternalServicesState::class) { @Suppress("DEPRECATION") ExternalServicesState.create(lifetime, this) }
