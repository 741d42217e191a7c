package com.jetbrains.cidr.xcode

import com.intellij.ui.mac.foundation.ID
import kotlin.time.Duration.Companion.seconds

/**
 * Upper bound on waiting for the service connection to be established.
 */
internal val ESTABLISH_CONNECTION_TIMEOUT = 10.seconds

/**
 * Wraps a lambda in an ObjMapper1 implementation. The handler is crossinline because it is called
 * from inside the object.
 */
inline fun <T> ObjMapper1(crossinline handler: (ID) -> T) = object : ObjMapper1<T> { override fun map(data: ID) = handler(data) }

inline fun <T> ObjMapper2(crossinline handler: (ID, ID) -> T) = object : ObjMapper2<T> { override fun map(data: ID, p2: ID) = handler(data, p2) }

inline fun <T> ObjMapper3(crossinline handler: (ID, ID, ID) -> T) = object : ObjMapper3<T> { override fun map(data: ID, p2: ID, p3: ID) = handler(data, p2, p3) }
