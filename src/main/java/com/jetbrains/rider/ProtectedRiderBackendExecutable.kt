package com.jetbrains.rider

import java.io.File

/**
 * The backend executable copied to a protected folder; [crossgen] tells whether [file] is its
 * native (ready-to-run) image.
 */
data class ProtectedRiderBackendExecutable(val crossgen: Boolean, val file: File)
