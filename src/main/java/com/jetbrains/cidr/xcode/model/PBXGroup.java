/*
 * Represents a group node whose children are stored as references in the children attribute and
 * resolved to PBXReference objects on each call. processWithChildren walks the subtree in
 * post-order and stops as soon as the processor returns false. A PbxGroupPsiElement is created on
 * first request and cached. Whether the group is the main group, a synchronized root group or has
 * a path decides its display name and whether it is virtual.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.Processor;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXGroup extends PBXReference {
  /**
   * Created on the first call to getGroupPsiElement and reused afterwards.
   */
  private PbxGroupPsiElement myGroupPsiElement;

  public PBXGroup(PBXProjectFile file) {
    super(file);
  }

  @NotNull
  public List<PBXReference> getChildren() {
    // Entries that don't resolve to a PBXReference are left out of the read-only list.
    return resolveAttributeList("children", PBXReference.class);
  }

  public boolean processWithChildren(final Processor<PBXReference> processor) {
    for (final var child : getChildren()) {
      if (child instanceof PBXGroup) {
        // A nested group isn't passed to processor here; its own recursive call reports it after
        // its children.
        if (!((PBXGroup)child).processWithChildren(processor)) return false;
      }
      else {
        if (!processor.process(child)) return false;
      }
    }
    // Children come before their group: if A holds file f and group B, and B holds file g, the
    // order is f, g, B, A.
    return processor.process(this);
  }

  protected void appendChild(@NotNull final ObjectReference reference) {
    addToAttributeList("children", reference);
  }

  @Override
  public boolean accept(@NotNull final PbxObjectVisitor visitor) {
    return visitor.visitGroup(this);
  }

  public boolean isSynchronizedRootGroup() { return false; }

  @Override
  public String toString() {
    final var comment = this.getComment();
    return comment != null ? comment : "<group>";
  }

  @Override
  @NotNull
  public String getDisplayName() {
    final var file = getFile();
    // The main group shows the project file's name instead of its own.
    return isMainGroup() ? file.getName() : super.getDisplayName();
  }

  public boolean isMainGroup() {
    return this.equals(this.getFile().getProjectObject().getMainGroup());
  }

  @Override
  public PsiFileSystemItem findPsiElement() {
    return getGroupPsiElement();
  }

  public PbxGroupPsiElement getGroupPsiElement() {
    if (myGroupPsiElement == null) {
      myGroupPsiElement = new PbxGroupPsiElement(this);
    }

    return myGroupPsiElement;
  }

  @Nullable
  public PsiDirectory getDirectoryPsiElement() {
    final var psi = findPsiElementFromVirtualFile();
    // Null when the element found from the virtual file isn't a directory.
    return psi instanceof PsiDirectory ? (PsiDirectory)psi : null;
  }

  @Override
  public boolean isVirtual() {
    // The main group and synchronized root groups are never virtual; any other group is virtual if
    // it has no path or its parent is virtual.
    if (isMainGroup() || isSynchronizedRootGroup()) {
      return false;
    }

    final var parent = getParent();
    return getPath() == null || (parent != null && parent.isVirtual());
  }
}
