/*
 * Gives each protocol one shared GrazieSettingsModel, which create builds only on first access.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.grazieSettingsModel: GrazieSettingsModel get()  = getOrCreateExtension(GrazieSettingsModel::class) { GrazieSettingsModel.create(lifetime, this) }
