package com.intellij.logging;

/**
 * The log factory Log.FACTORY holds by default.
 */
final class SimpleFactory implements LogFactory {
}
