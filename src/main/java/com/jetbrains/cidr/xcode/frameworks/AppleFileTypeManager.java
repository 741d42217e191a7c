/*
 * Application-level service that loads every Xcode file type and answers lookups by id, extension
 * or filename. The constructor gathers types in a fixed order: the bundled FileTypes.xml resource,
 * spec files in each SDK specs folder, then the .xcspec or .pbfilespec files the extensions
 * manager lists under "default". It then indexes them by id, exact extension, lower-cased
 * extension and filename pattern; when two types share a key, the one loaded later replaces the
 * earlier. The maps are read-only afterwards, and filename queries try patterns first and
 * extensions second.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;
import com.jetbrains.cidr.xcode.xcspec.XCSpecFile;
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class AppleFileTypeManager {

  @NotNull
  public static AppleFileTypeManager getInstance() {
    return ApplicationManager.getApplication().getService(AppleFileTypeManager.class);
  }

  @NotNull private final Map<String, AppleFileType> myIdToFileTypeMap;
  @NotNull private final Map<String, AppleFileType> myExtensionToFileTypeMap;
  /**
   * Keyed by the lower-cased extension, giving a case-insensitive fallback when the exact
   * extension has no entry.
   */
  @NotNull private final Map<String, AppleFileType> myLowerCaseExtensionToFileTypeMap;
  /**
   * When several patterns match one filename, the entry returned depends on this hash map's
   * iteration order rather than on load order.
   */
  @NotNull private final Map<Pattern, AppleFileType> myPatternToFileTypeMap;

  public AppleFileTypeManager() {
    final List<AppleFileType> fileTypes = new ArrayList<>();
    loadBundledSpecs(fileTypes);

    for (Path folder: AppleSdkManager.getSpecsFolders()) {
      // Each type keeps a reference to this manager even though the lookup maps are assigned only
      // at the end of this constructor.
      processSpecs(folder, fileTypes, specPlist -> new AppleFileType(specPlist, this));
    }

    for (XCSpecFile file: XcodeExtensionsManager.getInstance().getXCSpecFileList("default")) {
      loadSpecFileIfMatching(file.getPath(), fileTypes, specPlist -> new AppleFileType(specPlist, this));
    }

    final Map<String, AppleFileType> idToFileTypeMap = new HashMap<>();
    final Map<String, AppleFileType> extensionToFileTypeMap = new HashMap<>();
    final Map<String, AppleFileType> lowerCaseExtensionToFileTypeMap = new HashMap<>();
    final Map<Pattern, AppleFileType> patternToFileTypeMap = new HashMap<>();

    // A plain put means a later type replaces an earlier one under the same id, extension or
    // pattern.
    for (AppleFileType fileType : fileTypes) {
      idToFileTypeMap.put(fileType.getId(), fileType);
      for (String extension : fileType.getExtensions()) {
        extensionToFileTypeMap.put(extension, fileType);
        lowerCaseExtensionToFileTypeMap.put(StringUtil.toLowerCase(extension), fileType);
      }

      for (Pattern pattern : fileType.getFilenamePatterns()) {
        patternToFileTypeMap.put(pattern, fileType);
      }
    }
    myIdToFileTypeMap = Collections.unmodifiableMap(idToFileTypeMap);
    myExtensionToFileTypeMap = Collections.unmodifiableMap(extensionToFileTypeMap);
    myLowerCaseExtensionToFileTypeMap = Collections.unmodifiableMap(lowerCaseExtensionToFileTypeMap);
    myPatternToFileTypeMap = Collections.unmodifiableMap(patternToFileTypeMap);
  }

  private void loadBundledSpecs(List<AppleFileType> result) {
    // A missing resource loads nothing; a read error is logged as an error and construction
    // continues with the other sources.
    try (InputStream stream = getClass().getResourceAsStream("FileTypes.xml")) {
      if (stream != null) {
        final Plist plist = PlistDriver.readAnyFormatSafe(stream);
        if (plist != null) {
          result.addAll(SpecListHelper.readSpecs(plist, null, specPlist -> new AppleFileType(specPlist, this)));
        }
      }
    }
    catch (IOException e) {
      Logger.getInstance(AppleFileTypeManager.class).error(e);
    }
  }

  /**
   * Lists only the folder's direct entries and hands each to loadSpecFileIfMatching; an unreadable
   * folder logs a warning and adds nothing. It is generic so other spec kinds can reuse it with
   * their own factory.
   */
  public static <T> void processSpecs(final Path folder, final List<T> result, SpecListHelper.Factory<T> factory) {
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
      for (Path path : stream) {
        loadSpecFileIfMatching(path, result, factory);
      }
    }
    catch (IOException e) {
      XCLog.LOG.warn(e);
    }
  }


  /**
   * Suffixes are compared ignoring case, so "Foo.XCSPEC" is read too; .pbfilespec files are read
   * with a null kind, .xcspec files with "FileType", and any other file is skipped.
   */
  private static <T> void loadSpecFileIfMatching(Path pathname, List<T> result, SpecListHelper.Factory<T> factory) {
    final boolean isOldPlistSpec = StringUtil.endsWithIgnoreCase(pathname.getFileName().toString(), ".pbfilespec");
    if (isOldPlistSpec ||
          StringUtil.endsWithIgnoreCase(pathname.getFileName().toString(), ".xcspec")) {
      result.addAll(SpecListHelper.readSpecs(pathname, isOldPlistSpec ? null : "FileType", factory));
    }
  }

  @Nullable
  public AppleFileType findFileTypeById(@Nullable String id) {
    return id == null ? null : myIdToFileTypeMap.get(id);
  }

  @Nullable
  public AppleFileType findFileTypeByExtension(@Nullable String extension) {
    if (extension == null) {
      return null;
    }

    // The exact spelling is tried first; for "M", if no type declares "M", the lower-cased "m" is
    // looked up instead.
    final AppleFileType fileType = myExtensionToFileTypeMap.get(extension);
    return fileType != null ? fileType :myLowerCaseExtensionToFileTypeMap.get(StringUtil.toLowerCase(extension));
  }

  @Nullable
  public AppleFileType findFileTypeByFilename(@Nullable String filename) {
    if (filename == null) {
      return null;
    }

    // Each pattern must match the whole filename, not just part of it.
    for (Map.Entry<Pattern, AppleFileType> e : myPatternToFileTypeMap.entrySet()) {
      if (e.getKey().matcher(filename).matches()) {
        return e.getValue();
      }
    }

    // With no matching pattern the extension after the last dot decides; a name without one gives
    // an empty extension.
    final AppleFileType localSpecDefinedFileType = findFileTypeByExtension(
      FileUtilRt.getExtension(filename)
                                                                              );
    if (localSpecDefinedFileType != null) {
      return localSpecDefinedFileType;
    }
    return null;
  }

  @NotNull
  public String getSuitableFileTypeIdByFile(@Nullable Path path) {
    // A null path falls through to the "text" default.
    return getSuitableFileTypeIdByFilename(path != null ? path.getFileName().toString() : null,
                                           path != null && Files.isDirectory(path));
  }

  @NotNull
  @NonNls
  public String getSuitableFileTypeIdByFilename(@Nullable String filename, boolean isDirectory) {
    // The order is pattern match, extensionless directory as "folder", known extension, any other
    // directory as "folder", then "file." plus the extension; for an unknown file "data.xyz" this
    // yields "file.xyz" and for "README" it yields "text".
    if (filename != null) {
      for (Map.Entry<Pattern, AppleFileType> e : myPatternToFileTypeMap.entrySet()) {
        if (e.getKey().matcher(filename).matches()) {
          return e.getValue().getId();
        }
      }

      final String extension = FileUtilRt.getExtension(filename);
      // Checked before the extension lookup so an extensionless directory never resolves through
      // an empty extension.
      if (extension.isEmpty() && isDirectory) {
        return "folder";
      }
      final AppleFileType localSpecDefinedFileType = findFileTypeByExtension(extension);
      if (localSpecDefinedFileType != null) {
        return localSpecDefinedFileType.getId();
      }

      if (isDirectory) {
        return "folder";
      }

      if (!StringUtil.isEmptyOrSpaces(extension)) {
        return "file." + extension;
      }
    }
    return "text";
  }

  /**
   * These predicates return false whenever no type matches the filename.
   */
  public boolean isTextFile(@Nullable String filename) {
    final AppleFileType fileType = findFileTypeByFilename(filename);
    return fileType != null && fileType.isTextFile();
  }

  public boolean isSourceCodeFile(@Nullable String filename) {
    final AppleFileType fileType = findFileTypeByFilename(filename);
    return fileType != null && fileType.isSourceCode();
  }

  public boolean isHeaderFile(@Nullable String filename) {
    final AppleFileType fileType = findFileTypeByFilename(filename);
    return fileType != null && fileType.isHeader();
  }

  /**
   * Only directories qualify; the name is resolved like any filename and must map to a
   * framework-wrapper type.
   */
  public boolean isFramework(@Nullable VirtualFile file) {
    if (file != null && file.isDirectory()) {
      final AppleFileType fileType = findFileTypeByFilename(file.getName());
      if (fileType != null && fileType.isFrameworkWrapper()) {
        return true;
      }
    }
    return false;
  }
}
