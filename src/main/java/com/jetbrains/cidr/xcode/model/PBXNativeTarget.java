/*
 * Classifies a native target by the productType string stored in its attributes, and pairs that
 * string with a platform to look up product and package types. Each is-style check reads the
 * product type id afresh and matches it by prefix or by exact string, so a target with no
 * productType answers false to all of them. User data is kept in a separate holder object, and the
 * four user-data methods only forward to it.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.UserDataHolderEx;
import com.jetbrains.cidr.xcode.frameworks.ApplePackageType;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleProductType;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXNativeTarget extends PBXTarget implements UserDataHolderEx {

    public PBXNativeTarget(final PBXProjectFile file) {
        super(file);
    }

    @Nullable
    public AppleProductType getProductType(@Nullable ApplePlatform platform) {
        // A null platform short-circuits to null, so getPackageType also returns null whenever no
        // platform is given.
        if (platform == null) return null;
        return platform.findProductType(getProductTypeId());
    }

    @Nullable
    public ApplePackageType getPackageType(@Nullable ApplePlatform platform) {
        // The package type is only the product type's default one, and it is null whenever the
        // product type id is not found on the platform.
        final AppleProductType productType = getProductType(platform);
        return productType == null ? null : productType.getDefaultPackageType();
    }

    @Nullable
    public String getProductTypeId() {
        return getAttribute("productType", String.class);
    }

    @Nullable
    public PBXFileReference getProductReference() {
        return resolveAttribute("productReference", PBXFileReference.class);
    }

    @Override
    public boolean isExecutable() {
        // Executable means tool or application by prefix only, so an app-extension or framework id
        // does not count here.
        return isTool() || isApplication();
    }

    @Override
    public boolean isTool() {
        final String productTypeId = getProductTypeId();
        // This is a prefix match, so any longer id that begins with this string also counts as a
        // tool.
        return productTypeId != null && productTypeId.startsWith("com.apple.product-type.tool");
    }

    @Override
    public boolean isApplication() {
        final String productTypeId = getProductTypeId();
        // An id such as com.apple.product-type.application.watchapp also starts with this prefix
        // and so counts as an application.
        return productTypeId != null && productTypeId.startsWith("com.apple.product-type.application");
    }

    @Override
    public boolean isApplicationExtension() {
        final String productTypeId = getProductTypeId();
        // Both the regular and the tv app-extension prefixes are accepted.
        return productTypeId != null && (productTypeId.startsWith("com.apple.product-type.app-extension") ||
                productTypeId.startsWith("com.apple.product-type.tv-app-extension"));
    }

    @Override
    public boolean isFramework() {
        final String productTypeId = getProductTypeId();
        return productTypeId != null && productTypeId.startsWith("com.apple.product-type.framework");
    }

    @Override
    public boolean isStaticLibrary() {
        // Exact match, unlike the prefix checks above; calling equals on the constant keeps a null
        // id false.
        return "com.apple.product-type.library.static".equals(getProductTypeId());
    }

    @Override
    public boolean isXCTestTests() {
        if ("com.apple.product-type.bundle.unit-test".equals(getProductTypeId())) {
            return true;
        }
        // A generic bundle counts as an XCTest bundle only when its product file's display name
        // ends in .xctest; with no product reference the answer is false.
        if ("com.apple.product-type.bundle".equals(getProductTypeId())) {
            final PBXFileReference productRef = getProductReference();
            return productRef != null && productRef.getDisplayName().endsWith(".xctest");
        }
        return false;
    }

    @Override
    public boolean isXCUITestTests() {
        return "com.apple.product-type.bundle.ui-testing".equals(getProductTypeId());
    }

    @Nullable
    @Override
    public AppleBuildSystem.Type getBuildSystem() {
        // Always NATIVE for this class, whatever the stored attributes say.
        return AppleBuildSystem.Type.NATIVE;
    }

    /**
     * Kept apart from the pbxproj attributes, so user data set here does not appear among the
     * target's attributes.
     */
    @NotNull private final UserDataHolderEx myDataHolder = new UserDataHolderBase();

    @Nullable
    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
        return myDataHolder.getUserData(key);
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
        myDataHolder.putUserData(key, value);
    }

    @Override
    public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
        return myDataHolder.replace(key, oldValue, newValue);
    }

    @NotNull
    @Override
    public <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
        return myDataHolder.putUserDataIfAbsent(key, value);
    }

}
