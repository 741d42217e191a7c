package com.jetbrains.rider.actions.impl

import com.intellij.openapi.application.ApplicationNamesInfo
import com.jetbrains.rider.actions.base.RiderAnAction
import com.jetbrains.rider.settings.RdClientDotnetBundle

// The description is built on demand so that it contains the current product name.
class RiderTraceThisAction :  RiderAnAction("RiderLoggerTraceThis") {
    /**
     * A function is passed rather than a string, so the product name is read each time the
     * description is shown.
     */
    init {
        templatePresentation.setDescription(::buildDescription)
    }

    private fun buildDescription() = RdClientDotnetBundle.message(
        "action.RiderTraceThisAction.description.template",
        ApplicationNamesInfo.getInstance().productName
    )
}
