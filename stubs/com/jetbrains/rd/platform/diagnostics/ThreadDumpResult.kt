// Stand-in for the RPC platform layer's thread dump result: the file a dump was written to.
package com.jetbrains.rd.platform.diagnostics

import java.io.File

class ThreadDumpResult(val file: File) {
  val threadDumpName: String get() = file.name
  val threadDumpText: String get() = if (file.isFile) file.readText() else ""
}
