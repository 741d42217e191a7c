package com.jetbrains.rider.ea

import com.intellij.openapi.diagnostic.Logger

/** The error reporter's log. */
internal val logger: Logger = Logger.getInstance("#com.jetbrains.rider.ea")
