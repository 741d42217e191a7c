// Stand-in for the host platform's ControlFlowException: an exception that steers control flow and is never logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
