// Stand-in for the host platform's map helpers of its container utilities.
@file:JvmName("MapsKt")
package com.intellij.util.containers

/** The map from each value to its key; where several keys share a value, the last of them wins. */
fun <K, V> Map<K, V>.reverse(): Map<V, K> = entries.associate { (k, v) -> v to k }
