// Stand-in for the host platform's BrowserSpecificSettings: the settings of one browser kind.
package com.intellij.ide.browsers;

public abstract class BrowserSpecificSettings {
}
