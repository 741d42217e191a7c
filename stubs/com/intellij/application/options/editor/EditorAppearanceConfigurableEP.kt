// Stand-in for the host platform's EditorAppearanceConfigurableEP: a part of the editor appearance settings page, registered by its class.
package com.intellij.application.options.editor

import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.options.UnnamedConfigurable

class EditorAppearanceConfigurableEP : ConfigurableEP<UnnamedConfigurable>()
