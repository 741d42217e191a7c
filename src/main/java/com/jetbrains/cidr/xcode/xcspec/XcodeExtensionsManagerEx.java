/*
 * Adds two more extension points to the base manager: sentinel host applications grouped by
 * platform family, and extension-type entries passed to an ExtensionTypeInfoCache. The constructor
 * passes false to super and calls init itself, so this class's maps already exist when the
 * overridden processPluginExtension fills them. The override asks super first and handles only the
 * points super answered with null. getInstance casts the registered application service, which
 * throws ClassCastException if that service is the base class.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionDebugMode;
import com.jetbrains.cidr.execution.appExtensions.ExtensionTypeInfoCache;
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo;
import com.jetbrains.cidr.execution.simulatorSupport.SentinelHostApplicationXcodeExtension;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class XcodeExtensionsManagerEx extends XcodeExtensionsManager {
  /**
   * Per platform family, the extensions in reading order; each list starts as a SmartList.
   */
  private final Map<String, List<SentinelHostApplicationXcodeExtension>> mySentinelHostApplicationXcodeExtensionMap = new HashMap<>();
  private final ExtensionTypeInfoCache myExtensionTypeInfoCache = new ExtensionTypeInfoCache();

  public XcodeExtensionsManagerEx() {
    super(false);
    init();
  }

  @Override
  protected @Nullable Boolean processPluginExtension(@NotNull final String point, @NotNull final Dictionary extensionDictionary, @NotNull final File xcPluginDataFile) {
    final Boolean result = super.processPluginExtension(point, extensionDictionary, xcPluginDataFile);
    // A non-null answer means the base class recognised the point, so it is passed back unchanged.
    if (result != null) return result;

    try {
      switch (point) {
        case "Xcode.IDEKit.ExtensionSentinelHostApplications": {
          cacheXCSentinelHostApplicationExtensionInfo(extensionDictionary);
          return true;
        }
        case "Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier": {
          myExtensionTypeInfoCache.cacheXcodeExtensionEntry(extensionDictionary);
          return true;
        }
      }
    }
    catch (InvalidSpecException e) {
      XCLog.LOG.warn(e);
      return true;
    }
    return null;
  }

  public static @NotNull XcodeExtensionsManagerEx getInstance() {
    return (XcodeExtensionsManagerEx)XcodeExtensionsManager.getInstance();
  }

  /**
   * Flattens the host application lists of every sentinel extension for this family, in reading
   * order; an unknown family gives an empty list.
   */
  public @NotNull List<HostApplicationInfo> getSentinelHostAppsInfoList(@NotNull @NonNls String platformFamily) {
    final List<SentinelHostApplicationXcodeExtension> infoList = mySentinelHostApplicationXcodeExtensionMap.get(platformFamily);
    return infoList == null
           ? ContainerUtil.emptyList()
           : ContainerUtil.flatten(ContainerUtil.map(infoList, SentinelHostApplicationXcodeExtension::getHostApplicationList));
  }

  public @NotNull ApplicationExtensionDebugMode getDebugMode(@NotNull @NonNls String platformFamilyId, @NotNull @NonNls String extensionTypeId) {
    return myExtensionTypeInfoCache.getDebugMode(platformFamilyId, extensionTypeId);
  }

  /**
   * Only use for test purposes
   */
  @TestOnly
  public @Nullable String getPostLaunchActionId(@NotNull @NonNls String platformFamilyId,
                                                @NotNull @NonNls String extensionTypeId,
                                                @NotNull @NonNls String hostAppBundleId) {
    return myExtensionTypeInfoCache.getPostLaunchActionId(platformFamilyId, extensionTypeId, hostAppBundleId);
  }

  private void cacheXCSentinelHostApplicationExtensionInfo(@NotNull Dictionary ext) {
    final SentinelHostApplicationXcodeExtension extension = SentinelHostApplicationXcodeExtension.Companion.create(ext);
    // Entries that create cannot turn into an extension are skipped without a warning.
    if (extension == null) return;
    mySentinelHostApplicationXcodeExtensionMap.computeIfAbsent(extension.getPlatformFamily(), k -> new SmartList<>()).add(extension);
  }
}
