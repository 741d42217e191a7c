/*
 * Adds an extra hold to frontend markup suppression. The base suppression always runs first. For
 * deletion and full kinds only, a RdClientZombieReapingSuppressor is also suppressed while lf
 * lives.
 */
package com.jetbrains.rider.daemon

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupSuppressor
import com.jetbrains.rdclient.daemon.MarkupSuppressionKind

private val LOG = Logger.getInstance(RdClientMarkupSuppressor::class.java)

class RdClientMarkupSuppressor(lifetime: Lifetime) : FrontendMarkupSuppressor(lifetime) {
    override fun suppress(lf: Lifetime, kind: MarkupSuppressionKind) {
        super.suppress(lf, kind)
        if (kind != MarkupSuppressionKind.DELETION && kind != MarkupSuppressionKind.FULL) return
        // Zombie reaping is held back only for deletion and full suppression, for as long as lf lives
        val suppressor = RdClientZombieReapingSuppressor(kind)
        // The opening action runs only if lf is still alive, and the closing one runs when lf
        // ends, so every suppress is paired with an unsuppress. A fresh suppressor per call keeps
        // overlapping suppressions apart.
        lf.bracketIfAlive({ suppressIfAlive(suppressor) }, { unsuppressOnEnd(suppressor) })
    }

    private fun suppressIfAlive(suppressor: RdClientZombieReapingSuppressor) {
        suppressor.suppress()
    }

    private fun unsuppressOnEnd(suppressor: RdClientZombieReapingSuppressor) {
        suppressor.unsuppress()
    }
}
