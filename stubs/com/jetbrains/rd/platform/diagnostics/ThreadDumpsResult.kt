// Stand-in for the RPC platform layer's thread dumps of several processes: who collected them, and each pid's dump.
package com.jetbrains.rd.platform.diagnostics

class ThreadDumpsResult(val providerName: String?, val pidToDump: Map<Long, ThreadDumpResult?>)
