package com.jetbrains.rider.util

/** The operating system family of a machine the IDE works with. */
enum class OSKind { Windows, MacOS, Linux, Unknown }
