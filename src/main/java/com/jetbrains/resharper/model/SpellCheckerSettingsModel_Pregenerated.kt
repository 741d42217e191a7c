/*
 * Gives each protocol one spell-checker settings extension, built through create on first access
 * and reused afterwards.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.spellCheckerSettingsModel get() = getOrCreateExtension(SpellCheckerSettingsModel::class) { createModel(this) }

private fun createModel(protocol: IProtocol) = SpellCheckerSettingsModel.create(protocol.lifetime, protocol)
