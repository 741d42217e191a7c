package com.jetbrains.rider.spellChecker.rename

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.rider.model.FixTypoWithRenameData

object RiderGrammarAndSpellingDataKeys {
  /** The typo in a declared name that a fix-typo action is to fix by renaming. */
  @JvmField
  val FIX_TYPO_WITH_RENAME_DATA: DataKey<FixTypoWithRenameData> = DataKey.create("FixTypoWithRenameData")
}
