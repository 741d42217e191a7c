// Stand-in for the host platform's Kotlin helpers of java.io files.
package com.intellij.openapi.util.io

import java.io.File

/** The path with '/' separators on every system. */
val File.systemIndependentPath: String get() = FileUtil.toSystemIndependentName(path)
