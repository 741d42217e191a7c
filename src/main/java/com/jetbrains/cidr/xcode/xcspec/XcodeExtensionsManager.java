/*
 * Reads the extension entries of each .xcplugindata file found in the plugin bundles of the
 * current Xcode installation and caches three kinds of them: spec providers keyed by domain,
 * domain compositions, and extended platform info keyed by platform. init fills the maps;
 * processPluginExtension dispatches on each entry's "point" string and returns null for points it
 * does not handle, so a subclass can call super first and handle the rest. Queries then expand a
 * domain into its transitive composition domains plus "default" and list the spec files registered
 * for each.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.XcodeInstallation;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeExtensionsManager {
    /**
     * Pattern for file names ending in .xcplugindata; the dot is escaped so only a literal dot
     * matches.
     */
    private static final Pattern XCPLUGINDATA_PATTERN = Pattern.compile(".*\\.xcplugindata");

    /**
     * Spec providers grouped by their own domain, in the order the plugin files were read.
     */
    private final Map<String, List<XCSpecProvider>> myXCSpecProviderMap = new HashMap<>();
    /**
     * Domain to the domains it includes; repeated composition entries for one domain append to the
     * same list, so it can hold duplicates.
     */
    private final Map<String, List<String>> myDomainCompositionMap = new HashMap<>();
    /**
     * put replaces an earlier entry for the same platform, so the last file read wins.
     */
    private final Map<String, Dictionary> myExtendedPlatformInfoMap = new HashMap<>();

    public XcodeExtensionsManager() {
        this(true);
    }

    /**
     * Passing false lets a subclass run init after its own field initializers. init calls the
     * overridable processPluginExtension, and from the super constructor the subclass fields would
     * still be null.
     */
    protected XcodeExtensionsManager(boolean mayStartProcessing) {
        if (mayStartProcessing) {
            init();
        }
    }

    /**
     * Missing "plug-in" or "extensions" keys fall back to empty dictionaries and yield no entries.
     * An IOException or InvalidSpecException in one file is logged and the loop moves on to the
     * next file.
     */
    protected void init() {
        for (File pluginFile : collectXCPluginDataFiles(XcodeBase.getInstance().getInstallation())) {
            try {
                for (Dictionary ext : PlistDriver
                        .readAnyFormat(pluginFile)
                        .getDictionary("plug-in", Dictionary.EMPTY_DICTIONARY)
                        .getDictionary("extensions", Dictionary.EMPTY_DICTIONARY)
                        .getObjects(Dictionary.class)
                ) {
                    String point = ext.getString("point");
                    if (point != null) {
                        // FALSE stops only the remaining extensions of this file; the outer loop
                        // still goes on to the next plugin file.
                        if (processPluginExtension(point, ext, pluginFile) == Boolean.FALSE) {//null is 'I don't know such point', true is 'OK, continue'
                            break;
                        }
                    }
                }
            }
            catch (IOException | InvalidSpecException e) {
                XCLog.LOG.warn(e);
            }
        }
    }

    /**
     * Returns true when the point is handled, including when the entry is malformed and its
     * InvalidSpecException is logged, so one bad entry does not stop the rest of the file. Returns
     * null for unlisted points.
     */
    @Nullable
    protected Boolean processPluginExtension(@NotNull final String point, @NotNull final Dictionary extensionDictionary, @NotNull final File xcPluginDataFile) {
        try {
            switch (point) {
                case "Xcode.XCSpecProvider": {
                    // Provider paths are based on the directory holding the .xcplugindata file;
                    // interning makes equal directory strings share one instance.
                    cacheXCSpecProvider(extensionDictionary, xcPluginDataFile.getParent().intern());
                    return true;
                }
                case "Xcode.XCSpecDomainComposition": {
                    cacheDomainComposition(extensionDictionary);
                    return true;
                }
                case "Xcode.IDEFoundation.ExtendedPlatformInfo": {
                    myExtendedPlatformInfoMap.put(extensionDictionary.getNotNullString("platform"), extensionDictionary);
                    return true;
                }
            }
        }
        catch (InvalidSpecException e) {
            XCLog.LOG.warn(e);
            return true;
        }
        return null;
    }

    public static @NotNull XcodeExtensionsManager getInstance() {
        return ApplicationManager.getApplication().getService(XcodeExtensionsManager.class);
    }

    /**
     * The requested domain comes first, then its composition domains, ending with "default"; the
     * LinkedHashSet drops repeats but keeps that order. For example, if A includes B and B
     * includes C, files are listed for A, B, C, default, each tagged with the domain it was found
     * under.
     */
    public @NotNull List<XCSpecFile> getXCSpecFileList(@NotNull final String domain) {
        final List<XCSpecFile> result = new ArrayList<>();
        final Set<String> domains = new LinkedHashSet<>();
        domains.add(domain);
        domains.addAll(getAllCompositionDomains(domain));
        for (final String curDomain : domains) {
            final List<XCSpecProvider> providers = myXCSpecProviderMap.get(curDomain);
            if (providers == null) continue;
            for (final XCSpecProvider provider : providers) {
                for (final String path : provider.getFiles()) {
                    result.add(new XCSpecFile(Path.of(path), curDomain));
                }
            }
        }
        return result;
    }

    public @NotNull List<String> getCompositionDomains(@NotNull String domain) {
        final List<String> domains = myDomainCompositionMap.get(domain);
        // The cached list is wrapped unmodifiable so callers cannot alter the cache.
        return domains != null ? Collections.unmodifiableList(domains) : ContainerUtil.emptyList();
    }

    /**
     * Newly found domains are pushed to the front, and the set check keeps cycles from looping
     * forever. The start domain appears only if a cycle leads back to it. For A→[B,C] and B→[D]:
     * pop A, push B then C giving [C,B]; C has none; B adds D; result B, C, D, default.
     */
    public @NotNull List<String> getAllCompositionDomains(@NotNull String domain) {
        final Set<String> domains = new LinkedHashSet<>();
        final LinkedList<String> domainsToExplore = new LinkedList<>();
        domainsToExplore.addLast(domain);

        while (!domainsToExplore.isEmpty()) {
            for (final String curDomain : getCompositionDomains(domainsToExplore.removeFirst())) {
                if (domains.add(curDomain)) {
                    domainsToExplore.addFirst(curDomain);
                }
            }
        }

        // If a composition already named "default", it keeps its earlier position.
        domains.add("default");
        return List.copyOf(domains);
    }

    public @Nullable String getExtendedPlatformInfo(@NotNull String platformId, @NotNull String key) {
        final Dictionary info = myExtendedPlatformInfoMap.get(platformId);
        // Null for an unknown platform or an absent key.
        return info == null ? null : info.getString(key);
    }

    private static @NotNull Collection<File> collectXCPluginDataFiles(@NotNull XcodeInstallation installation) {
        final Collection<File> files = new ArrayList<>();

        for (final File pluginsRoot : installation.getXcodePluginsFolders()) {
            // listFiles returns null when the folder is missing or unreadable, so that folder is
            // skipped.
            final File[] pluginBundles = pluginsRoot.listFiles();
            if (pluginBundles == null) {
                continue;
            }

            for (File pluginBundle : pluginBundles) {
                // Both the Contents/Resources and the flat Resources bundle layouts are searched.
                files.addAll(FileUtil.findFilesByMask(XCPLUGINDATA_PATTERN, new File(pluginBundle, "Contents/Resources")));
                files.addAll(FileUtil.findFilesByMask(XCPLUGINDATA_PATTERN, new File(pluginBundle, "Resources")));
            }
        }
        return files;
    }

    private void cacheXCSpecProvider(@NotNull final Dictionary extension, @NotNull final String pluginContentPath) {
        final XCSpecProvider provider = new XCSpecProvider(extension, pluginContentPath);
        myXCSpecProviderMap.computeIfAbsent(provider.getDomain(), (k) -> new ArrayList<>()).add(provider);
    }

    private void cacheDomainComposition(@NotNull final Dictionary extension) throws InvalidSpecException {
        final XCSpecDomainComposition composition = new XCSpecDomainComposition(extension);
        final List<String> domains = myDomainCompositionMap.computeIfAbsent(composition.getDomain(), (k) -> new ArrayList<>());
        domains.addAll(composition.getIncludedDomains());
    }
}
