/*
 * Gives IProtocol a grazieSpellCheckerModel property that returns the extension already stored for
 * this model class, or builds one through create on first access using the protocol's own
 * lifetime.
 */
@file:Suppress("EXPERIMENTAL_API_USAGE","EXPERIMENTAL_UNSIGNED_LITERALS","PackageDirectoryMismatch","UnusedImport","unused","LocalVariableName","CanBeVal","PropertyName","EnumEntryName","ClassName","ObjectPropertyName","UnnecessaryVariable","SpellCheckingInspection","RedundantEmptyInitializerBlock","RedundantVisibilityModifier","RedundantSetter","FunctionName","JoinDeclarationAndAssignment")
package com.jetbrains.resharper.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.grazieSpellCheckerModel get() = getOrCreateExtension(GrazieSpellCheckerModel::class) { @Suppress("DEPRECATION") GrazieSpellCheckerModel.create(lifetime, this) }
