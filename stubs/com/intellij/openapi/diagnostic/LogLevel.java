// Stand-in for the host platform's LogLevel.
package com.intellij.openapi.diagnostic;

public enum LogLevel { OFF, ERROR, WARNING, INFO, DEBUG, TRACE, ALL }
