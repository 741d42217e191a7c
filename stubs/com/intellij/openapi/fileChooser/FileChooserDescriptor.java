// Stand-in for the host platform's FileChooserDescriptor: what a file chooser accepts (files, folders, jars,
// several at once) and an optional filter on files.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private final boolean myChooseJars;
  private final boolean myChooseJarsAsFiles;
  private final boolean myChooseJarContents;
  private final boolean myChooseMultiple;
  private Predicate<? super VirtualFile> myFileFilter;
  private String myTitle = "";
  private String myDescription = "";

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
    myChooseJars = chooseJars;
    myChooseJarsAsFiles = chooseJarsAsFiles;
    myChooseJarContents = chooseJarContents;
    myChooseMultiple = chooseMultiple;
  }

  protected FileChooserDescriptor(FileChooserDescriptor d) {
    this(d.myChooseFiles, d.myChooseFolders, d.myChooseJars, d.myChooseJarsAsFiles, d.myChooseJarContents, d.myChooseMultiple);
    myFileFilter = d.myFileFilter;
    myTitle = d.myTitle;
    myDescription = d.myDescription;
  }

  public boolean isChooseFiles() {
    return myChooseFiles;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  public boolean isChooseMultiple() {
    return myChooseMultiple;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  /** Sets the title and returns this same descriptor (so a subclass keeps its overrides). */
  public FileChooserDescriptor withTitle(String title) {
    setTitle(title);
    return this;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  /** A copy that also lets through only the files (not folders) the filter accepts. */
  public FileChooserDescriptor withFileFilter(Predicate<? super VirtualFile> filter) {
    FileChooserDescriptor copy = new FileChooserDescriptor(this);
    copy.myFileFilter = filter;
    return copy;
  }

  /** Whether the file may be chosen: a folder when folders may be, a file when files may be and the filter lets it through. */
  public boolean isFileSelectable(VirtualFile file) {
    if (file == null || !file.exists()) return false;
    if (file.isDirectory()) return myChooseFolders;
    return myChooseFiles && (myFileFilter == null || myFileFilter.test(file));
  }
}
