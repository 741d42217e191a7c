/*
 * Holds the message bundle base name as a private file-level constant.
 */
package com.intellij.rider.lightweightBackend

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.RiderLightweightBackendBundle"
