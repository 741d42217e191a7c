/*
 * Models a build target of a project file: its name, build configurations, dependencies, build
 * phases and the files those phases reference. All phase queries go through getBuildPhases(type,
 * condition), which filters the resolved buildPhases list by phase type and an optional predicate.
 * getBuildFiles flattens the files of the matching phases, and collectPhaseReferences maps those
 * build files to their file references under a second optional filter. Source files join
 * sources-phase references with the files of synchronized groups that the project file maps to
 * this target. The kind checks return false and getBuildSystem returns null at this level.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PBXTarget extends PBXContainerItem {
    /**
     * Shared zero-length array for callers that need an empty PBXTarget[].
     */
    public static final PBXTarget[] EMPTY_ARRAY = new PBXTarget[0];

    public PBXTarget(PBXProjectFile file) {
        super(file);
    }

    public boolean isExecutable() { return false; }

    public boolean isTool() { return false; }

    public boolean isApplication() { return false; }

    public boolean isApplicationExtension() { return false; }

    public boolean isFramework() { return false; }

    public boolean isStaticLibrary() { return false; }

    public boolean isXCTestTests() { return false; }

    public boolean isXCUITestTests() { return false; }

    /**
     * Combines the two test checks, so it follows whatever those two methods return.
     */
    public boolean isAnyXCTestTests() { return isXCTestTests() || isXCUITestTests(); }

    @NotNull @NlsSafe
    public String getName() {
        return getNotNullAttribute("name", String.class);
    }

    @NotNull
    public String getProjectName() {
        // The project name comes from the owning project file, not from an attribute of the
        // target.
        return getFile().getName();
    }

    @Deprecated
    @NotNull
    public String getProductName() {
        return getNotNullAttribute("productName", String.class);
    }

    @NotNull
    public XCConfigurationList getBuildConfigurationList() {
        return resolveNotNullAttribute("buildConfigurationList", XCConfigurationList.class);
    }

    @NotNull
    public List<XCBuildConfiguration> getBuildConfigurations() {
        return getBuildConfigurationList().getConfigurations();
    }

    @Nullable
    public XCBuildConfiguration findBuildConfiguration(@Nullable final String name) {
        return getBuildConfigurationList().findConfiguration(name);
    }

    @Nullable
    public XCBuildConfiguration getPreferredConfiguration() {
        // The default configuration wins only if it is a debug configuration. Otherwise the first
        // debug configuration in list order is used. For example, a default "Release" with the
        // list [Release, Debug] gives Debug.
        final XCBuildConfiguration selected = getBuildConfigurationList().getDefaultConfiguration();
        if(selected != null && selected.isDebug()) {
            return selected;
        }

        for( XCBuildConfiguration config : getBuildConfigurations() ) {
            if( config.isDebug() ) {
                return config;
            }
        }

        // When no configuration is debug, this falls back to the default, which may be null.
        return selected;
    }

    @NotNull
    public List<PBXTargetDependency> getDependencies() {
        return resolveAttributeList("dependencies", PBXTargetDependency.class);
    }

    @NotNull
    public List<PBXTarget> getResolvedDependencies() {
        // Dependencies whose target does not resolve are dropped by mapNotNull rather than
        // returned as nulls.
        return ContainerUtil.mapNotNull(getDependencies(), PBXTargetDependency::resolveTarget);
    }

    @Nullable
    private PBXDictionary findTargetAttributes() {
        // Per-target attributes are kept on the project object and keyed by this target, not
        // stored in the target's own dictionary.
        return getFile().getProjectObject().getTargetAttributes(this);
    }

    @Nullable
    public PBXTarget getTestHost() {
        PBXDictionary targetAttributes = findTargetAttributes();
        // The test host is the TestTargetID entry of those attributes, resolved to a target. It is
        // null when the target has no attributes entry.
        return targetAttributes != null ? targetAttributes.resolveAttribute("TestTargetID", PBXTarget.class)
                                        : null;
    }

    @NotNull
    public List<PBXBuildRule> getBuildRules() {
        return resolveAttributeList("buildRules", PBXBuildRule.class);
    }

    @NotNull
    public List<PBXBuildPhase> getBuildPhases() {
        return resolveAttributeList("buildPhases", PBXBuildPhase.class);
    }

    @Nullable
    public PBXBuildPhase getBuildPhase( @Nullable PBXBuildPhase.PhaseType type ) {
        // Returns the first matching phase in buildPhases order, or null when none match.
        return ContainerUtil.getFirstItem(getBuildPhases(type));
    }

    @NotNull
    public List<PBXBuildPhase> getBuildPhases( @Nullable PBXBuildPhase.PhaseType type ) {
        return getBuildPhases(type, null);
    }

    @NotNull
    public List<PBXBuildPhase> getBuildPhases( @Nullable PBXBuildPhase.PhaseType type, @Nullable Condition<PBXBuildPhase> condition ) {
        final List<PBXBuildPhase> phaseList = new SmartList<>();
        for (PBXBuildPhase phase : getBuildPhases()) {
            // A null type matches every phase and a null condition accepts every phase, so (null,
            // null) returns all phases in order.
            if ((type == null || type.equals(phase.getType())) && (condition == null || condition.value(phase))) {
                phaseList.add(phase);
            }
        }
        // The result is a read-only view over a newly built list.
        return Collections.unmodifiableList(phaseList);
    }

    @NotNull
    public List<PBXBuildPhase> getCopyFilesPhases(@Nullable PBXCopyFilesBuildPhase.DestinationType destinationType) {
        // A null destination type gives a null condition, so every copy-files phase is returned.
        return getBuildPhases(PBXBuildPhase.Type.COPY_FILES, destinationTypeCondition(destinationType));
    }

    @NotNull
    public List<XCSwiftPackageProductDependency> getSwiftPackageProductDependencies() {
        return resolveAttributeList("packageProductDependencies", XCSwiftPackageProductDependency.class);
    }

    @Nullable
    private static Condition<PBXBuildPhase> destinationTypeCondition( @Nullable final PBXCopyFilesBuildPhase.DestinationType type ) {
        // A null type means no filter at all. Otherwise, phases that are not
        // PBXCopyFilesBuildPhase are rejected before their destination is compared.
        if (type == null) return null;
        return phase -> phase instanceof PBXCopyFilesBuildPhase && type.equals(((PBXCopyFilesBuildPhase)phase).getDestinationType());
    }

    @NotNull
    public List<PBXBuildFile> getBuildFiles( @SuppressWarnings("SameParameterValue") @Nullable PBXBuildPhase.PhaseType phaseType ) {
        return getBuildFiles(phaseType, null);
    }

    @NotNull
    public List<PBXBuildFile> getBuildFiles( @Nullable PBXBuildPhase.PhaseType phaseType, @Nullable Condition<PBXBuildPhase> phaseCondition ) {
        // Files are concatenated in phase order, keeping each phase's own file order.
        return ContainerUtil.flatMap(getBuildPhases(phaseType, phaseCondition), PBXBuildPhase::getFiles);
    }

    @NotNull
    public List<PBXReference> getSources() {
        return collectPhaseReferences(PBXBuildPhase.Type.SOURCES, null, null);
    }

    @NotNull
    public List<VirtualFile> getSourceFiles() {
        return getSourceFiles(null);
    }

    @NotNull
    public List<VirtualFile> getSourceFiles(@Nullable final BuildSettingsProvider buildSettings) {
        // Without build settings each reference is resolved with findFile(). With them it is
        // resolved with findFile(buildSettings). References that find no file are dropped.
        List<VirtualFile> filesFromSourcesPhase = ContainerUtil.mapNotNull(getSources(), reference -> buildSettings == null ? reference.findFile() : reference.findFile(buildSettings));
        List<VirtualFile> filesFromSynchronizedGroups = getSourceFilesUnderSynchronizedGroups();
        // Files from the sources phase come first, followed by files from synchronized groups.
        return ContainerUtil.concat(filesFromSourcesPhase, filesFromSynchronizedGroups);
    }

    @NotNull
    private List<VirtualFile> getSourceFilesUnderSynchronizedGroups() {
        final AppleFileTypeManager fileTypeManager = AppleFileTypeManager.getInstance();
        // Takes the files the project file maps to this target, or none if the target has no
        // entry. A file is kept only if its name counts as source code and not as a header.
        return ContainerUtil.filter(
                getFile().getTargetToSynchronizedFilesMap().getOrDefault(this, Collections.emptyList()),
                (file) -> fileTypeManager.isSourceCodeFile(file.getName()) && !fileTypeManager.isHeaderFile(file.getName())
        );
    }

    public List<PBXReference> getHeaders(boolean includeProjectHeaders) {
        return collectPhaseReferences(PBXBuildPhase.Type.HEADERS,
                null,
                includeProjectHeaders ? null : pair -> {
                    @NonNls String attrs = pair.first.getStringSetting("ATTRIBUTES");
                    return attrs != null && (attrs.contains("Public") || attrs.contains("Private"));
                });
    }

    public List<PBXReference> getCopyFiles() {
        // A null destination type collects references from every copy-files phase.
        return getCopyFiles(null);
    }

    public List<PBXReference> getCopyFiles(@Nullable PBXCopyFilesBuildPhase.DestinationType type) {
        return collectPhaseReferences(PBXBuildPhase.Type.COPY_FILES, destinationTypeCondition(type), null);
    }

    @NotNull
    public List<PBXReference> getFrameworksAndLibraries() {
        return collectPhaseReferences( PBXBuildPhase.Type.FRAMEWORKS,
                                       null,
                                       null );
    }

    @NotNull
    public List<PBXReference> getFrameworks() {
        return collectPhaseReferences( PBXBuildPhase.Type.FRAMEWORKS,
                                       null,
                                       pair -> pair.second.isFramework() );
    }

    @NotNull
    public List<PBXFileSystemSynchronizedRootGroup> getSynchronizedGroups() {
        return resolveAttributeList("fileSystemSynchronizedGroups", PBXFileSystemSynchronizedRootGroup.class);
    }

    @NotNull
    private List<PBXReference> collectPhaseReferences(
            @Nullable PBXBuildPhase.PhaseType phaseType,
            @Nullable Condition<PBXBuildPhase> phaseCondition,
            @Nullable Condition<Pair<PBXBuildFile, PBXReference>> referenceCondition ) {

        // Build files are taken from the phases that match both the phase type and the phase
        // condition.
        final List<PBXBuildFile> buildFiles = getBuildFiles(phaseType, phaseCondition);
        final List<PBXReference> referenceList = new ArrayList<>(buildFiles.size());

        for (PBXBuildFile buildFile : buildFiles) {
            PBXReference ref = buildFile.getFileRef();
            // Build files without a file reference are skipped. referenceCondition sees both the
            // build file and its reference, so it can test build-file settings as well.
            if (ref != null && (referenceCondition == null || referenceCondition.value(Pair.create(buildFile, ref)))) {
                referenceList.add(ref);
            }
        }

        return Collections.unmodifiableList(referenceList);
    }

    @Nullable
    public AppleBuildSystem.Type getBuildSystem() {
        // At this level no build system type is known, so callers must handle null.
        return null;
    }

    @Override
    public boolean accept( @NotNull PbxObjectVisitor visitor ) {
        // Returns whatever the visitor's visitTarget returns.
        return visitor.visitTarget(this);
    }

    @Override
    public @NotNull String getDisplayName() {
        // The display name is the target's name attribute.
        return getName();
    }
}
