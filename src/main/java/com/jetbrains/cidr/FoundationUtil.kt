/*
 * Helpers for working with Objective-C Foundation objects through the platform Foundation bridge.
 * They run work inside an autorelease pool, convert IDs to strings or run code while logging any
 * Throwable as a warning and returning null, and copy NSArray and NSDictionary contents into
 * Kotlin collections. The collection helpers drop each element, key or value whose transform
 * returns null.
 */
package com.jetbrains.cidr

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog

object FoundationUtil {

    // runs the function inside an autorelease pool that is drained afterwards
    @JvmStatic
    fun <R> withNSAutoreleasePool(function: () -> R): R {
        val pool = Foundation.NSAutoreleasePool()
        return try {
            function()
        } finally {
            // The pool is drained in finally, so it is released even when the function throws.
            pool.drain()
        }
    }

    @JvmStatic
    fun ID.toStringViaUTF8Safe(): String? {
        return try {
            Foundation.toStringViaUTF8(this)
        } catch (e: Throwable) {
            OCDeviceLog.LOG.warn(e)
            null
        }
    }

    @JvmStatic
    fun <R : Any?> runSafely(runnable: () -> R): R? {
        return try {
            runnable()
        } catch (e: Throwable) {
            OCDeviceLog.LOG.warn(e)
            null
        }
    }

    @JvmStatic
    fun <R : Any> mapNotNullNSArray(id: ID, transform: (ID) -> R?): List<R> {
        return buildList {
            val array = Foundation.NSArray(id)
            for (i in 0 until array.count()) {
                // Elements whose transform yields null are skipped, so the result can be shorter
                // than the array count.
                val element = transform(array.at(i)) ?: continue
                add(element)
            }
        }
    }

    @JvmStatic
    fun <K : Any, V : Any> mapNotNullNSDictionary(
        id: ID,
        transformKey: (ID) -> K?,
        transformValue: (ID) -> V?
    ): Map<K, V> {
        return buildMap {
            val dictionary = Foundation.NSDictionary(id)
            val keys = dictionary.keys()
            for (i in 0 until keys.count()) {
                val keyId = keys.at(i)!!
                val key = transformKey(keyId) ?: continue
                // An entry is dropped if either transform returns null; if two keys transform to
                // the same value, the later put overwrites the earlier one.
                val value = transformValue(dictionary.get(keyId)!!) ?: continue
                put(key, value)
            }
        }
    }

}
