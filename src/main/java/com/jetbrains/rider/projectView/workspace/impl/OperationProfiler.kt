/*
 * Keeps per-Operation counts and times in an array indexed by ordinal, as lifetime totals and as
 * batch totals since the last resetBatchStats. report adds to both pairs, resetBatchStats zeroes
 * only the batch pair, and dumpStats writes one line per operation. Atomic fields let reports and
 * dumps run without a lock.
 */
package com.jetbrains.rider.projectView.workspace.impl

import java.util.concurrent.atomic.AtomicLong

internal class OperationProfiler {
    private class Stat {
        val ns = AtomicLong()
        val count = AtomicLong()
        val lastBatchNs = AtomicLong()
        val lastBatchCount = AtomicLong()
    }

    /**
     * One slot per Operation entry, so report can index by op.ordinal.
     */
    private val stats = Array(Operation.entries.size) { Stat() }

    /**
     * Lifetime totals are left untouched.
     */
    fun resetBatchStats() {
        for (stat in stats) {
            stat.lastBatchNs.set(0)
            stat.lastBatchCount.set(0)
        }
    }

    fun report(op: Operation, duration: Long) {
        stats[op.ordinal].let { stat ->
            stat.ns.addAndGet(duration)
            stat.count.incrementAndGet()
            stat.lastBatchNs.addAndGet(duration)
            stat.lastBatchCount.incrementAndGet()
        }
    }

    fun dumpStats(): String =
        buildString {
            stats.forEachIndexed { i, stat ->
                appendLine("${Operation.entries[i]}, last batch time: ${stat.lastBatchNs.get().toMillis()}ms (count: ${stat.lastBatchCount.get()}), total time: ${stat.ns.get().toMillis()}ms (count: ${stat.count.get()})")
            }
        }
}
