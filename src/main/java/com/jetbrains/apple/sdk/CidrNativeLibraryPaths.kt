/*
 * Keeps write-once string path slots, each a PathHolder exposed to Java as a static field; reading
 * a slot before any assignment throws.
 */
package com.jetbrains.apple.sdk

import java.util.concurrent.atomic.AtomicReference

object CidrNativeLibraryPaths {
    @JvmField
    val libSKWrapper = PathHolder()
    @JvmField
    val libIndexStoreDB = PathHolder()
    @JvmField
    val libSKClient = PathHolder()
    @JvmField
    val SKServer = PathHolder()
    @JvmField
    val SKTerminationHandler = PathHolder()
    @JvmField
    val libObjCHelper = PathHolder()
    @JvmField
    val libSwiftFormatWrapper = PathHolder()

    class PathHolder
    {
        private val pathReference = AtomicReference<String>()

        // the path can only be set once; later assignments are ignored
        var path : String
            get() = pathReference.get() ?: throw Exception("Path must be initialized before using ObjCHelper")
            set(value) {
                // compareAndSet succeeds only while the reference is still null, so the first
                // setter wins even under concurrent calls.
                pathReference.compareAndSet(null, value)
            }
    }
}
