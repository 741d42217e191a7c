/*
 * Orders pairs by their Path element using compareValues, and ignores the first element; both
 * pairs must be non-null, because !! throws on null.
 */
package com.jetbrains.rider.protocol

import java.nio.file.Path
import kotlin.Pair
import kotlin.comparisons.compareValues

class ReSharperProcessCompanionGetDotNetPluginsXmlDescriptorLambdaInlinedSortedByClosure0x0x2<T> : Comparator<Pair<T, Path>?> {
    override fun compare(a: Pair<T, Path>?, b: Pair<T, Path>?): Int {
        return compareValues(a!!.second, b!!.second)
    }
}
