/*
 * Flags a block as forced-delegated: using publishes a new cookie in a static field while the
 * block runs, and disposal clears the field even if the block throws.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

class DelegatingActionCookie private constructor() : Disposable {

    companion object {
        private var currentCookie: DelegatingActionCookie? = null

        val isForcedDelegated: Boolean get() = currentCookie != null

        fun <T> using(block: () -> T): T {
            val cookie = DelegatingActionCookie()
            try {
                return block()
            } finally {
                Disposer.dispose(cookie)
            }
        }
    }

    init {
        currentCookie = this
    }

    override fun dispose() {
        currentCookie = null
    }
}
