// Stand-in for the RPC platform layer's thread dump result: the file a dump was written to.
package com.jetbrains.rd.platform.diagnostics

import java.io.File

class ThreadDumpResult(val dumpFile: File) {
  val threadDumpName: String get() = dumpFile.name
  val threadDumpText: String get() = if (dumpFile.isFile) dumpFile.readText() else ""
}
