/*
 * Reads an NSError's localizedDescription and returns it as a Kotlin string.
 */
@file:JvmName("FoundationUtilKt")

package com.jetbrains.cidr

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID

internal fun localizedDescriptionOf(nsError: ID): String? =
    Foundation.toStringViaUTF8(Foundation.invoke(nsError, "localizedDescription"))
