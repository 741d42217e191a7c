/*
 * Maps pbxproj isa names to PBXObject subclasses and builds the matching object for a project
 * file. The static block registers the known classes by simple name. createObject looks the kind
 * up and builds the class through its PBXProjectFile constructor. Unregistered names of the form
 * PBX…Target fall back to PBXUnsupportedTarget, and any other unregistered name falls back to a
 * plain PBXObject. Each object returned has its isa attribute set to the requested kind.
 */
package com.jetbrains.cidr.xcode.model;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PBXFactory {
  /**
   * Keyed by getSimpleName, so a class is found only if its simple name equals the isa string; it
   * is filled once in the static block and only read afterwards.
   */
  private static final Map<String, Class> ourRegistry = new HashMap<>();

  static {
    //noinspection deprecation
    registerClasses(
      PBXProject.class,
      PBXFileReference.class, PBXGroup.class, PBXVariantGroup.class, XCVersionGroup.class, PBXFileSystemSynchronizedRootGroup.class,
      PBXFileSystemSynchronizedBuildFileExceptionSet.class, PBXContainerItemProxy.class, PBXReferenceProxy.class,
      PBXTarget.class, PBXNativeTarget.class, PBXLegacyTarget.class, PBXAggregateTarget.class, PBXTargetDependency.class,
      XCConfigurationList.class, XCBuildConfiguration.class,
      PBXBuildFile.class,
      PBXFrameworksBuildPhase.class, PBXSourcesBuildPhase.class, PBXResourcesBuildPhase.class, PBXCopyFilesBuildPhase.class,
      PBXShellScriptBuildPhase.class, PBXAppleScriptBuildPhase.class, PBXHeadersBuildPhase.class, PBXRezBuildPhase.class,
      PBXBuildRule.class,
      XCSwiftPackageProductDependency.class, XCLocalSwiftPackageReference.class, XCRemoteSwiftPackageReference.class
    );
  }

  private PBXFactory() { }

  @NotNull
  public static PBXObject createObject(@NotNull @NonNls final String kind, @NotNull final PBXProjectFile file) {
    final var cls = ourRegistry.get(kind);

    PBXObject result;
    if (cls != null) {
      try {
        // Registered classes need a public constructor taking only PBXProjectFile; any reflection
        // failure is rethrown unchecked.
        result = (PBXObject)cls.getConstructor(PBXProjectFile.class).newInstance(file);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    else if (kind.startsWith("PBX") && kind.endsWith("Target")) {
      // For example, an unregistered PBXFooTarget becomes PBXUnsupportedTarget, while XCFoo
      // becomes a plain PBXObject.
      result = new PBXUnsupportedTarget(file);
    }
    else {
      result = new PBXObject(file);
    }

    // isa is set for fallbacks too, so the unknown type name is kept.
    result.setAttribute("isa", kind);
    return result;
  }

  @SuppressWarnings("SameParameterValue")
  private static void registerClasses(final Class<?>... classes) {
    for (var cls : classes) {
      ourRegistry.put(cls.getSimpleName(), cls);
    }
  }
}
