/*
 * Returns the protocol's ExternalServicesInfo extension and creates it through create on first
 * access.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.externalServicesInfo get() = getOrCreateExtension<ExternalServicesInfo>(ExternalServicesInfo::class) { @Suppress("DEPRECATION") ExternalServicesInfo.create(lifetime, this) }
