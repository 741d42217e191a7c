/*
 * Base for objects stored in a project file: it keeps the owning file and a PbxId alongside the
 * attribute dictionary it extends. The constructor writes the concrete subclass's simple name as
 * isa, which getKind and getComment read back. Equality is identity, with the identity hash
 * cached, and toString renders the object through PbxWriter.
 */
package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.pbxproj.PbxWriter;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXObject extends PBXDictionary {

    /**
     * Orders by id, passing a null id for a null object so that PbxId.COMPARATOR decides where
     * nulls sort.
     */
    public static final Comparator<PBXObject> ID_COMPARATOR = (o1, o2) -> PbxId.COMPARATOR.compare(o1 == null ? null : o1.getId(), o2 == null ? null : o2.getId());

    @NotNull private final PBXProjectFile myFile;
    /**
     * Holds PbxId.NONE until setId assigns an id; volatile, so a newly set id is seen by other
     * threads.
     */
    @NotNull private volatile PbxId myId = PbxId.NONE;
    /**
     * -1 marks "not yet computed"; if identityHashCode itself returns -1 it is just recomputed
     * each call, yielding the same value.
     */
    private int hashCodeCache = -1;

    public PBXObject(@NotNull PBXProjectFile file) {
        super(file);

        myFile = file;
        final Class<?> cls = getClass();
        // Only subclasses record isa here; a plain PBXObject gets no isa from the constructor.
        if (cls != PBXObject.class) {
            setAttribute("isa", cls.getSimpleName());
        }
    }

    @NotNull
    public PBXProjectFile getFile() { return myFile; }

    @Nullable
    public String getKind() { return getKind(this); }

    @Nullable
    public static String getKind(@Nullable PBXDictionary dict) {
        return dict == null ? null : dict.getAttribute("isa", String.class);
    }

    @NotNull
    public PbxId getId() { return myId; }

    public void setId(@NotNull final PbxId id) { myId = id; }

    @Nullable
    @NonNls
    public String getComment() {
        String result = getString("name", null);
        // Falls back from name to isa, so an unnamed PBXGroup is commented as "PBXGroup".
        if (result == null) result = getString("isa", null);
        return result;
    }

    @NotNull
    public ObjectReference createReference() {
        return new ObjectReference(myId, myFile);
    }

    public boolean accept(@NotNull final PbxObjectVisitor visitor) {
        return visitor.visitObject(this);
    }

    @Nullable
    public PBXObject getUserExtension() {
        // Looks up this object's counterpart in the project file's user file.
        return myFile.getUserFile().findExtensionFor(this);
    }

    @Override
    public String toString() {
        return getDebugString();
    }

    @NotNull
    public String getDebugString() {
        final PbxWriter writer = new PbxWriter();
        writer.writeObject(this, true);
        return writer.getResult();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality: two objects with the same id and attributes are still unequal.
        return this == obj;
    }

    @Override
    public int hashCode() {
        final int cache = hashCodeCache;
        if (cache == -1) {
            return hashCodeCache = System.identityHashCode(this);
        }
        return cache;
    }
}
