// Stand-in for the host platform's DefaultBrowserPolicy: which browser opens web pages.
package com.intellij.ide.browsers;

public enum DefaultBrowserPolicy { SYSTEM, FIRST, ALTERNATIVE }
