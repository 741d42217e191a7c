/*
 * Composite group whose only behavior of its own is dispatching visitors to visitVariantGroup.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

public class PBXVariantGroup extends PBXCompositeGroup {
    public PBXVariantGroup(PBXProjectFile file) {
        super(file);
    }

    @Override
    public boolean accept( @NotNull PbxObjectVisitor visitor ) {
        return visitor.visitVariantGroup(this);
    }
}
