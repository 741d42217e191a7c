/*
 * Root project object: it resolves its main group, configuration list and target list from
 * attributes, and reads and writes fields inside the nested attributes dictionary. User build
 * settings come from this object's counterpart in the user file. Per-target attributes are looked
 * up under attributes, then TargetAttributes, keyed by the target's id string. Missing
 * dictionaries fall back to EMPTY_DICTIONARY when only reading.
 */
package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXProject extends PBXObject {

    public PBXProject(final PBXProjectFile file) {
        super(file);
    }

    @Override
    public String getComment() {
        // A fixed comment replaces the name-or-isa fallback of the base class.
        return "Project object";
    }

    @Nullable
    public PBXGroup getMainGroup() {
        return resolveAttribute("mainGroup", PBXGroup.class);
    }

    @NotNull
    public XCConfigurationList getBuildConfigurationList() {
        // Resolved as not-null, so the two build configuration methods below rely on the list
        // existing.
        return resolveNotNullAttribute("buildConfigurationList", XCConfigurationList.class);
    }

    @NotNull
    public List<XCBuildConfiguration> getBuildConfigurations() {
        return getBuildConfigurationList().getConfigurations();
    }

    @Nullable
    public XCBuildConfiguration findBuildConfiguration(@Nullable String name) {
        return getBuildConfigurationList().findConfiguration(name);
    }

    @NotNull
    public List<PBXTarget> getTargets() {
        return resolveAttributeList("targets", PBXTarget.class);
    }

    @NotNull
    public Dictionary getUserBuildSettings() {
        final PBXObject userExtension = getUserExtension();
        // A missing user extension and an extension without userBuildSettings both yield
        // EMPTY_DICTIONARY.
        return userExtension == null
                ? Dictionary.EMPTY_DICTIONARY
                : userExtension.getDictionary("userBuildSettings", Dictionary.EMPTY_DICTIONARY);
    }

    @Nullable
    public String getOrganizationName() {
        return getAttributesDictionary().tryGetString("ORGANIZATIONNAME");
    }

    public void setOrganizationName(@Nullable final String organizationName) {
        setProjectAttribute("ORGANIZATIONNAME", organizationName);
    }

    @Nullable
    public String getClassPrefix() {
        return getAttributesDictionary().tryGetString("CLASSPREFIX");
    }

    public void setClassPrefix(@Nullable final String prefix) {
        setProjectAttribute("CLASSPREFIX", prefix);
    }

    @NotNull
    private Dictionary getAttributesDictionary() {
        return getDictionary("attributes", Dictionary.EMPTY_DICTIONARY);
    }

    private void setProjectAttribute(@NotNull String attribute, @Nullable Object value) {
        // A fresh PBXDictionary is created when attributes is absent, so the first setter call
        // builds the dictionary.
        final Dictionary attributes = getDictionary("attributes", new PBXDictionary(getFile()));
        attributes.setAttribute(attribute, value);
        // An emptied dictionary is stored as null: after setClassPrefix(null) when CLASSPREFIX was
        // the only entry, attributes is set to null rather than to an empty dictionary.
        setAttribute("attributes", attributes.isEmpty() ? null : attributes);
    }

    @Nullable
    private PBXDictionary getTargetAttributesDictionary() {
        return getAttributesDictionary().getAttribute("TargetAttributes", PBXDictionary.class);
    }

    @Nullable
    PBXDictionary getTargetAttributes(@NotNull final PBXTarget target) {
        final PBXDictionary targetAttributes = getTargetAttributesDictionary();
        // Null when there is no TargetAttributes dictionary or no entry under the target's id
        // string.
        return targetAttributes != null
               ? targetAttributes.getAttribute(target.getId().asString(), PBXDictionary.class)
               : null;
    }
}
