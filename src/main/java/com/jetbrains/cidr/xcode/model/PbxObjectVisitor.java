/*
 * Base visitor over project objects in which each specific method forwards to a more general one,
 * ending at visitObject, which returns true. For example, a variant group passes through
 * visitVariantGroup, visitCompositeGroup, visitGroup, visitReference and visitObject. Subclasses
 * override only the levels they need, and the boolean is passed back up the chain unchanged.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

public abstract class PbxObjectVisitor {
    public boolean visitObject(@NotNull PBXObject object) {return true;}

    public boolean visitTarget(@NotNull PBXTarget target) {return visitObject(target);}
    public boolean visitFile(@NotNull PBXFileReference reference) {return visitReference(reference);}
    public boolean visitReference(@NotNull PBXReference reference) {return visitObject(reference);}
    public boolean visitReferenceProxy(@NotNull PBXReferenceProxy proxy) {return visitReference(proxy);}
    public boolean visitGroup(@NotNull PBXGroup group) {return visitReference(group);}
    public boolean visitCompositeGroup(@NotNull PBXCompositeGroup group) {return visitGroup(group);}
    public boolean visitSynchronizedRootGroup(@NotNull PBXFileSystemSynchronizedRootGroup group) {return visitGroup(group);}
    public boolean visitBuildFile(@NotNull PBXBuildFile buildFile) {return visitObject(buildFile);}

    public boolean visitVariantGroup(@NotNull PBXVariantGroup variantGroup) {return visitCompositeGroup(variantGroup);}
    public boolean visitVersionGroup(@NotNull XCVersionGroup versionGroup) {return visitCompositeGroup(versionGroup);}
}
