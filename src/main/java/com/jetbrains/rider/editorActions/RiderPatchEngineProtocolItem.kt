package com.jetbrains.rider.editorActions

import com.intellij.openapi.diagnostic.logger

/**
 * Logger for this file, categorized under RiderPatchEngineProtocolItem.
 */
private val logger = logger<RiderPatchEngineProtocolItem>()
