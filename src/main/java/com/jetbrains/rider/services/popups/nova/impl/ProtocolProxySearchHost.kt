/*
 * Acts as a search host whose matching happens across the protocol: the search string is sent to
 * the remote filter model, and validity comes back from it. Typed input feeds the search string,
 * deactivation clears the input, and always-active mode keeps the host active. The filters it
 * creates pass items through unchanged.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.popups.RdFilterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.services.popups.nova.PopupItemAdorner
import com.jetbrains.rider.services.popups.nova.PopupItemsFilter
import com.jetbrains.rider.services.popups.nova.SearchByKind
import com.jetbrains.rider.services.popups.nova.SearchHost

class ProtocolProxySearchHost(lifetime: Lifetime, private val filterModel: RdFilterModel): SearchHost {
  companion object {
    private val LOG: Logger = Logger.getInstance(ProtocolProxySearchHost::class.java)
  }

  override val searchHitAdorner: IProperty<PopupItemAdorner?> = Property<PopupItemAdorner?>(null)

  private val mySearchString = Property("")
  override val searchString = mySearchString

  private val myIsValid = OptProperty(true)
  override val isValid: OptProperty<Boolean> = myIsValid

  private val myIsPending: OptProperty<Boolean> = OptProperty(false)
  override val isPending: OptProperty<Boolean> = myIsPending

  /**
   * Each call adds bindings that last only for the given lifetime; the model does the matching, so
   * the returned filter leaves items untouched.
   */
  override fun createFilter(lifetime: Lifetime): PopupItemsFilter {
    searchString.flowInto(lifetime, filterModel.searchString)
    filterModel.isValid.flowInto(lifetime, myIsValid)

    return IdentityPopupItemsFilter(lifetime)
  }

  override val inputString: Property<String> = Property("")

  override fun commitPendingChanges() {
    // Intentionally empty.
  }

  override val isActive: Property<Boolean> = Property(false)

  /**
   * Reading throws, and values written are ignored.
   */
  override var searchBy: SearchByKind
    get() = throw UnsupportedOperationException()
    set(_) {

    }

  override val isAlwaysActive: Property<Boolean> = Property(false)

  init {
    inputString.flowInto(lifetime, searchString)

    // whenTrue gives a lifetime that ends when isAlwaysActive turns false, so the error check
    // applies only while always-active mode is on.
    isAlwaysActive.whenTrue(lifetime) {
      isActive.value = true

      /** Setting 'isAlways' to true makes no sense if a user wants to set 'isActive' to
       * false themselves. If they do, that likely hints at some inconsistency */
      isActive.whenFalse(it) { LOG.error("SearchHost is into 'isAlwaysActive' mode, but somebody's modified 'isActive' property to false.") }
    }

    // Clearing inputString also empties searchString through the flow set up above.
    isActive.change.advise(lifetime) {
      if (!it) inputString.value = ""
    }
  }

  /**
   * It never reports busy, so it cannot hold a cascade in the busy state.
   */
  private class IdentityPopupItemsFilter(lifetime: Lifetime): PopupItemsFilterBase() {
    init {
      myInputItems.flowInto(lifetime, myOutputItems)
      myIsBusy.set(false)
    }
  }
}
