/*
 * Looks up the search popup for a key in the solution's goto model map and, only when none exists,
 * adds a new one whose removal from the map is tied to the given disposable.
 */
package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.gotoModel
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rider.projectView.solution

internal fun getOrCreateSearchPopup(project: Project, disposable: Disposable, key: GotoKey): SearchPopup {
  val searchPopups = project.solution.gotoModel.searchPopups

  val existingPopup = searchPopups[key]
  // An existing popup is returned without registering another removal, so its cleanup stays with
  // the disposable that created it.
  if (existingPopup != null) return existingPopup
  // The lifetime ends when this block returns, so the background-thread allowance covers only the
  // insertion below.
  return Lifetime.using { lifetime ->
    // Allow the protocol to be used from this thread while the popup is being added
    (searchPopups as? RdMap<*, *>)?.protocol?.scheduler?.asRdDispatcher?.allowBackgroundThreadAndSuppressPumping(lifetime)

    // Disposing the disposable removes whatever entry then sits under this key.
    Disposer.register(disposable) {
      removeSearchPopup(searchPopups, key)
    }

    // If another caller added the key since the lookup above, its popup is returned instead of a
    // new one.
    searchPopups.getOrPut(key) { SearchPopup(key) }
  }
}

private fun removeSearchPopup(map: IMutableViewableMap<GotoKey, SearchPopup>, popupId: GotoKey) {
  map.remove(popupId)
}
