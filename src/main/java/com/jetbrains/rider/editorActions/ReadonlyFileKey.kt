package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.Key

/** Set on a file the writing access providers found read-only. */
val READONLY_FILE_KEY: Key<Boolean> = Key.create("rider.readonly.file")
