/*
 * Turns `RiderAsyncActionData` stored in the data context under `KEY` into a composite timestamp
 * model, using the delegating actions and enabled flag it holds.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.ActionCompositeTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class RiderAsyncActionTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        // If nothing was stored under `KEY`, no model is produced.
        val timestampModel = DataManager.getInstance().loadFromDataContext(dataContext, KEY) ?: return null
        return ActionCompositeTimestampModel(timestampModel.delegatingActions, timestampModel.isEnabled)
    }

    companion object {
        /**
         * The data context is searched under this key, so code that stores the data must use this
         * same key.
         */
        val KEY: Key<RiderAsyncActionData> = Key.create("RiderAsyncActionConstantProvider")
    }
}
