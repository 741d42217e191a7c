/*
 * Builds a FixTypoWithRenameTimestampModel from the fix-typo-with-rename data in the action's data
 * context, and returns null when the context carries no such data, so no timestamp model is made
 * for that action.
 */
package com.jetbrains.rider.spellChecker.rename

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rider.model.FixTypoWithRenameTimestampModel

internal class FixTypoWithRenameTimestampModelProvider: ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {

    val data = dataContext.getData(RiderGrammarAndSpellingDataKeys.FIX_TYPO_WITH_RENAME_DATA) ?: return null

    return FixTypoWithRenameTimestampModel(data)
  }
}
