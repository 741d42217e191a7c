// Stand-in for the host platform's Path helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

fun Path.createDirectories(): Path = Files.createDirectories(this)

fun Path.createParentDirectories(): Path = also { parent?.let { Files.createDirectories(it) } }

/** A stream writing the file anew, its folders made first. */
fun Path.outputStream(): java.io.OutputStream {
  parent?.let { Files.createDirectories(it) }
  return Files.newOutputStream(this)
}
