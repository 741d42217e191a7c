/*
 * Pairs a range marker with injection data from the backend, delegating every RangeMarker call to
 * the wrapped marker.
 */
package com.jetbrains.rider.daemon.highlighters.injections

import com.intellij.lang.Language
import com.intellij.openapi.editor.RangeMarker

data class BackendInjectionInfo(
    private val marker: RangeMarker,
    val language: Language?,
    val prefix: String?,
    val suffix: String?,
    val isInjected: Boolean
) : RangeMarker by marker
