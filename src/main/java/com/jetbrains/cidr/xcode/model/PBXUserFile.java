/*
 * Loads the per-user .pbxuser file next to the project's pbxproj file and keeps its objects by id.
 * findExtensionFor uses this to look up the user-file object that shares the id of an object from
 * the main project. Access is guarded by an RWAChecker: load needs write access, lookups check
 * read access, and finishLoading, lock and isModified forward to the checker. load leaves the
 * stored objects unchanged when the directory, the file or readable content is missing, or when
 * parsing fails.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.RWAMap;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.pbxproj.PbxReader;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXUserFile {
    @NotNull private final RWAChecker myRWAChecker;
    @NotNull private final PBXProjectFile myProjectFile;
    @NotNull private final RWAMap<PbxId, PBXObject> myObjects;

    public PBXUserFile(@NotNull final PBXProjectFile projectFile) {
        myRWAChecker = new RWAChecker();
        myProjectFile = projectFile;
        // The object map is created by the project file, so its kind is decided there.
        myObjects = myProjectFile.createRWAObjectsMap();
    }

    public void load() throws IOException {
        // Write access is checked before anything is read or replaced.
        myRWAChecker.checkWrite();

        VirtualFile xcodeprojDirectory = myProjectFile.getPBXProjFile().getParent();
        if(xcodeprojDirectory == null) {
            return;
        }
        // The file name is the current OS user name followed by ".pbxuser".
        VirtualFile userFile = xcodeprojDirectory.findChild(SystemProperties.getUserName() + ".pbxuser");
        if(userFile == null) {
            return;
        }

        CharSequence userFileContent;
        try {
            userFileContent = PBXProjectFile.loadFile(userFile);
        }
        catch(IOException e) {
            XCLog.LOG.warn("Cannot read PbxUser file", e);
            return;
        }

        try {
            // Parsing fills a local map first, so clear and putAll run only after readFile
            // succeeds. An invalid file therefore keeps the objects loaded earlier.
            LinkedHashMap<PbxId, PBXObject> objects = new LinkedHashMap<>();
            PbxReader.readFile(true, userFileContent, myProjectFile, objects);

            myObjects.clear();
            myObjects.putAll(objects);
        }
        catch(InvalidSpecException e) {
            // if file is invalid just skip it
            XCLog.LOG.warn("PbxUser file is invalid: " + userFile, e);
        }
    }

    void finishLoading() {
        // Clears the checker's modified flag after loading, so later isModified calls report only
        // changes made afterwards.
        myRWAChecker.resetModified();
    }

    void lock() {
        myRWAChecker.lock();
    }

    boolean isModified() {
        return myRWAChecker.isModified();
    }

    @NotNull
    public PBXProjectFile getProjectFile() {
        return myProjectFile;
    }

    @Nullable
    public PBXObject findById(@Nullable final PbxId id) {
        myRWAChecker.checkRead();

        // The read check runs even for a null id, which gives null without a map lookup.
        return id == null ? null : myObjects.get(id);
    }

    @Nullable
    public PBXObject findExtensionFor(@Nullable final PBXObject value) {
        // The extension is the user-file object whose id equals the given object's id. A null
        // object gives null.
        return value == null ? null : findById(value.getId());
    }
}
