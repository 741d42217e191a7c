/*
 * Collects the string keys used to look up build settings as compile-time constants, so every
 * caller shares one spelling. The class is final and holds only static constant fields. Most
 * values equal their own field name. The exceptions are YES, which is a value rather than a key,
 * ARCH, which is lower case, and the two minimum-version names, which carry a leading double
 * underscore. @NonNls marks every string as exempt from localization.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;

@NonNls
public final class BuildSettingNames {
  /**
   * A value, not a key: compare a boolean-style setting's text against this constant instead of
   * repeating the literal.
   */
  public static final String YES = "YES";

  /**
   * Keys for the developer directory, the development team, and the project's root, output and
   * identity locations. Renaming a field is harmless, but editing a string value changes which
   * setting every caller reads.
   */
  public static final String DEVELOPER_DIR = "DEVELOPER_DIR";
  public static final String DEVELOPMENT_TEAM = "DEVELOPMENT_TEAM";
  public static final String SRCROOT = "SRCROOT";
  public static final String OBJROOT = "OBJROOT";
  public static final String SYMROOT = "SYMROOT";
  public static final String PROJECT_DIR = "PROJECT_DIR";
  public static final String SOURCE_ROOT = "SOURCE_ROOT";
  public static final String PROJECT_NAME = "PROJECT_NAME";
  public static final String PROJECT = "PROJECT";

  /**
   * Keys that say which project file, target, configuration, platform and SDK a lookup belongs to.
   */
  public static final String PROJECT_FILE_PATH = "PROJECT_FILE_PATH";
  public static final String TARGET_NAME = "TARGET_NAME";
  public static final String CONFIGURATION = "CONFIGURATION";
  public static final String EFFECTIVE_PLATFORM_NAME = "EFFECTIVE_PLATFORM_NAME";
  public static final String PLATFORM_NAME = "PLATFORM_NAME";
  public static final String SDKROOT = "SDKROOT";
  public static final String SDK_NAME = "SDK_NAME";

  /**
   * Architecture keys: the list to build, the allowed list, the excluded list and the single
   * architecture currently being built.
   */
  public static final String ARCHS = "ARCHS";
  public static final String VALID_ARCHS = "VALID_ARCHS";
  public static final String EXCLUDED_ARCHS = "EXCLUDED_ARCHS";
  public static final String CURRENT_ARCH = "CURRENT_ARCH";
  /**
   * Lower case, unlike every other key here; this is the same spelling BuildSettingSelector.arch
   * passes as its condition flavor.
   */
  public static final String ARCH = "arch";

  /**
   * Keys that narrow which architectures and platforms are built, followed by two locations inside
   * the built product.
   */
  public static final String ONLY_ACTIVE_ARCH = "ONLY_ACTIVE_ARCH";
  public static final String SUPPORTED_PLATFORMS = "SUPPORTED_PLATFORMS";
  public static final String SUPPORTED_DEVICE_FAMILIES = "SUPPORTED_DEVICE_FAMILIES";
  public static final String SUPPORTS_MACCATALYST = "SUPPORTS_MACCATALYST";
  public static final String BUILT_PRODUCTS_DIR = "BUILT_PRODUCTS_DIR";
  public static final String CONTENTS_FOLDER_PATH = "CONTENTS_FOLDER_PATH";

  /**
   * Build output directory keys, from the overall build directory down to the per-configuration
   * and per-target directories.
   */
  public static final String BUILD_DIR = "BUILD_DIR";
  public static final String CONFIGURATION_BUILD_DIR = "CONFIGURATION_BUILD_DIR";
  public static final String TARGET_BUILD_DIR = "TARGET_BUILD_DIR";

  /**
   * Temporary directory keys at configuration, project and general level.
   */
  public static final String CONFIGURATION_TEMP_DIR = "CONFIGURATION_TEMP_DIR";
  public static final String PROJECT_TEMP_DIR = "PROJECT_TEMP_DIR";
  public static final String TEMP_DIR = "TEMP_DIR";

  public static final String UNLOCALIZED_RESOURCES_FOLDER_PATH = "UNLOCALIZED_RESOURCES_FOLDER_PATH";

  /**
   * Two separate signing identity keys plus the key for the product's frameworks folder.
   */
  public static final String EXPANDED_CODE_SIGN_IDENTITY = "EXPANDED_CODE_SIGN_IDENTITY";
  public static final String CODE_SIGN_IDENTITY = "CODE_SIGN_IDENTITY";
  public static final String FRAMEWORKS_FOLDER_PATH = "FRAMEWORKS_FOLDER_PATH";

  /**
   * Product and executable naming keys. Name, path, prefix and suffix are distinct settings, so
   * each must be read with its own key.
   */
  public static final String PRODUCT_NAME = "PRODUCT_NAME";
  public static final String PRODUCT_MODULE_NAME = "PRODUCT_MODULE_NAME";
  public static final String PRODUCT_BUNDLE_IDENTIFIER = "PRODUCT_BUNDLE_IDENTIFIER";
  public static final String PRODUCT_BUNDLE_PACKAGE_TYPE = "PRODUCT_BUNDLE_PACKAGE_TYPE";
  public static final String FULL_PRODUCT_NAME = "FULL_PRODUCT_NAME";
  public static final String EXECUTABLE_NAME = "EXECUTABLE_NAME";
  public static final String EXECUTABLE_PATH = "EXECUTABLE_PATH";
  public static final String EXECUTABLE_PREFIX = "EXECUTABLE_PREFIX";
  public static final String EXECUTABLE_SUFFIX = "EXECUTABLE_SUFFIX";
  public static final String SWIFT_PLATFORM_TARGET_PREFIX = "SWIFT_PLATFORM_TARGET_PREFIX";

  /**
   * Key for the path of the property-list file.
   */
  public static final String INFOPLIST_FILE = "INFOPLIST_FILE";

  /**
   * One deployment-target key per platform family. Each is a separate setting, so code must pick
   * the key that matches the platform it handles.
   */
  public static final String MACOSX_DEPLOYMENT_TARGET = "MACOSX_DEPLOYMENT_TARGET";
  public static final String IPHONEOS_DEPLOYMENT_TARGET = "IPHONEOS_DEPLOYMENT_TARGET";
  public static final String WATCHOS_DEPLOYMENT_TARGET = "WATCHOS_DEPLOYMENT_TARGET";
  public static final String TVOS_DEPLOYMENT_TARGET = "TVOS_DEPLOYMENT_TARGET";
  public static final String XROS_DEPLOYMENT_TARGET = "XROS_DEPLOYMENT_TARGET";

  /**
   * These values start with a double underscore that the field names drop, so here the field name
   * and the string differ.
   */
  public static final String MAC_OS_X_VERSION_MIN_REQUIRED = "__MAC_OS_X_VERSION_MIN_REQUIRED";
  public static final String IPHONE_OS_VERSION_MIN_REQUIRED = "__IPHONE_OS_VERSION_MIN_REQUIRED";

  public static final String TARGETED_DEVICE_FAMILY = "TARGETED_DEVICE_FAMILY";
  public static final String TARGET_DEVICE_IDENTIFIER = "TARGET_DEVICE_IDENTIFIER";

  /**
   * Search-path keys for headers, frameworks, libraries and Swift includes, with user and system
   * variants kept as separate keys.
   */
  public static final String HEADER_SEARCH_PATHS = "HEADER_SEARCH_PATHS";
  public static final String SYSTEM_HEADER_SEARCH_PATHS = "SYSTEM_HEADER_SEARCH_PATHS";
  public static final String USE_HEADERMAP = "USE_HEADERMAP";
  public static final String ALWAYS_SEARCH_USER_PATHS = "ALWAYS_SEARCH_USER_PATHS";
  public static final String USER_HEADER_SEARCH_PATHS = "USER_HEADER_SEARCH_PATHS";
  public static final String FRAMEWORK_SEARCH_PATHS = "FRAMEWORK_SEARCH_PATHS";
  public static final String SYSTEM_FRAMEWORK_SEARCH_PATHS = "SYSTEM_FRAMEWORK_SEARCH_PATHS";
  public static final String LIBRARY_SEARCH_PATHS = "LIBRARY_SEARCH_PATHS";
  public static final String DERIVED_FILES_DIR = "DERIVED_FILES_DIR";
  public static final String SWIFT_INCLUDE_PATHS = "SWIFT_INCLUDE_PATHS";
  /**
   * Three separate keys for the vendor, suffix and OS version parts of the target triple.
   */
  public static final String LLVM_TARGET_TRIPLE_VENDOR = "LLVM_TARGET_TRIPLE_VENDOR";
  public static final String LLVM_TARGET_TRIPLE_SUFFIX = "LLVM_TARGET_TRIPLE_SUFFIX";
  public static final String LLVM_TARGET_TRIPLE_OS_VERSION = "LLVM_TARGET_TRIPLE_OS_VERSION";

  /**
   * Preprocessor definition keys. The second is a distinct setting from the first, so reading one
   * never yields the other's values.
   */
  public static final String GCC_PREPROCESSOR_DEFINITIONS = "GCC_PREPROCESSOR_DEFINITIONS";
  public static final String GCC_PREPROCESSOR_DEFINITIONS_NOT_USED_IN_PRECOMPS = "GCC_PREPROCESSOR_DEFINITIONS_NOT_USED_IN_PRECOMPS";

  /**
   * Extra flag keys for C, C++, the linker and Swift, each a separate setting.
   */
  public static final String OTHER_CFLAGS = "OTHER_CFLAGS";
  public static final String OTHER_CPLUSPLUSFLAGS = "OTHER_CPLUSPLUSFLAGS";
  public static final String OTHER_LDFLAGS = "OTHER_LDFLAGS";
  public static final String OTHER_SWIFT_FLAGS = "OTHER_SWIFT_FLAGS";

  /**
   * Compiler option keys covering prefix header, input type, language standards, optimization,
   * ARC, modules, coverage and exceptions.
   */
  public static final String GCC_PREFIX_HEADER = "GCC_PREFIX_HEADER";
  public static final String GCC_INPUT_FILETYPE = "GCC_INPUT_FILETYPE";
  public static final String GCC_ENABLE_OBJC_GC = "GCC_ENABLE_OBJC_GC";
  public static final String GCC_VERSION = "GCC_VERSION";
  public static final String GCC_C_LANGUAGE_STANDARD = "GCC_C_LANGUAGE_STANDARD";
  public static final String GCC_OPTIMIZATION_LEVEL = "GCC_OPTIMIZATION_LEVEL";
  public static final String CLANG_CXX_LANGUAGE_STANDARD = "CLANG_CXX_LANGUAGE_STANDARD";
  public static final String CLANG_WARN_OBJCPP_ARC_ABI = "CLANG_WARN_OBJCPP_ARC_ABI";
  public static final String CLANG_ENABLE_OBJC_ARC = "CLANG_ENABLE_OBJC_ARC";
  public static final String CLANG_ENABLE_MODULES = "CLANG_ENABLE_MODULES";
  public static final String CLANG_ENABLE_CODE_COVERAGE = "CLANG_ENABLE_CODE_COVERAGE";
  public static final String SWIFT_VERSION = "SWIFT_VERSION";
  public static final String GCC_ENABLE_CPP_EXCEPTIONS = "GCC_ENABLE_CPP_EXCEPTIONS";
  public static final String GCC_ENABLE_OBJC_EXCEPTIONS = "GCC_ENABLE_OBJC_EXCEPTIONS";
  /**
   * Test and module keys follow; the Swift module name is its own key, separate from
   * PRODUCT_MODULE_NAME.
   */
  public static final String TEST_HOST = "TEST_HOST";
  public static final String TEST_TARGET_NAME = "TEST_TARGET_NAME";
  public static final String CLANG_CXX_LIBRARY = "CLANG_CXX_LIBRARY";
  public static final String SWIFT_MODULE_NAME = "SWIFT_MODULE_NAME";
  public static final String SWIFT_OBJC_BRIDGING_HEADER = "SWIFT_OBJC_BRIDGING_HEADER";
  public static final String SWIFT_OBJC_INTERFACE_HEADER_NAME = "SWIFT_OBJC_INTERFACE_HEADER_NAME";

  /**
   * Keys for module definition and for the public and private module map files.
   */
  public static final String DEFINES_MODULE = "DEFINES_MODULE";
  public static final String MODULEMAP_FILE = "MODULEMAP_FILE";
  public static final String MODULEMAP_PRIVATE_FILE = "MODULEMAP_PRIVATE_FILE";

  /**
   * Swift compilation keys for active conditions, optimization, concurrency checking and regex
   * literal syntax.
   */
  public static final String SWIFT_ACTIVE_COMPILATION_CONDITIONS = "SWIFT_ACTIVE_COMPILATION_CONDITIONS";
  public static final String SWIFT_OPTIMIZATION_LEVEL = "SWIFT_OPTIMIZATION_LEVEL";
  public static final String SWIFT_STRICT_CONCURRENCY = "SWIFT_STRICT_CONCURRENCY";
  public static final String SWIFT_ENABLE_BARE_SLASH_REGEX = "SWIFT_ENABLE_BARE_SLASH_REGEX";

  /**
   * Runpath search paths and the asset catalog's app icon name.
   */
  public static final String LD_RUNPATH_SEARCH_PATHS = "LD_RUNPATH_SEARCH_PATHS";
  public static final String ASSETCATALOG_COMPILER_APPICON_NAME = "ASSETCATALOG_COMPILER_APPICON_NAME";

  /**
   * Key for the testability switch, the last constant in the class.
   */
  public static final String ENABLE_TESTABILITY = "ENABLE_TESTABILITY";
}
