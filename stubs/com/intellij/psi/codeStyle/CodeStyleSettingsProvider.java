// Stand-in for the host platform's CodeStyleSettingsProvider: a contributor of code style settings for a language (codeStyleSettingsProvider extensions).
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;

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
}
