/*
 * Fills maps that the caller owns while the VFS walks a root folder; it keeps no results of its
 * own. For each file it derives the set of targets from the owning, excluded and reassigned
 * targets, and records file and target in both directions. It also copies that path's compiler
 * arguments, counts the visit and groups the file by name. Because the maps are shared, reusing
 * them across several roots accumulates results.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the files under a synchronized root folder and records which targets each belongs to: the
 * targets owning the folder less those whose exception set excludes the file, plus those whose
 * exception set assigns it; and the extra compiler flags set for a file.
 */
final class PBXProjectFileClosure2 extends VirtualFileVisitor<Void> {
  private final PBXProjectFile myProjectFile;
  private final VirtualFile myRoot;
  /**
   * Keys are paths relative to the root with '/' separators. A key covers the path itself and,
   * read as a folder, everything below it.
   */
  private final Map<String, List<PBXTarget>> myExcludedPaths;
  private final Map<String, List<PBXTarget>> myReassignedPaths;
  private final Set<PBXTarget> myOwningTargets;
  private final Map<String, List<Pair<PBXTarget, String>>> myCompilerArgumentsMap;
  private final Map<VirtualFile, List<Pair<PBXTarget, String>>> myFileToCompilerArgumentsMap;
  private final Map<VirtualFile, List<PBXTarget>> myFileToTargetMap;
  private final Map<PBXTarget, List<VirtualFile>> myTargetToFileMap;
  private final Map<VirtualFile, Integer> myAllFiles;
  private final Map<String, List<VirtualFile>> myNameToFile;

  PBXProjectFileClosure2(@NotNull PBXProjectFile projectFile,
                         @NotNull Option[] options,
                         @NotNull VirtualFile root,
                         @NotNull Map<String, List<PBXTarget>> excludedPaths,
                         @NotNull Map<String, List<PBXTarget>> reassignedPaths,
                         @NotNull Set<PBXTarget> owningTargets,
                         @NotNull Map<String, List<Pair<PBXTarget, String>>> compilerArgumentsMap,
                         @NotNull Map<VirtualFile, List<Pair<PBXTarget, String>>> fileToCompilerArgumentsMap,
                         @NotNull Map<VirtualFile, List<PBXTarget>> fileToTargetMap,
                         @NotNull Map<PBXTarget, List<VirtualFile>> targetToFileMap,
                         @NotNull Map<VirtualFile, Integer> allFiles,
                         @NotNull Map<String, List<VirtualFile>> nameToFile) {
    super(options);
    myProjectFile = projectFile;
    myRoot = root;
    myExcludedPaths = excludedPaths;
    myReassignedPaths = reassignedPaths;
    myOwningTargets = owningTargets;
    myCompilerArgumentsMap = compilerArgumentsMap;
    myFileToCompilerArgumentsMap = fileToCompilerArgumentsMap;
    myFileToTargetMap = fileToTargetMap;
    myTargetToFileMap = targetToFileMap;
    myAllFiles = allFiles;
    myNameToFile = nameToFile;
  }

  @NotNull
  @Override
  public Result visitFileEx(@NotNull VirtualFile file) {
    // The root and its folders are only walked through; only files are recorded.
    if (file.equals(myRoot) || file.isDirectory()) return CONTINUE;
    final String relativePath = VfsUtilCore.getRelativePath(file, myRoot, '/');
    // A file with no path relative to the root is skipped.
    if (relativePath == null) return CONTINUE;

    // The LinkedHashSet keeps the owning-target order and drops duplicates. Exclusions are applied
    // before reassignments, so a target both excluded and reassigned keeps the file. Example:
    // owners {A,B}, B excluded, C reassigned gives {A,C}.
    final Set<PBXTarget> targets = new LinkedHashSet<>(myOwningTargets);
    targets.removeAll(collect(myExcludedPaths, relativePath));
    targets.addAll(collect(myReassignedPaths, relativePath));

    for (PBXTarget target : targets) {
      // The lists are only appended to, so a file visited twice with the same maps lists its
      // targets twice; myAllFiles counts such visits.
      myFileToTargetMap.computeIfAbsent(file, f -> new ArrayList<>()).add(target);
      myTargetToFileMap.computeIfAbsent(target, t -> new ArrayList<>()).add(file);
    }
    // Compiler arguments match the exact relative path only, not a containing folder.
    final List<Pair<PBXTarget, String>> arguments = myCompilerArgumentsMap.get(relativePath);
    if (arguments != null) {
      myFileToCompilerArgumentsMap.computeIfAbsent(file, f -> new ArrayList<>()).addAll(arguments);
    }

    final Integer count = myAllFiles.get(file);
    myAllFiles.put(file, count == null ? 1 : count + 1);
    final List<VirtualFile> sameName = myNameToFile.computeIfAbsent(file.getName(), n -> new ArrayList<>());
    // The contains check keeps each file once in its same-name list.
    if (!sameName.contains(file)) sameName.add(file);
    return CONTINUE;
  }

  /**
   * The targets listed for the path itself or for a folder that holds it.
   */
  @NotNull
  private static List<PBXTarget> collect(@NotNull Map<String, List<PBXTarget>> pathMap, @NotNull String relativePath) {
    final List<PBXTarget> result = new ArrayList<>();
    pathMap.forEach((path, targets) -> {
      // Appending '/' makes "Src" match "Src/a.m" but not "SrcExtra/a.m".
      final String folder = path.endsWith("/") ? path : path + "/";
      if (relativePath.equals(path) || relativePath.startsWith(folder)) {
        result.addAll(targets);
      }
    });
    return result;
  }
}
