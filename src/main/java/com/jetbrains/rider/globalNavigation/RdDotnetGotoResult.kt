/*
 * Bundles a backend search item with its popup model and its goto session.
 */
package com.jetbrains.rider.globalNavigation

import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup

data class RdDotnetGotoResult(val searchItemData: SearchItemData, val modelPopup: SearchPopup, val rdDotnetGotoSession: RdDotnetGotoSession)
