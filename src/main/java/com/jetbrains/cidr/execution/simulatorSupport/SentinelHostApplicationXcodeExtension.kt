/*
 * Builds, from the dictionary of the sentinel host-application extension point, an object holding
 * its id, platform family and host applications. create returns null when platformFamily, id or
 * the entry list is missing, while single entries rejected by HostApplicationInfo.create are
 * simply dropped.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.jetbrains.cidr.xcode.Dictionary
import org.jetbrains.annotations.NonNls

class SentinelHostApplicationXcodeExtension private constructor(
  val id: String,
  val platformFamily: String,
  val hostApplicationList: List<HostApplicationInfo>) {

  companion object {
    @NonNls
    const val APP_EXTENSIONS_SENTINEL_HOST_APP_EP: String = "Xcode.IDEKit.ExtensionSentinelHostApplications"
    fun create(extensionDictionary: Dictionary): SentinelHostApplicationXcodeExtension? {
      val platformFamily = extensionDictionary.getString("platformFamily")
      val platformFamilyId = extensionDictionary.getString("id")
      val hostAppsInfo = parseHostApplications(extensionDictionary)
      if (platformFamily == null || platformFamilyId == null || hostAppsInfo == null) {
        return null
      }
      // The local platformFamilyId holds the "id" key, so it fills id.
      return SentinelHostApplicationXcodeExtension(
        platformFamilyId,
        platformFamily,
        hostAppsInfo)
    }

    private fun parseHostApplications(dictionary: Dictionary): List<HostApplicationInfo>? {
      val attributeList = dictionary.getAttributeList("entry", Dictionary::class.java, null)
      // An empty entry list gives an empty list, not null, so create still succeeds.
      return attributeList?.mapNotNull { entry: Dictionary -> HostApplicationInfo.create(entry) }
    }
  }
}
