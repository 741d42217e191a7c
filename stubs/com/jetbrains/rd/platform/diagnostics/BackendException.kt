// Stand-in for the RPC platform layer's BackendException: an error the backend reported, with its .NET exception text.
package com.jetbrains.rd.platform.diagnostics

class BackendException(val exceptionText: String) : RuntimeException(exceptionText.lineSequence().firstOrNull() ?: "")
