/*
 * Describes one Xcode file type read from a spec property list: the constructor copies the
 * identifier, an optional base type id, the optional flags, the language, extensions, filename
 * patterns, MIME types and build-phase injections. Most boolean queries answer from the type's own
 * flag when the plist set it and otherwise ask the base type, found by id through the owning
 * manager, ending in false when there is no base. The base lookup goes through the manager's id
 * map, so inherited answers only resolve once the manager has finished building its maps. Only the
 * text-file answer is cached.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppleFileType {
  @Deprecated
  @ApiStatus.Internal
  @NonNls public static final String XCDATAMODELD = "wrapper.xcdatamodeld";
  @NonNls public static final String TEXT = "text";
  @NonNls public static final String FOLDER = "folder";
  @NonNls public static final String ASSET_CATALOG = "folder.assetcatalog";
  @NonNls public static final String SOURCECODE_OBJCPP = "sourcecode.cpp.objcpp";
  @NonNls public static final String SOURCECODE_CPP = "sourcecode.cpp.cpp";
  @NonNls public static final String SOURCECODE_C = "sourcecode.c.c";
  @NonNls public static final String SOURCECODE_SWIFT = "sourcecode.swift";
  @NonNls public static final String SOURCECODE_OBJC = "sourcecode.c.objc";
  @NonNls public static final String SOURCECODE_GLSL = "sourcecode.glsl";

  /**
   * Resolves myBasedOn to a base type on every inherited query; nothing about the base is stored
   * here.
   */
  @NotNull private final AppleFileTypeManager myManager;

  @NotNull private final String myId;
  @Nullable private final String myBasedOn;
  /**
   * Each of these Boolean flags is tri-state: null means the plist lacks the key, so the answer is
   * taken from the base type instead.
   */
  @Nullable private final Boolean myIsTextFile;
  @Nullable private final Boolean myIsSourceCode;
  @Nullable private final Boolean myIsPlist;
  @Nullable private final Boolean myIncludeInIndex;
  @Nullable private final Boolean myIsFrameworkWrapper;
  @Nullable private final Boolean myIsProjectWrapper;
  @Nullable private final Boolean myIsFolder;
  @Nullable private final Boolean myIsLibrary;
  @Nullable private final Boolean myIsApplication;
  /**
   * Set from the identifier alone, not from a plist key, and isApplicationExtension returns it
   * without consulting the base type.
   */
  @Nullable private final boolean myIsApplicationExtension;
  @Nullable private final Boolean myIsExecutable;
  @Nullable private final Boolean myIsWrapperFolder;
  @Nullable private final Boolean myCodeSignOnCopy;
  @Nullable private final Boolean myRemoveHeadersOnCopy;
  @Nullable private final Boolean myValidateOnCopy;
  @Nullable private final String myLanguage;
  @NotNull private final List<String> myExtensions;
  @NotNull private final List<Pattern> myFilenamePatterns;
  @NotNull private final List<String> myMimeTypes;
  @NotNull private final List<Dictionary> myBuildPhaseInjectionsWhenEmbedding;

  /**
   * Null until the first isTextFile call; volatile so a value stored by one thread is seen by
   * others, and concurrent first calls may each compute it.
   */
  private volatile Boolean myIsTextCache;

  AppleFileType(@NotNull Plist plist, @NotNull AppleFileTypeManager manager) {
    myManager = manager;

    myId = plist.getNotNullString("Identifier");
    myBasedOn = plist.getString("BasedOn");
    myIsTextFile = plist.getBoolean("IsTextFile");
    myIsSourceCode = plist.getBoolean("IsSourceCode");
    myIncludeInIndex = plist.getBoolean("IncludeInIndex");
    myIsFrameworkWrapper = plist.getBoolean("IsFrameworkWrapper");
    myIsProjectWrapper = plist.getBoolean("IsProjectWrapper");
    myIsFolder = plist.getBoolean("IsFolder");
    myIsWrapperFolder = plist.getBoolean("IsWrapperFolder");
    myIsApplication = plist.getBoolean("IsApplication");
    // Only the type whose identifier is exactly "wrapper.app-extension" gets true here.
    myIsApplicationExtension = "wrapper.app-extension".equals(myId);
    myIsExecutable = plist.getBoolean("IsExecutable");
    myIsLibrary = plist.getBoolean("IsLibrary");
    myCodeSignOnCopy = plist.getBoolean("CodeSignOnCopy");
    myRemoveHeadersOnCopy = plist.getBoolean("RemoveHeadersOnCopy");
    myValidateOnCopy = plist.getBoolean("ValidateOnCopy");
    myLanguage = plist.getString("Language");
    // Stored as TRUE or null, never FALSE, so a type whose own language is not the plist language
    // still inherits isPlist from its base.
    myIsPlist = "xcode.lang.plist".equals(myLanguage) ? Boolean.TRUE : null;
    // Absent keys give an empty list, so the getters never return null.
    myExtensions = Collections.unmodifiableList(plist.getAttributeList("Extensions", String.class, Collections.emptyList()));
    myBuildPhaseInjectionsWhenEmbedding =
      Collections.unmodifiableList(plist.getAttributeList("BuildPhaseInjectionsWhenEmbedding", Dictionary.class, Collections.emptyList()));

    // Each entry is compiled twice, once as a regular expression and once as an Ant-style glob,
    // and a form that fails to compile is silently dropped, so one entry yields zero, one or two
    // patterns; for example "*.foo" is not a valid regex because of the leading '*', so only its
    // glob form is kept.
    final List<String> filenamePatterns = plist.getAttributeList("FilenamePatterns", String.class, Collections.emptyList());
    ArrayList<Pattern> patterns = new ArrayList<>();
    for (String filenamePattern : filenamePatterns) {
      try {
        patterns.add(Pattern.compile(filenamePattern));
      }
      catch (Exception ignore) {
      }

      // Also try the pattern as an Ant-style glob
      try {
        patterns.add(Pattern.compile(FileUtil.convertAntToRegexp(filenamePattern)));
      }
      catch (Exception ignore) {
      }
    }
    // Drops spare capacity since the list is kept for the manager's lifetime; with no patterns the
    // shared empty list is stored instead.
    patterns.trimToSize();
    myFilenamePatterns = patterns.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(patterns);
    myMimeTypes = Collections.unmodifiableList(plist.getAttributeList("MIMETypes", String.class, Collections.emptyList()));
  }

  @NotNull
  public String getId() {
    return myId;
  }

  /**
   * Returns null when BasedOn is absent or names an id the manager does not know.
   */
  @Nullable
  public AppleFileType getBaseType() {
    return myManager.findFileTypeById(myBasedOn);
  }

  public boolean isSourceCode() {
    return myIsSourceCode != null ? myIsSourceCode : isSourceCodeImpl();
  }

  private boolean isSourceCodeImpl() {
    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isSourceCode();
  }

  public boolean isPlist() {
    return myIsPlist != null ? myIsPlist : isPlistImpl();
  }

  private boolean isPlistImpl() {
    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isPlist();
  }

  /**
   * Computed once and then served from myIsTextCache, since the answer may walk the whole base
   * chain.
   */
  public boolean isTextFile() {
    if (myIsTextCache == null) {
      myIsTextCache = computeIsTextFile();
    }
    return myIsTextCache;
  }

  /**
   * Precedence is the explicit IsTextFile flag, then the MIME types, then the base type; a
   * non-empty MIME list decides alone, so ["image/png"] yields false even when the base type is
   * text, while ["text/plain"] or ["application/json"] yields true.
   */
  private boolean computeIsTextFile() {
    if (myIsTextFile != null) {
      return myIsTextFile;
    }

    if (!myMimeTypes.isEmpty()) {
      for (String type : myMimeTypes) {
        if (type.startsWith("text/") ||
            "application/json".equals(type)
        ) {
          return true;
        }
      }
      return false;
    }
    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isTextFile();
  }

  /**
   * A header is source code that is not included in the index; for example a type inheriting
   * IsSourceCode true from its base but declaring IncludeInIndex false counts as a header.
   */
  public boolean isHeader() {
    return isSourceCode() && !isIncludeInIndex();
  }

  /**
   * Follows the same own-flag-then-base rule as the public flags and is reached only through
   * isHeader.
   */
  private boolean isIncludeInIndex() {
    if (myIncludeInIndex != null) {
      return myIncludeInIndex;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isIncludeInIndex();
  }

  /**
   * An explicit value wins even when false, so a derived type can turn off a flag its base sets;
   * the same rule holds for each flag getter below.
   */
  public boolean isFrameworkWrapper() {
    if (myIsFrameworkWrapper != null) {
      return myIsFrameworkWrapper;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isFrameworkWrapper();
  }

  public boolean isLibrary() {
    if (myIsLibrary != null) {
      return myIsLibrary;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isLibrary();
  }

  public boolean isApplication() {
    if (myIsApplication != null) {
      return myIsApplication;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isApplication();
  }

  public boolean isApplicationExtension() {
    return myIsApplicationExtension;
  }

  public boolean isExecutable() {
    if (myIsExecutable != null) {
      return myIsExecutable;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isExecutable();
  }

  public boolean isFolder() {
    if (myIsFolder != null) {
      return myIsFolder;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isFolder();
  }

  public boolean isWrapperFolder() {
    if (myIsWrapperFolder != null) {
      return myIsWrapperFolder;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isWrapperFolder();
  }

  public boolean isProjectWrapper() {
    if (myIsProjectWrapper != null) {
      return myIsProjectWrapper;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.isProjectWrapper();
  }

  public boolean getCodeSignOnCopy() {
    if (myCodeSignOnCopy != null) {
      return myCodeSignOnCopy;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.getCodeSignOnCopy();
  }

  public boolean getRemoveHeadersOnCopy() {
    if (myRemoveHeadersOnCopy != null) {
      return myRemoveHeadersOnCopy;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.getRemoveHeadersOnCopy();
  }

  public boolean getValidateOnCopy() {
    if (myValidateOnCopy != null) {
      return myValidateOnCopy;
    }

    final AppleFileType baseType = getBaseType();
    return baseType != null && baseType.getValidateOnCopy();
  }

  @Nullable
  public String getLanguage() {
    return myLanguage;
  }

  @NotNull
  public List<String> getExtensions() {
    return myExtensions;
  }

  @NotNull
  public List<Pattern> getFilenamePatterns() {
    return myFilenamePatterns;
  }

  @NotNull
  public List<Dictionary> getBuildPhaseInjectionsWhenEmbedding() {
    return myBuildPhaseInjectionsWhenEmbedding;
  }

  /**
   * Prints the id, followed by the base id in parentheses when one is set, so a type X based on Y
   * prints "X(Y)".
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(myId);
    if (myBasedOn != null) {
      builder.append("(").append(myBasedOn).append(")");
    }
    return builder.toString();
  }
}
