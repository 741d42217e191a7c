/*
 * Gives each protocol one shared ExternalServicesUtils, which create builds only on first access.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.externalServicesUtils: ExternalServicesUtils get()  = getOrCreateExtension(ExternalServicesUtils::class) { ExternalServicesUtils.create(lifetime, this) }
