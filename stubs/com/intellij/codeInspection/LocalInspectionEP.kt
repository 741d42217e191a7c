// Stand-in for the host platform's LocalInspectionEP: a local inspection registered by its short name and class.
package com.intellij.codeInspection

import com.intellij.openapi.extensions.ExtensionPointName

class LocalInspectionEP {
  var shortName: String? = null
  var implementationClass: String? = null

  companion object {
    @JvmField
    val LOCAL_INSPECTION: ExtensionPointName<LocalInspectionEP> = ExtensionPointName("com.intellij.localInspection")
  }
}
