/*
 * Exposes the protocol's DataGripSqlModel extension, creating it with the protocol's lifetime when
 * absent.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.dataGripSqlModel get() = getOrCreateExtension(DataGripSqlModel::class) { @Suppress("DEPRECATION") DataGripSqlModel.create(lifetime, this) }
