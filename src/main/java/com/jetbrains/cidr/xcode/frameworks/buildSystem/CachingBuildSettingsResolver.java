/*
 * Wraps the build-setting resolution inherited from BuildSettingsResolver with per-project
 * IntelliJ CachedValue caches, each of which is dropped and rebuilt when the build-settings
 * tracker or the references tracker reports a change. Resolved values and unresolved lookups are
 * stored only for top-level requests from a ResolvingContext, and nested requests always go to the
 * superclass. The selector and spec-table getters each choose between two cached variants,
 * depending on whether ARCHS or SDKROOT is the setting currently being read. The lambdas that call
 * getSdk, getArchitectures and getSpecsTables run lazily, on the first read after each
 * invalidation, not in the constructor.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.jetbrains.cidr.xcode.model.CoreXcodeWorkspace;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CachingBuildSettingsResolver extends BuildSettingsResolver {
  @NotNull private final CachedValue<BuildSettingSelector> mySelectorCache;
  @NotNull private final CachedValue<BuildSettingSelector> myArchSelectorCache;
  @NotNull private final CachedValue<BuildSettingSpecsTables> mySettingSpecsCache;
  @NotNull private final CachedValue<BuildSettingSpecsTables> mySdkSettingSpecsCache;
  /**
   * Keyed by setting name, resolve kind and escape flag, so one setting resolved in two different
   * ways gets two separate entries.
   */
  @NotNull private final CachedValue<Map<CacheKey, String>> myResolvedValuesCache;
  /**
   * The Ref wrapper lets a null lookup result be cached, because ConcurrentHashMap rejects null
   * values; an entry holding an empty Ref means the lookup already ran and found nothing.
   */
  @NotNull private final CachedValue<Map<String, Ref<BuildSettingValueWithSource>>> myUnresolvedValuesCache;
  @NotNull private final CachedValue<Map<String, List<VariableMatch>>> myExtractedVariablesCache;

  protected CachingBuildSettingsResolver(@NotNull Project project) {
    super();

    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(project);
    // Without a workspace there are no trackers, so the dependencies fall back to NEVER_CHANGED
    // and every cache below is never invalidated.
    XcodeProjectTrackers trackers = workspace == null ? null : XcodeProjectTrackers.getInstance(project);

    Object[] dependencies = trackers == null
      ? new Object[]{ModificationTracker.NEVER_CHANGED}
      : new Object[]{trackers.getBuildSettingsTracker(), trackers.getReferencesTracker()};

    mySelectorCache = createCachedValue(
      project, dependencies, () -> BuildSettingSelector.sdk(getSdk()).and(BuildSettingSelector
        .arch(getArchitectures())));

    myArchSelectorCache = createCachedValue(project, dependencies, () -> BuildSettingSelector.sdk(getSdk()));

    mySettingSpecsCache = createCachedSpecs(project, dependencies, null);

    mySdkSettingSpecsCache = createCachedSpecs(project, dependencies, "SDKROOT");

    myResolvedValuesCache = createCachedValue(project, dependencies, () -> new ConcurrentHashMap());

    myUnresolvedValuesCache = createCachedValue(project, dependencies, () -> new ConcurrentHashMap());

    // extracted variables depend only on the input string, so they never need invalidation
    myExtractedVariablesCache = createCachedValue(project, new Object[]{ModificationTracker.NEVER_CHANGED}, () -> new ConcurrentHashMap());
  }

  @NotNull
  private static <T> CachedValue<T> createCachedValue(@NotNull Project project,
                                                      @NotNull Object @NotNull [] dependencies,
                                                      @NotNull Computable<T> computable) {
    // Whenever a dependency has changed since the last computation, the next getValue reruns
    // computable and records the same dependency array again.
    return CachedValuesManager.getManager(project).createCachedValue(() -> CachedValueProvider.Result.create(computable.compute(), dependencies), false);
  }

  @NotNull
  private CachedValue<BuildSettingSpecsTables> createCachedSpecs(@NotNull Project project,
                                                                 @NotNull Object @NotNull [] dependencies,
                                                                 @Nullable String forKey) {
    return createCachedValue(project, dependencies, () -> getSpecsTables(forKey));
  }

  @Override
  @NotNull
  protected String doResolveValue(@Nullable String key, @NotNull String value, @NotNull ResolvingContext context) {
    if (key == null) {
      return super.doResolveValue(null, value, context);
    }

    CacheKey cacheKey = null;
    // Only top-level resolves are cached; nested resolves of the same key call super every time.
    // For example, a top-level FOO resolved with kind K and escaping on is stored under (FOO, K,
    // true), and a later request with escaping off misses and is computed separately.
    if (context.isTopLevelResolve(key)) {
      cacheKey = new CacheKey(key, context.getResolveKind(), context.shouldEscapeInGroup());
      var resolved = myResolvedValuesCache.getValue().get(cacheKey);
      if (resolved != null) {
          return resolved;
      }
    }

    // The lookup and the store are separate steps, so two threads that both miss will both
    // compute, and the later put replaces the earlier entry.
    var resolved = super.doResolveValue(key, value, context);

    if (cacheKey != null) {
      myResolvedValuesCache.getValue().put(cacheKey, resolved);
    }
    return resolved;
  }

  @NotNull
  @Override
  protected List<VariableMatch> extractVariables(@NotNull String value) {
    // Keyed by the raw input string alone, with no context, so identical strings share one
    // extracted list.
    var variables = myExtractedVariablesCache.getValue().get(value);
    if (variables != null) {
        return variables;
    }
    variables = super.extractVariables(value);
    myExtractedVariablesCache.getValue().put(value, variables);
    return variables;
  }

  @Nullable
  @Override
  protected BuildSettingValueWithSource doGetUnresolvedValueWithSource(@NotNull String name, @NotNull ResolvingContext context) {
    var isTopLevelGet = context.isTopLevelGetValue(name);
    if (isTopLevelGet) {

      var ref = myUnresolvedValuesCache.getValue().get(name);
      // ref.get() may be null, which is a cached "no value" answer and skips super.
      if (ref != null) return ref.get();
    }

    var valueWithSource = super.doGetUnresolvedValueWithSource(name, context);

    // Caching happens only for top-level reads, mirroring the lookup condition above, so nested
    // reads never populate the map.
    if (isTopLevelGet) {
      myUnresolvedValuesCache.getValue().put(name, Ref.create(valueWithSource));
    }

    return valueWithSource;
  }

  @Override
  @NotNull
  protected BuildSettingSpecsTables getSpecsTables(@NotNull ResolvingContext context) {
    BuildSettingSpecsTables tables;
    // While SDKROOT itself is being read or resolved, and areSdkAndArchitectureOverridden() is
    // false, the tables built by getSpecsTables("SDKROOT") are used; in every other case the
    // tables come from getSpecsTables(null).
    if (!areSdkAndArchitectureOverridden() && context.isGettingValueOrResolving("SDKROOT")) {
      tables = mySdkSettingSpecsCache.getValue();
    } else {
      tables = mySettingSpecsCache.getValue();
    }

    return tables;
  }

  @Override
  @NotNull
  protected final BuildSettingSelector getSelector(@NotNull ResolvingContext context) {
    BuildSettingSelector selector;
    // While ARCHS is being read or resolved, the selector filters by SDK only and so never calls
    // getArchitectures(); every other setting gets the selector that combines SDK and
    // architectures.
    if (context.isGettingValueOrResolving("ARCHS")) {
      selector = myArchSelectorCache.getValue();
    } else {
      selector = mySelectorCache.getValue();
    }
    return selector;
  }

  /**
   * The record's generated equals and hashCode cover all three components, which is what makes
   * them usable as keys in the resolved-values map.
   */
  private record CacheKey(String settingName, @NotNull ResolvingContext.ResolveKind kind, boolean shouldEscape) {
  }
}
