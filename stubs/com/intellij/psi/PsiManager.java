// Stand-in for the host platform's PsiManager: file-system PSI items over the local files.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.WeakHashMap;

public class PsiManager {
  private static final Map<Project, PsiManager> ourManagers = new WeakHashMap<>();
  private static final PsiManager ourNoProject = new PsiManager(null);

  private final Project myProject;
  private final SimpleModificationTracker myModificationTracker = new SimpleModificationTracker();

  protected PsiManager(Project project) {
    myProject = project;
  }

  public static PsiManager getInstance(Project project) {
    // A null project gets one shared manager here. The platform's getInstance needs a project.
    if (project == null) return ourNoProject;
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, PsiManager::new);
    }
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * Nothing shown here bumps this tracker, so its count never moves. The platform's tracker moves
   * on PSI changes.
   */
  public ModificationTracker getModificationTracker() {
    return myModificationTracker;
  }

  /**
   * A new item is made on each call; items for the same file are equal. The platform hands back
   * the same PSI file while it stays valid.
   */
  public PsiFile findFile(VirtualFile file) {
    return file == null || file.isDirectory() ? null : new Item(file);
  }

  public PsiDirectory findDirectory(VirtualFile file) {
    return file == null || !file.isDirectory() ? null : new Item(file);
  }

  private final class Item implements PsiFile, PsiDirectory {
    private final VirtualFile myFile;

    Item(VirtualFile file) {
      myFile = file;
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    public VirtualFile getVirtualFile() {
      return myFile;
    }

    @Override
    public String getName() {
      return myFile.getName();
    }

    @Override
    public boolean isDirectory() {
      return myFile.isDirectory();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Item && ((Item)o).myFile.equals(myFile);
    }

    @Override
    public int hashCode() {
      return myFile.hashCode();
    }

    /** A folder's icon, or the icon of the file's type. */
    @Override
    public javax.swing.Icon getIcon(int flags) {
      return myFile.isDirectory() ? com.intellij.icons.AllIcons.Nodes.Folder : myFile.getFileType().getIcon();
    }

    /** A file's language is its file type's, when the type is of a language, else plain text (ANY); a folder has none. */
    @Override
    public com.intellij.lang.Language getLanguage() {
      if (myFile.isDirectory()) return null;
      com.intellij.openapi.fileTypes.FileType type = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(myFile.getName());
      return type instanceof com.intellij.openapi.fileTypes.LanguageFileType languageType ? languageType.getLanguage() : com.intellij.lang.Language.ANY;
    }
  }
}
