package com.jetbrains.rider.internal

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationNamesInfo
import com.jetbrains.rider.settings.RdClientDotnetBundle

/**
 * Group of internal actions whose title includes the running product name.
 */
class RiderInternalActionGroup : DefaultActionGroup() {
  init {
    // title is resolved lazily each time the presentation text is requested
    templatePresentation.setText {
      // The product name is read on each request rather than fixed when the group is constructed.
      RdClientDotnetBundle.getMessage("group.InternalActions.text.template", ApplicationNamesInfo.getInstance().productName)
    }
  }
}
