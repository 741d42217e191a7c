/*
 * Expands Xcode-style build setting references such as $(NAME) and $(NAME:qualifier) by looking
 * names up in an ordered stack of value providers, from the target's configuration down to the
 * process environment. Subclasses supply the project file, target, configuration, SDK, platform
 * and architectures, and buildValueProviders turns them into that stack in precedence order. A
 * lookup goes through findUnresolvedValueWithSource, which first applies overridden SDK and
 * architecture values and configuration-derived defaults, then scans the provider tables and picks
 * among conditional entries with a selector. The ResolvingContext records which provider last
 * answered each name, so a repeated lookup of the same name resumes below that provider.
 * doResolveValue repeats substitution until the text stops changing, then applies
 * simulator-architecture and Mac Catalyst test-host adjustments.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.AppleArchitecture;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.BuildLocationPaths;
import com.jetbrains.cidr.xcode.model.CoreXcodeWorkspace;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCCoreBuildSettings;
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BuildSettingsResolver implements BuildSettingsProvider {
  private static final Logger LOG = Logger.getInstance("#" + BuildSettingsResolver.class.getPackage().getName());

  /**
   * Matches one name=value condition inside a bracketed key suffix; the value may hold word
   * characters, '?', '*' and '.', so patterns like iphoneos* or 1.0 are accepted.
   */
  private static final Pattern CONDITIONS_PATTERN = Pattern.compile("(\\w+)=([\\w\\?\\*\\.]+)");
  /**
   * Sentinel stored in the context when a name has no further provider, so a later lookup of that
   * name skips the provider scan entirely; it never appears in a table, so asking it for values
   * throws.
   */
  private static final BuildSettingValuesProvider NO_MORE_PROVIDERS = new BuildSettingValuesProvider() {
    @Override
    public @NotNull Dictionary getDeclaredBuildSettingValues() {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Ordered list pairing each provider with its declared values parsed into key to entries; list
   * order is lookup precedence, earliest first.
   */
  protected static final class BuildSettingSpecsTables
    extends ArrayList<Pair<BuildSettingValuesProvider, MostlySingularMultiMap<String, BuildSettingEntry>>> {
    private BuildSettingSpecsTables(int size) {
      super(size);
    }
  }

  /**
   * Position and parsed form of one variable reference found in a setting value, plus the quoting
   * facts needed to escape its replacement.
   */
  protected static class VariableMatch {
    private final int variableStart;
    private final int variableEnd;
    private final @Nullable String name;
    private final @Nullable List<String> qualifiers;
    private final boolean currentlyInQuotes;
    private final boolean partOfGroup;
    private final char escapeChar;

    VariableMatch(@NotNull String text, @NotNull MatchResult match, boolean currentlyInQuotes, char escapeChar) {
      variableStart = match.start();
      variableEnd = match.end();

      Pair<String, List<String>> variableAndQualifiers = BuildSetting.VariableExtractor.getVariableAndQualifiers(match);
      name = variableAndQualifiers == null ? null : variableAndQualifiers.first;
      qualifiers = variableAndQualifiers == null ? null : variableAndQualifiers.second;

      this.currentlyInQuotes = currentlyInQuotes;
      // A reference counts as part of a group when it sits in quotes or touches a non-space
      // character on either side; for example in -I$(DIR) the preceding 'I' makes it grouped,
      // while in a b $(DIR) c it is not.
      partOfGroup = currentlyInQuotes ||
                    variableStart > 0 && text.charAt((int)(variableStart - 1)) != ' ' ||
                    variableEnd < text.length() && text.charAt((int)variableEnd) != ' ';
      this.escapeChar = escapeChar;
    }
  }

  @Override
  public @NotNull BuildSetting getBuildSetting(@NonNls @NotNull String settingName) {
    PBXProjectFile projectFile = getProjectFile();
    // The project base directory is passed along with this resolver, so the returned setting
    // resolves its value through this same provider stack.
    return new BuildSetting(settingName, this, projectFile.getBaseDir().getPath());
  }

  /**
   * Resolves text against a project, target and explicit settings without a configuration, SDK or
   * architectures; with the overridden flag true and no configuration, the override branch in
   * findUnresolvedValueWithSource never fires, so values come only from the provider tables.
   */
  public static @NotNull String resolveValue(@NotNull String value,
                                             @NotNull PBXProjectFile file,
                                             @Nullable PBXTarget target,
                                             @NotNull Map<String, Object> configurationSettings,
                                             @Nullable ApplePlatform platform) {
    return new CachingBuildSettingsResolver(file.getProject()) {
      @Override
      protected @NotNull PBXProjectFile getProjectFile() {
        return file;
      }

      @Override
      protected @Nullable PBXTarget getTarget() {
        return target;
      }

      @Override
      protected @Nullable XCBuildConfiguration getBuildConfiguration() {
        return null;
      }

      @Override
      protected @Nullable ApplePlatform getPlatform() {
        return platform;
      }

      @Override
      protected @Nullable AppleSdk getSdk() {
        return null;
      }

      @Override
      protected @Nullable Set<ArchitectureValue> getArchitectures() {
        return null;
      }

      @Override
      protected @NotNull Map<String, Object> getAdditionalConfigurationSettings() {
        return configurationSettings;
      }

      @Override
      protected boolean areSdkAndArchitectureOverridden() {
        return true;
      }
    }.resolveText(value);
  }

  public @NotNull String resolveText(@NotNull String text) {
    // No setting name is passed, so any $(inherited) here has no name to look up and is replaced
    // by nothing.
    return doResolveValue(null, text, new ResolvingContext(ResolvingContext.ResolveKind.STRING));
  }

  public @NotNull String resolvePath(@NotNull String text) {
    return doResolveValue(null, text, new ResolvingContext(ResolvingContext.ResolveKind.PATH));
  }

  @Contract("_, null, _ -> null")
  public String resolveValue(@NotNull String settingName, @Nullable String value, @NotNull ResolvingContext context) {
    // Lookups run under a read lock and can be cancelled; a null value short-circuits to null as
    // the contract states.
    ProgressManager.checkCanceled();
    ApplicationManager.getApplication().assertReadAccessAllowed();

    return value == null ? null : doResolveValue(settingName, value, context);
  }

  protected @NotNull String doResolveValue(@Nullable String settingName, @NotNull String value, @NotNull ResolvingContext context) {
    boolean found;
    // Each pass replaces every reference in the current text; the loop stops on the first pass
    // that changes nothing, so text without references costs a single pass and any references left
    // in substituted values are expanded on the next pass.
    do {
      StringBuilder result = new StringBuilder();
      int lastPos = 0;
      for (VariableMatch variableMatch : extractVariables(value)) {
        @NonNls String variable = variableMatch.name;
        // $(inherited) looks up the setting being resolved itself; the context's recorded source
        // makes that lookup continue below the provider that supplied the current value.
        if ("inherited".equals(variable)) {
          variable = settingName;
        }
        // The child context carries whether the reference is grouped, so nested resolution knows
        // whether its output will be embedded in larger text.
        String s = variable == null ? null : getBuildSetting(variable).getString(context.childContext(variableMatch.partOfGroup));

        LOG.assertTrue(variableMatch.qualifiers != null);
        // Qualifiers are applied left to right, each one converting the output of the previous
        // one.
        for (String qualifier : variableMatch.qualifiers) {
          s = BuildSettingFormat.convert(s, qualifier);
        }

        // Grouped replacements are escaped only when the context asks for it: inside quotes the
        // active quote character is escaped, and outside quotes a value with whitespace is wrapped
        // in double quotes, so with DIR set to /a b, -I$(DIR) becomes -I"/a b".
        if (s != null && variableMatch.partOfGroup && context.shouldEscapeInGroup()) {
          if (variableMatch.currentlyInQuotes) {
            s = StringUtil.escapeChar(s, variableMatch.escapeChar);
          }
          else if (StringUtil.containsWhitespaces(s)) {
            s = StringUtil.wrapWithDoubleQuote(StringUtil.escapeQuotes(s)); //special case
          }
        }

        // Copies the literal text between the previous reference and this one; a reference that
        // resolves to null is dropped, leaving just the surrounding text.
        result.append(value, lastPos, variableMatch.variableStart);
        if (s != null) {
          result.append(s);
        }
        lastPos = variableMatch.variableEnd;
      }

      result.append(value, lastPos, value.length());

      String newValue = result.toString();
      found = !newValue.equals(value);
      value = newValue;
    }
    while (found);

    // For a simulator SDK, VALID_ARCHS and a non-overridden ARCHS are split into a list, mapped to
    // the simulator's build architectures and joined back into one string.
    if ("VALID_ARCHS".equals(settingName) || (!areArchitecturesOverridden() && "ARCHS".equals(settingName))) {
      AppleSdk sdk = getSdk();
      if (sdk != null && sdk.getPlatformType().isSimulator()) {
        value = BuildSetting.convertToString(
          ArchitectureValues.getSimulatorBuildArchs(ContainerUtil.map(BuildSetting.splitString(value), ArchitectureValue::new))
        );
      }
    }

    // For Mac Catalyst XCTest targets, a test host directly under BUILT_PRODUCTS_DIR is moved into
    // the macOS bundle layout: with BUILT_PRODUCTS_DIR /b and TEST_HOST /b/App.app/App, the
    // components are App.app and App, giving /b/App.app/Contents/MacOS/App.
    if ("TEST_HOST".equals(settingName)) {
      AppleSdk sdk = getSdk();
      PBXTarget target;
      if (sdk != null && sdk.isMacCatalyst() && (target = getTarget()) != null && target.isAnyXCTestTests()) {
        String catalystTestHost = value;
        String builtProductsDir = getBuildSetting("BUILT_PRODUCTS_DIR").getString(context.childContext(false));
        if (builtProductsDir != null && FileUtil.startsWith(catalystTestHost, builtProductsDir)) {
          List<String> pathComponents = ContainerUtil.filter(
            FileUtil.splitPath(catalystTestHost.substring(builtProductsDir.length())),
            StringUtil::isNotEmpty
          );

          // Only the two-component form bundle/executable is rewritten; deeper or shallower paths
          // are left as they are.
          if (pathComponents.size() == 2) {
            value = FileUtil.join(builtProductsDir, pathComponents.get(0), "Contents", "MacOS", pathComponents.get(1));
          }
        }
      }
    }

    return value;
  }

  /**
   * Walks variable matches in order while advancing through quoted ranges in step with them, so
   * each quote range is scanned at most once.
   */
  protected @NotNull List<VariableMatch> extractVariables(@NotNull String value) {
    Matcher quotes = null;
    IntRange quotesRange = null;

    Matcher variables = BuildSetting.VariableExtractor.PATTERN.matcher(value);
    List<VariableMatch> result = new ArrayList<>();

    while (variables.find()) {
      // The quote matcher is created lazily on the first variable, so text without references
      // never scans for quotes.
      if (quotes == null) {
        quotes = BuildSetting.QuotationExtractor.PATTERN.matcher(value);
        quotesRange = BuildSetting.QuotationExtractor.findRange(quotes);
      }

      boolean currentlyInQuotes = false;
      // Quote ranges that end before this variable starts are skipped; the first range that does
      // not is kept for later variables, and the variable counts as quoted if that range begins at
      // or before the variable's end.
      while (quotesRange != null) {
        if (quotesRange.getEndInclusive() < variables.start()) {
          quotesRange = BuildSetting.QuotationExtractor.findRange(quotes);
        }
        else {
          currentlyInQuotes = quotesRange.getStart() <= variables.end();
          break;
        }
      }

      // The escape character comes from the current quote match only when quoted; otherwise a
      // space is stored and never used for escaping.
      result.add(new VariableMatch(value, variables, currentlyInQuotes, currentlyInQuotes ? BuildSetting.QuotationExtractor.getChar(quotes) : ' '));
    }
    return result;
  }

  @RequiresReadLock
  public @Nullable BuildSettingValueWithSource getUnresolvedValueWithSource(@NotNull final String settingName,
                                                                            @NotNull final ResolvingContext context) {
    ThreadingAssertions.softAssertReadAccess();
    ProgressManager.checkCanceled();

    BuildSettingValueWithSource result = findUnresolvedValueWithSource(settingName, context, true);
    // When a path is wanted, an SDKROOT value such as an SDK name is replaced by the matching
    // SDK's home path, keeping the original source; if no installed SDK matches, the result is
    // null.
    if (result != null && "SDKROOT".equals(settingName) && context.getResolveKind() == ResolvingContext.ResolveKind.PATH) {
      AppleSdk sdk = AppleSdkManager.getInstance().findSdkBySettingValue(String.valueOf(result.value));
      result = sdk == null ? null : new BuildSettingValueWithSource(sdk.getHomePath(), result.source);
    }
    return result;
  }

  private @Nullable BuildSettingValueWithSource findUnresolvedValueWithSource(@NotNull String name,
                                                                              @NotNull ResolvingContext context,
                                                                              boolean resolveConfigurationDerivedValues) {
    // With an overridden SDK and architectures and a configuration present, SDKROOT, arch and
    // ARCHS come straight from the overrides, and the configuration is reported as their source;
    // arch is the first overridden architecture's id.
    if (areSdkAndArchitectureOverridden()) {
      final XCBuildConfiguration configuration = getBuildConfiguration();
      if (configuration != null) {
        if ("SDKROOT".equals(name)) {
          AppleSdk sdk = getSdk();
          return sdk == null ? null : new BuildSettingValueWithSource(sdk.getName(), configuration);
        }
        if (areArchitecturesOverridden()) {
          if ("arch".equals(name)) {
            String arch = firstArchitectureId(getArchitectures());
            return arch == null ? null : new BuildSettingValueWithSource(arch, configuration);
          }
          if ("ARCHS".equals(name)) {
            Set<ArchitectureValue> archs = getArchitectures();
            return archs == null ? null : new BuildSettingValueWithSource(
              ContainerUtil.map(archs, ArchitectureValue::getId), configuration);
          }
        }
      }
    }

    // The flag is false when ARCHS_STANDARD looks up its raw value, so that lookup does not
    // re-enter the derived-value branch for the same name.
    if (resolveConfigurationDerivedValues) {
      BuildSettingValueWithSource result = findConfigurationDerivedValueWithSource(name, context);
      if (result != null) {
        return result;
      }
    }

    BuildSettingValueWithSource result = doGetUnresolvedValueWithSource(name, context);
    // Records where this name was found, or the sentinel when nothing was found, so the next
    // lookup of the same name in this context resumes after that provider or stops immediately.
    context.setValueSource(name, result == null ? NO_MORE_PROVIDERS : result.source);
    return result;
  }

  protected @Nullable BuildSettingValueWithSource doGetUnresolvedValueWithSource(@NotNull final String settingName,
                                                                                 @NotNull final ResolvingContext context) {
    Map<BuildSettingEntry, BuildSettingValuesProvider> fromEntryToValuesProvider = new LinkedHashMap<>();

    BuildSettingSpecsTables specsTables = getSpecsTables(context);

    // With no recorded source, collection starts at the first table; with a recorded source,
    // tables up to and including it are skipped and collection starts after it.
    BuildSettingValuesProvider previousProvider = context.getValueSource(settingName);
    if (previousProvider != NO_MORE_PROVIDERS) {
      boolean beforePreviousProvider = previousProvider == null;
      for (Pair<BuildSettingValuesProvider, MostlySingularMultiMap<String, BuildSettingEntry>> specsTable : specsTables) {
        BuildSettingValuesProvider provider = specsTable.first;
        MostlySingularMultiMap<String, BuildSettingEntry> specs = specsTable.second;

        if (beforePreviousProvider && specs.containsKey(settingName)) {
          for (BuildSettingEntry entry : specs.get(settingName)) {
            // The map keeps insertion order and the first provider for each entry, so earlier
            // providers win both the default pick and duplicate entries.
            if (!fromEntryToValuesProvider.containsKey(entry)) {
              fromEntryToValuesProvider.put(entry, provider);
            }
          }
          previousProvider = provider;
        }
        else if (provider == previousProvider) {
          beforePreviousProvider = true;
        }
      }
    }

    // The selector is used only when more than one entry or a single conditional entry was
    // gathered; while SDKROOT is being resolved the first entry is taken instead, since the SDK
    // condition cannot be judged yet.
    BuildSettingEntry fromEntry =
      hasAmbiguousEntries(fromEntryToValuesProvider.keySet()) && !context.isGettingValueOrResolving("SDKROOT")
      ? getSelector(context).select(fromEntryToValuesProvider.keySet())
      : ContainerUtil.getFirstItem(fromEntryToValuesProvider.keySet());
    return fromEntry == null ? null : new BuildSettingValueWithSource(fromEntry.getValue(), fromEntryToValuesProvider.get(fromEntry));
  }

  /**
   * Supplies values that depend on the configuration rather than being declared by any provider;
   * returns null when nothing applies, so the normal provider scan runs.
   */
  private @Nullable BuildSettingValueWithSource findConfigurationDerivedValueWithSource(@NotNull final String name,
                                                                                        @NotNull final ResolvingContext context) {
    final XCBuildConfiguration configuration = getBuildConfiguration();
    if (configuration != null) {
      final PBXTarget target = getTarget();
      // For XCTest targets, TARGET_BUILD_DIR is derived from TEST_HOST when the raw configuration
      // defines one: $(TEST_HOST)/../PlugIns, or $(TEST_HOST)/../../PlugIns for a macOS SDK, whose
      // executable sits one level deeper in the bundle.
      if (target != null && "TARGET_BUILD_DIR".equals(name) && target.isAnyXCTestTests()) {
        File testHost = XCCoreBuildSettings.getRawCoreBuildSettings(configuration).getBuildSetting("TEST_HOST").getAbsoluteFile();
        AppleSdk sdk = getSdk();
        boolean isMacOs = sdk != null && sdk.getPlatform().isMacOS();
        if (testHost != null) {
          @NonNls String path = "../PlugIns";
          if (isMacOs) {
            path = "../" + path;
          }
          return new BuildSettingValueWithSource("$(TEST_HOST)/" + path, configuration);
        }
        // UI test targets without a test host place plugins inside the generated Runner app, with
        // a Contents folder added for macOS.
        if (target.isXCUITestTests()) {
          return new BuildSettingValueWithSource("$(CONFIGURATION_BUILD_DIR)/$(TARGET_NAME)-Runner.app/" +
                                                 (isMacOs ? "Contents/" : "") +
                                                 "PlugIns", configuration);
        }
      }

      // ARCHS_STANDARD needs an SDK; its declared list is filtered to architectures the platform
      // knows that also match the SDK's deployment target setting.
      if ("ARCHS_STANDARD".equals(name)) {
        AppleSdk sdk = getSdk();
        BuildSettingValueWithSource value = sdk == null ? null : findUnresolvedValueWithSource(name, context, false);

        if (value != null) {
          final String deploymentTarget = getBuildSetting(XCCoreBuildSettings.getDeploymentTargetSettingName(sdk)).getString(context);
          // A null deployment target is taken as a recursive lookup and logged, and the method
          // falls through to the plain provider value.
          if (deploymentTarget == null) {
            LOG.warn("Detected recursion when resolving deployment target for ARCHS_STANDARD");
          }
          else {
            ApplePlatform platform = getPlatform();
            // A non-list value or an unknown platform also falls through to the plain provider
            // value.
            if (platform != null && value.value instanceof List) {
              @SuppressWarnings("unchecked") List<String> archs = (List<String>)value.value;
              List<String> standardArchs = archs.stream()
                .map(platform::findArchitectureById)
                .filter(Objects::nonNull)
                .filter(arch -> arch.matchesDeploymentTarget(deploymentTarget))
                .map(AppleArchitecture::getId)
                .collect(Collectors.toList());

              return new BuildSettingValueWithSource(standardArchs, value.source);
            }
          }
        }
      }
    }
    return null;
  }

  // null if no architectures are given
  private static @Nullable String firstArchitectureId(@Nullable Collection<ArchitectureValue> archs) {
    ArchitectureValue arch = archs == null ? null : ContainerUtil.getFirstItem(archs);
    return null != arch ? arch.getId() : null;
  }

  /**
   * True when there is more than one entry, or a single entry that carries conditions, since even
   * one conditional entry must be checked by the selector; an empty collection is not ambiguous.
   */
  private static boolean hasAmbiguousEntries(Collection<BuildSettingEntry> entries) {
    if (entries.isEmpty()) {
      return false;
    }
    if (entries.size() > 1) {
      return true;
    }
    return !entries.iterator().next().getConditions().isEmpty();
  }

  protected @NotNull BuildSettingSpecsTables getSpecsTables(@NotNull ResolvingContext context) {
    // While SDKROOT is being resolved and the SDK is not overridden, tables are built without SDK
    // and platform providers, so SDKROOT is answered only from layers that do not need getSdk or
    // getPlatform.
    return getSpecsTables(!areSdkAndArchitectureOverridden() && context.isGettingValueOrResolving("SDKROOT") ? "SDKROOT" : null);
  }

  protected @NotNull BuildSettingSpecsTables getSpecsTables(@Nullable String forSetting) {
    // Tables are rebuilt on every call, asking each provider for its current declared values.
    List<BuildSettingValuesProvider> providers = collectValueProviders(forSetting);
    BuildSettingSpecsTables specsTables = new BuildSettingSpecsTables(providers.size());
    for (BuildSettingValuesProvider provider : providers) {
      specsTables.add(Pair.create(provider, convertValuesToSpecs(provider)));
    }
    return specsTables;
  }

  protected @NotNull BuildSettingSelector getSelector(@NotNull ResolvingContext context) {
    // While ARCHS itself is being resolved, only SDK conditions are checked, since architecture
    // conditions depend on the ARCHS value being computed.
    return context.isGettingValueOrResolving("ARCHS")
           ? BuildSettingSelector.sdk(getSdk())
           : BuildSettingSelector.sdk(getSdk()).and(BuildSettingSelector.arch(getArchitectures()));
  }

  private static MostlySingularMultiMap<String, BuildSettingEntry> convertValuesToSpecs(@NotNull BuildSettingValuesProvider provider) {
    MostlySingularMultiMap<String, BuildSettingEntry> result = new MostlySingularMultiMap<>();
    for (Map.Entry<String, Object> entry : provider.getDeclaredBuildSettingValues().entrySet()) {
      String key = entry.getKey();
      Set<BuildSettingEntry.ConditionSpec> conditions = Collections.emptySet();

      // A bracketed suffix splits the key into a base name and conditions:
      // OTHER_LDFLAGS[sdk=iphoneos*][arch=arm64] becomes key OTHER_LDFLAGS with conditions
      // sdk=iphoneos* and arch=arm64; several keys with the same base name become several entries
      // under one key.
      int conditionsBegin = key.indexOf("[");
      if (conditionsBegin != -1) {
        conditions = new HashSet<>(3);
        String conditionsSpec = key.substring(conditionsBegin);
        key = key.substring(0, conditionsBegin);
        Matcher matcher = CONDITIONS_PATTERN.matcher(conditionsSpec);
        while (matcher.find()) {
          conditions.add(new BuildSettingEntry.ConditionSpec(matcher.group(1), matcher.group(2)));
        }
      }

      result.add(key, new BuildSettingEntry(key, conditions, entry.getValue()));
    }
    return result;
  }

  private @NotNull List<BuildSettingValuesProvider> collectValueProviders(String name) {
    // Passing SDKROOT drops the SDK and the platform from the provider list; any other name, or
    // null, keeps them.
    boolean skipSdk = "SDKROOT".equals(name);
    AppleSdk sdk = skipSdk ? null : getSdk();
    ApplePlatform platform = skipSdk ? null : getPlatform();
    return buildValueProviders(getProjectFile(), getTarget(), getBuildConfiguration(), getAdditionalConfigurationSettings(), sdk, platform);
  }

  private static @NotNull List<BuildSettingValuesProvider> buildValueProviders(@NotNull PBXProjectFile projectFile,
                                                                               @Nullable PBXTarget target,
                                                                               @Nullable XCBuildConfiguration configuration,
                                                                               @NotNull Map<String, Object> additionalConfigurationSettings,
                                                                               @Nullable AppleSdk sdk,
                                                                               @Nullable ApplePlatform platform) {
    // Order here is precedence: the default pick takes the first entry, and a recorded source
    // resumes below it, so each later provider acts as the inherited layer for the ones before it.
    List<BuildSettingValuesProvider> providers = new ArrayList<>();

    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(projectFile.getProject());
    BuildLocationPaths derivedBuildLocationPaths = workspace != null ? workspace.getDerivedBuildLocationPaths() : null;
    // Workspace build locations, when both paths exist, take priority over the fixed build
    // fallback for SYMROOT and OBJROOT near the end of the list.
    if (derivedBuildLocationPaths != null) {
      File productsBuildDir = derivedBuildLocationPaths.getProductsPath();
      File intermediatesBuildDir = derivedBuildLocationPaths.getIntermediatesPath();

      if (productsBuildDir != null && intermediatesBuildDir != null) {
        providers.add((BuildSettingValuesProvider)() -> {
          Dictionary result = new Dictionary();
          result.setAttribute("SYMROOT", productsBuildDir.getPath());
          result.setAttribute("OBJROOT", intermediatesBuildDir.getPath());
          return result;
        });
      }
    }

    // Explicit settings passed by the caller come before the configuration, so they override
    // anything it declares.
    if (!additionalConfigurationSettings.isEmpty()) {
      providers.add((BuildSettingValuesProvider)() -> {
        Dictionary result = new Dictionary();
        result.putAll(additionalConfigurationSettings);
        return result;
      });
    }

    // The configuration and its xcconfig settings come before the project's user build settings
    // and the base configuration, so target-level values shadow project-level ones.
    ContainerUtil.addIfNotNull(providers, configuration);
    ContainerUtil.addIfNotNull(providers, configuration == null ? null : configuration.getXCConfigBuildSettingValuesProvider());

    providers.add(() -> projectFile.getProjectObject().getUserBuildSettings());

    XCBuildConfiguration baseConfiguration = configuration == null ? null : configuration.getBaseConfiguration();
    ContainerUtil.addIfNotNull(providers, baseConfiguration);
    ContainerUtil.addIfNotNull(providers, baseConfiguration == null ? null : baseConfiguration.getXCConfigBuildSettingValuesProvider());

    // Names derived from the project file, target and configuration; TARGET_NAME and CONFIGURATION
    // are set only when a target or configuration exists.
    providers.add(() -> {
      Dictionary result = new Dictionary();
      String projectDir = projectFile.getBaseDir().getPath();
      result.setAttribute("SRCROOT", projectDir);
      result.setAttribute("SOURCE_ROOT", projectDir);
      result.setAttribute("PROJECT", projectFile.getName());
      result.setAttribute("PROJECT_NAME", projectFile.getName());
      result.setAttribute("PROJECT_FILE_PATH", projectFile.getXcodeProjFile().getPath());
      if (target != null) {
        result.setAttribute("TARGET_NAME", target.getName());
        result.setAttribute("TARGETNAME", target.getName());
      }
      if (configuration != null) {
        result.setAttribute("CONFIGURATION", configuration.getName());
      }
      return result;
    });

    if (target instanceof PBXNativeTarget) {
      PBXNativeTarget nativeTarget = (PBXNativeTarget)target;
      ContainerUtil.addIfNotNull(providers, nativeTarget.getProductType(platform));
      ContainerUtil.addIfNotNull(providers, nativeTarget.getPackageType(platform));
    }
    providers.add(() -> XcodeBase.getInstance().getBuildSettings());
    ContainerUtil.addIfNotNull(providers, AppleSdkManager.getInstance());
    ContainerUtil.addIfNotNull(providers, sdk);
    ContainerUtil.addIfNotNull(providers, platform);

    providers.add(() -> {
      Dictionary result = new Dictionary();
      if (platform != null) {
        String effectivePlatformName;
        // Mac Catalyst always uses -maccatalyst; otherwise macOS gets a null suffix and other
        // platforms get a dash followed by the platform name.
        if (sdk != null && sdk.isMacCatalyst()) {
          effectivePlatformName = "-maccatalyst";
        }
        else {
          effectivePlatformName = platform.isMacOS() ? null : "-" + platform.getName();
        }
        result.setAttribute("EFFECTIVE_PLATFORM_NAME", effectivePlatformName);

        Collection<String> validArchs = new ArrayList<>();
        // VALID_ARCHS lists only real architectures, while every architecture with its own setting
        // name also defines that setting as its list of real architectures.
        for (AppleArchitecture arch : platform.getArchitectures()) {
          if (arch.isReal()) {
            validArchs.add(arch.getId());
          }

          String archSetting = arch.getArchitectureSetting();
          if (archSetting != null) {
            result.setAttribute(archSetting, arch.getRealArchitectures());
          }
        }

        result.setAttribute("VALID_ARCHS", validArchs);
        // The Swift target prefix is only published for Xcode versions below 14.
        if (XcodeBase.getInstance().getVersion().lessThan(14)) {
          result.setAttribute("SWIFT_PLATFORM_TARGET_PREFIX",
                              XcodeExtensionsManager.getInstance().getExtendedPlatformInfo(platform.getIdentifier(), "swiftTargetPrefix"));
        }
      }
      // Native architecture values are added even when no platform is known.
      result.setAttribute("NATIVE_ARCH", AppleSdkManager.getStandardNativeArchitectureId(platform));
      result.setAttribute("NATIVE_ARCH_ACTUAL", AppleSdkManager.getActualMacOSNativeArchitectureId());
      return result;
    });

    if (platform != null) {
      ContainerUtil.addIfNotNull(providers, platform.findBuildSystem(AppleBuildSystem.Type.NATIVE));
    }
    if (configuration != null && sdk != null) {
      providers.addAll(BuildSettingsUtilKt.collectConfigurationCompilers(configuration, sdk));
    }

    // Fallback roots used when no workspace build locations are available; providers after this
    // point see only environment variables.
    providers.add(() -> {
      Dictionary result = new Dictionary();
      result.setAttribute("SYMROOT", "build");
      result.setAttribute("OBJROOT", "build");
      return result;
    });

    // Environment variables sit at the lowest precedence, so any declared setting hides a variable
    // of the same name.
    providers.add(() -> {
      Dictionary result = new Dictionary();
      //noinspection unchecked
      result.putAll(System.getenv());
      return result;
    });
    return providers;
  }

  protected final @NotNull Project getProject() {
    return getProjectFile().getProject();
  }

  protected abstract @NotNull PBXProjectFile getProjectFile();

  protected abstract @Nullable PBXTarget getTarget();

  protected abstract @Nullable XCBuildConfiguration getBuildConfiguration();

  /**
   * Derives the platform from the SDK unless a subclass supplies one; null when there is no SDK.
   */
  protected @Nullable ApplePlatform getPlatform() {
    AppleSdk sdk = getSdk();
    return sdk == null ? null : sdk.getPlatform();
  }

  protected abstract @Nullable AppleSdk getSdk();

  protected abstract @Nullable Set<ArchitectureValue> getArchitectures();

  protected @NotNull Map<String, Object> getAdditionalConfigurationSettings() {
    return Collections.emptyMap();
  }

  /**
   * When true and a configuration exists, SDKROOT and, when architectures are overridden, arch and
   * ARCHS come from getSdk and getArchitectures instead of the providers.
   */
  protected abstract boolean areSdkAndArchitectureOverridden();

  /**
   * Defaults to the SDK override flag; when it is false, the simulator architecture mapping in
   * doResolveValue also applies to ARCHS.
   */
  protected boolean areArchitecturesOverridden() { return areSdkAndArchitectureOverridden(); }
}
