package com.jetbrains.rider.services.popups

import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdPopupMenuModelBase
import com.jetbrains.rd.util.reactive.IProperty

/** Where the front end puts the request for a submenu of this menu; the backend answers in the request's submenu. */
fun RdPopupMenuModelBase.expandSubmenu(): IProperty<RdExpandSubmenuRequest?> = submenuRequest
