/*
 * Pairs a thread dump's name with its text in one value object.
 */
package com.jetbrains.rider.diagnostics

data class ThreadDumpData(val threadDumpName: String, val threadDumpText: String)
