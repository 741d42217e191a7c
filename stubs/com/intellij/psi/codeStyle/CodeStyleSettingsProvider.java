// Stand-in for the host platform's CodeStyleSettingsProvider: a contributor of code style settings for a language (codeStyleSettingsProvider extensions), with its page.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;

public abstract class CodeStyleSettingsProvider {
  public static final ExtensionPointName<CodeStyleSettingsProvider> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.codeStyleSettingsProvider");

  /** The language whose code style page shows this provider's settings; null for a page of its own. */
  public Language getLanguage() {
    return null;
  }

  /** True when the settings have a page of their own rather than a tab on their language's page. */
  public boolean hasSettingsPage() {
    return true;
  }

  /** The title of the settings' page or tab. */
  public String getConfigurableDisplayName() {
    return getLanguage() != null ? getLanguage().getDisplayName() : getClass().getSimpleName();
  }

  /** The settings' page, editing [modelSettings] and applying to [settings]; null when they have none. */
  public Configurable createConfigurable(CodeStyleSettings settings, CodeStyleSettings modelSettings) {
    return null;
  }
}
