/*
 * Models a group whose "children" are file references treated as variants of one item. Every query
 * resolves the children list again, so results follow edits to the attribute. The first child
 * stands in for the whole group when finding a PSI element or a virtual file.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXCompositeGroup extends PBXGroup {

  public PBXCompositeGroup(PBXProjectFile file) {
    super(file);
  }

  public boolean contains(@NotNull VirtualFile file) {
    for (PBXFileReference reference : resolveAttributeList("children", PBXFileReference.class)) {
      // Comparing.equal lets a child whose findFile returns null be compared without failing.
      if (Comparing.equal(reference.findFile(), file)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasManyVariants() {
    // True only with two or more children; one or zero children give false.
    return resolveAttributeList("children", PBXFileReference.class).size() > 1;
  }

  @Override
  public PsiFileSystemItem findPsiElement() {
    final PBXFileReference reference = findFirstVariant();
    // With no children there is no first variant, so null is returned.
    return reference == null ? null : reference.findPsiElementFromVirtualFile();
  }

  @Nullable
  private PBXFileReference findFirstVariant() {
    return ContainerUtil.getFirstItem(resolveAttributeList("children", PBXFileReference.class));
  }

  @Nullable
  public VirtualFile resolveFirstVariantFile() {
    final PBXFileReference reference = findFirstVariant();
    return reference == null ? null : reference.findFile();
  }

  @Override
  public boolean accept(@NotNull PbxObjectVisitor visitor) {
    return visitor.visitCompositeGroup(this);
  }
}
