/*
 * Lets any IProtocol fetch its proxySettingsModel extension, creating it through create on first
 * access.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

@Suppress("DEPRECATION")
val IProtocol.proxySettingsModel: ProxySettingsModel
    get() = getOrCreateExtension(ProxySettingsModel::class) { ProxySettingsModel.create(lifetime, this) }
