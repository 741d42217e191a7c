package com.jetbrains.cidr

import com.intellij.execution.ExecutionException
import com.intellij.ui.mac.foundation.ID

/**
 * Subclass of [ExecutionException] with a message obtained
 * by invoking [NSError localizedDescription] for the given [nsError]
 */
class NSErrorException(nsError: ID) :
    ExecutionException(localizedDescriptionOf(nsError))
