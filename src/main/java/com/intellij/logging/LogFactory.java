package com.intellij.logging;

/**
 * A factory for logging. Log.FACTORY holds a SimpleFactory by default.
 */
public interface LogFactory {
}
