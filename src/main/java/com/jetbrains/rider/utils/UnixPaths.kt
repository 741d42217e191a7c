package com.jetbrains.rider.utils

/**
 * The path with forward slashes, as the Mac side and the tools there take it (C:\a\b becomes C:/a/b).
 */
fun String.toUnixPath(): String = replace('\\', '/')
