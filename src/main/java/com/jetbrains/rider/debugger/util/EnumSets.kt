package com.jetbrains.rider.debugger.util

import java.util.EnumSet

/**
 * An enum set holding [values]; empty when they are.
 */
inline fun <reified T : Enum<T>> enumSetOf(values: Set<T>): EnumSet<T> = EnumSet.noneOf(T::class.java).apply { addAll(values) }
