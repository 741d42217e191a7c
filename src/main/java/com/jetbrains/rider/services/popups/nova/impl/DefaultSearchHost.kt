package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.plusAssign
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.services.popups.nova.PopupItemAdorner
import com.jetbrains.rider.services.popups.nova.PopupItemsFilter
import com.jetbrains.rider.services.popups.nova.SearchByKind

class DefaultSearchHost(
        lifetime: Lifetime, searchBy: SearchByKind = SearchByKind.AllText
) : SearchHostMatcherBased {
    companion object {
        private val LOG = Logger.getInstance(DefaultSearchHost::class.java)
    }
    /**
     * Can be changed after construction; the constructor value is only the starting value.
     */
    override var searchBy: SearchByKind = searchBy

    /**
     * Only one filter may be live at a time; the flag is cleared when that filter's lifetime ends.
     */
    private var myIsFilterCreated = false

    // Fired to flush the pending input into the search string
    private val myFlushSignal = Signal.Void()

    private val mySearchString = Property("")
    private val myIsValid = OptProperty<Boolean>()
    private val myIsPending = OptProperty<Boolean>()

    override val searchHitAdorner: IProperty<PopupItemAdorner?> = Property<PopupItemAdorner?>(null)
    override val searchString = mySearchString
    override val isValid = myIsValid
    override val isPending = myIsPending
    override val inputString = Property("")
    override val isActive = Property(false)
    override val isAlwaysActive = Property(false)

    // constructor body ///////////////////////////////////////////////////////////////////////////////////////////////////////

    init {
        // Once isAlwaysActive is true, setting isActive to false is logged as an error and is not
        // undone.
        isAlwaysActive.whenTrue(lifetime) {
            // set and never reset
            isActive.value = true

            isActive.whenFalse(it) {
                LOG.error("SearchHost is into 'isAlwaysActive' mode, but somebody's modified 'isActive' property to false.")
            }
        }

        isActive.change.advise(lifetime) { isActive ->
            if (!isActive) {
                // reset input for convenience
                inputString.value = ""

                // Flushes the cleared input at once, so the search string empties without waiting
                // for the deferred flow.
                commitPendingChanges()
            }
        }

        // deferred flow of the input string into the search string
        @Suppress("LeakingThis")
        inputString.deferringFlowInto(
                lifetime,
                searchString,
                myIsPending,
                myFlushSignal,
                "DefaultSearchHost::IncrementalFilter"
        )
    }

    /**
     * Fires the flush signal, which pushes any pending input into searchString right away.
     */
    override fun commitPendingChanges() = myFlushSignal.fire()
    override fun createFilter(lifetime: Lifetime) : PopupItemsFilter {
        // A second call while the first filter's lifetime is still alive throws an
        // IllegalStateException.
        if (myIsFilterCreated) throw IllegalStateException("A filter has already been created by this host.")

        myIsFilterCreated = true
        lifetime += {
            myIsFilterCreated = false
        }
        return super.createFilter(lifetime)
    }
}
