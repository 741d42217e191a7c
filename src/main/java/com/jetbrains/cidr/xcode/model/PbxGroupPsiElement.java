/*
 * Exposes an Xcode project group as a synthetic PSI file-system item, so IDE code that walks
 * directories and files can traverse the project's group tree. Parent lookup climbs from group to
 * group, and for the main group it steps out to the real directory that holds the project file.
 * Children are the group's references, each resolved to a PSI item, and references that resolve to
 * nothing are skipped. Directory and virtual-file queries go to the wrapped group.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDirectoryContainer;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.SyntheticFileSystemItem;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiElementProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PbxGroupPsiElement extends SyntheticFileSystemItem implements PsiDirectoryContainer {
    private static final Logger LOG = Logger.getInstance(PbxGroupPsiElement.class);

    private @NotNull PBXGroup myGroup;

    @SuppressWarnings("UnstableApiUsage")
    public PbxGroupPsiElement(@NotNull PBXGroup group) {
        super(group.getFile().getProject());
        myGroup = group;
    }

    public @NotNull String getName() {
        return StringUtil.notNullize(myGroup.getName());
    }

    @Override
    public @Nullable PsiFileSystemItem getParent() {
        // The main group has no parent group, so its parent is the PSI directory that contains the
        // pbxproj file.
        if (myGroup.isMainGroup()) {
            final PBXProjectFile proj = myGroup.getFile();
            return getManager().findDirectory(proj.getPBXProjFile().getParent());
        }
        else {
            final PBXGroup group = myGroup.getParent();
            if (group != null) {
                return group.getGroupPsiElement();
            }
            // A non-main group without a parent is logged as a warning and gives null rather than
            // an exception.
            LOG.warn("Group " + myGroup + " has no parent");
            return null;
        }
    }

    public @NotNull PsiDirectory @NotNull [] getDirectories() {
        final PsiDirectory directory = getDirectoryPsiElement();

        // Gives at most one directory, or an empty array when the group maps to no directory.
        return directory == null ? PsiDirectory.EMPTY_ARRAY :
               new PsiDirectory[]{directory};
    }

    public @NotNull PsiDirectory @NotNull [] getDirectories(@NotNull GlobalSearchScope scope) {
        // Only asserts the scope's class name; the scope does not filter the result.
        LOG.assertTrue(scope.getClass().getSimpleName().equals("ModuleWithDependenciesScope"));
        return getDirectories();
    }

    public PsiDirectory getDirectoryPsiElement() {
        return myGroup.getDirectoryPsiElement();
    }

    @Override
    public VirtualFile getVirtualFile() {
        return myGroup.findFile();
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        visitor.visitElement(this);
    }

    @Override
    public void acceptChildren(@NotNull PsiElementVisitor visitor) {
        processChildren(child -> {
            child.accept(visitor);
            return true;
        });
    }

    @Override
    public boolean processChildren(@NotNull PsiElementProcessor<? super PsiFileSystemItem> processor) {
        for (PBXReference file : myGroup.getChildren()) {
            // Checks for cancellation before each child, so walking a large group can be
            // interrupted.
            ProgressManager.checkCanceled();

            final PsiFileSystemItem item = file.findPsiElement();
            if (item != null) {
                // Stops and returns false as soon as the processor declines; true means every
                // resolvable child was offered.
                if (!processor.execute(item)) {
                    return false;
                }
            }
        }

        return true;
    }

    public @NotNull PBXGroup getGroup() {
        return myGroup;
    }

    @Override
    public boolean canNavigateToSource() {
        return false;
    }
}
