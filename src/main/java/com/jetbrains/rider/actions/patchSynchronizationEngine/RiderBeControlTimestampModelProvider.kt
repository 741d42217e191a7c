/*
 * Builds a timestamp model from the UI control constant found in the data context, pairing the
 * enclosing control id with the control id.
 */
package com.jetbrains.rider.actions.patchSynchronizationEngine

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.ide.model.uiautomation.BeControlConstant
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.BeControlTimestampModel
import com.jetbrains.rd.ui.bindable.BeControlsConstantProvider
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class RiderBeControlTimestampModelProvider : ActionTimestampModelProvider {
    override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
        // `single()` throws if the value holds zero or several entries. A missing value gives
        // null, and so does an entry that is not a `BeControlConstant`.
        val beControlConstant =
            dataContext.getData(BeControlsConstantProvider.dataId)?.single() as? BeControlConstant ?: return null
        return BeControlTimestampModel(beControlConstant.enclosingControlId, beControlConstant.controlId)
    }
}
