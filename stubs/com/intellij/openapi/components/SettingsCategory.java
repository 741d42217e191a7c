// Stand-in for the host platform's SettingsCategory: which group of settings a state belongs to (for settings sync).
package com.intellij.openapi.components;

public enum SettingsCategory { TOOLS, SYSTEM, CODE, UI, KEYMAP, PLUGINS, OTHER }
