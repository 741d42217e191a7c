/*
 * Exposes a package product dependency's stored attributes: the product name as plain text and the
 * package as a resolved reference. Its comment is the product name, and falls back to the
 * inherited comment when the name is absent.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A product of a Swift package that a target links.
 */
public class XCSwiftPackageProductDependency extends PBXObject {
  public XCSwiftPackageProductDependency(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public String getProductName() {
    return getString("productName");
  }

  @Nullable
  public PBXReference getPackage() {
    return resolveAttribute("package", PBXReference.class);
  }

  @Override
  public String getComment() {
    final String name = getProductName();
    return name != null ? name : super.getComment();
  }
}
