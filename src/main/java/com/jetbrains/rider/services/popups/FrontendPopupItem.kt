package com.jetbrains.rider.services.popups

import com.jetbrains.ide.model.popups.RdPopupMenuModelItem

/** An item of a backend popup as the front-end list shows it: the item's model and the separator drawn above it, if any. */
data class FrontendPopupItem(val model: RdPopupMenuModelItem, val separator: RdPopupMenuModelItem?)
