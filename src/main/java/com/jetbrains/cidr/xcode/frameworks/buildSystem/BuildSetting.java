/*
 * Wraps one named build setting, reading its raw value through a BuildSettingsResolver and turning
 * it into strings, booleans, absolute files, space-split lists, path lists with a recursive
 * suffix, SDKs and architectures. Each read brackets its name with start and finish calls on a
 * ResolvingContext, and resolved reads first fetch the raw string under that same context. A
 * locally set value in mySetUnresolvedValue replaces the provider's raw value for every read until
 * reset, and isModified compares the two. Splitting keeps quoted spans whole, and appends quote
 * values that contain whitespace (and, for paths, variable references).
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents single Build setting.
 * <p>
 * Instance of Build setting refers to Build setting by it's name and a
 * Build settings resolver, which performs the value lookup; this class handles parsing and formatting of values.
 * <p>
 * Build settings may be read unresolved or resolved.
 */
public final class BuildSetting {
  /**
   * Suffix marking a path entry as recursive; toPathAndRecursiveFlag strips it when reading and
   * appendUnresolvedPathList adds it when writing.
   */
  @NlsSafe public static final String RECURSIVE_PREFIX = "/**";

  /**
   * Settings listed here stay a single space-joined string when appended to, instead of turning
   * into a list; see appendUnresolvedValue.
   */
  private static final Set<String> STRING_BASED_LISTS = new HashSet<>(Collections.singletonList("USER_HEADER_SEARCH_PATHS"));

  private final @NotNull String myName;
  private final @NotNull BuildSettingsResolver myProvider;
  private final @Nullable String myBaseDir;
  /**
   * Null means no local override; a non-null Ref overrides the provider's value even when it holds
   * null. Readers copy the field into a local once so one call sees a single consistent state.
   */
  private volatile @Nullable Ref<Object> mySetUnresolvedValue = null;

  public BuildSetting(@NotNull String name, @NotNull BuildSettingsResolver provider, @Nullable String baseDir) {
    myName = name;
    myProvider = provider;
    myBaseDir = baseDir;
  }

  /**
   * Returns Build settings name
   */
  public @NotNull String getName() {
    return myName;
  }

  public @NlsSafe @Nullable String getString() {
    return getString(new ResolvingContext());
  }

  public @NlsSafe @NotNull String getNotNullString() {
    final String s = getString();
    return s != null ? s : "";
  }

  @NlsSafe @Nullable String getString(@NotNull ResolvingContext context) {
    context.startResolving(myName);

    // The raw string is fetched under the same context that is marked as resolving this name, and
    // is then handed to the resolver for expansion.
    final String value = myProvider.resolveValue(myName, fetchUnresolvedString(context), context);

    context.finishResolving(myName);

    return value;
  }

  public boolean getBoolean() {
    // Only the exact string "YES" counts as true; "yes", "1" or a missing value all give false.
    return "YES".equals(getString());
  }

  public @NlsSafe @Nullable String getAbsolutePath() {
    return getAbsolutePath(myBaseDir);
  }

  public @NlsSafe @Nullable String getAbsolutePath(@Nullable String base) {
    final File file = getAbsoluteFile(base);
    return file == null ? null : file.getPath();
  }

  public @Nullable File getAbsoluteFile() {
    return getAbsoluteFile(myBaseDir);
  }

  public @Nullable File getAbsoluteFile(@Nullable String base) {
    return resolveFile(getString(new ResolvingContext(ResolvingContext.ResolveKind.PATH)), base);
  }

  private static @Nullable File resolveFile(@Nullable String path, @Nullable String base) {
    // Null, empty or whitespace-only values give no file.
    if (path == null || StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }

    // Only a leading tilde is expanded, and substring(1) keeps the separator, so "~/lib" becomes
    // the user home plus "/lib".
    if (path.startsWith("~")) {
      return new File(SystemProperties.getUserHome(), path.substring(1));
    }

    final File file = new File(path);
    if (file.isAbsolute()) {
      return file;
    }

    // A relative path can only be resolved against a base directory; without one the result is
    // null.
    return base == null ? null : new File(base, path).getAbsoluteFile();
  }

  public @NotNull List<@NlsSafe String> getStringList() {
    return getStringList(new ResolvingContext(true));
  }

  @NotNull List<@NlsSafe String> getStringList(@NotNull ResolvingContext context) {
    final String s = getString(context);
    return s == null ? Collections.emptyList() : splitString(s);
  }

  public @NotNull List<PathListEntry> getPathList() {
    // Entries are resolved in path mode, then each is unquoted and stripped of the recursive
    // suffix before being made absolute; entries that resolve to null (blank, or relative with no
    // base dir) are dropped.
    final List<String> stringList = getStringList(new ResolvingContext(ResolvingContext.ResolveKind.PATH, true));
    final List<PathListEntry> result = new ArrayList<>(stringList.size());

    for (String each : stringList) {
      if (each == null) continue;
      final Pair<String, Boolean> pathAndFlag = toPathAndRecursiveFlag(unquote(each));
      final String path = pathAndFlag.first;
      final File file = resolveFile(path, myBaseDir);
      if (file == null) continue;
      result.add(new PathListEntry(path, file, pathAndFlag.second));
    }

    return Collections.unmodifiableList(result);
  }

  public @NotNull List<UnresolvedPathListEntry> getUnresolvedPathList() {
    // Works on the raw value, so variables and quotes stay as written; only the recursive suffix
    // is split off.
    final List<String> stringList = getUnresolvedStringList();
    final List<UnresolvedPathListEntry> result = new ArrayList<>(stringList.size());

    for (String each : stringList) {
      final Pair<String, Boolean> pathAndFlag = toPathAndRecursiveFlag(each);
      final String unresolvedPath = pathAndFlag.first;
      result.add(new UnresolvedPathListEntry(unresolvedPath, pathAndFlag.second));
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Remove recursive flag from path, if present
   */
  public static @NotNull Pair<String, Boolean> toPathAndRecursiveFlag(@NotNull String path) {
    final boolean recursive = path.endsWith(RECURSIVE_PREFIX);
    if (recursive) {
      path = path.substring(0, path.length() - RECURSIVE_PREFIX.length());
    }
    return Pair.create(path, recursive);
  }

  public @Nullable AppleSdk getSdk() {
    return AppleSdkManager.getInstance().findSdkBySettingValue(getString());
  }

  public @NotNull Set<ArchitectureValue> getArchitectures() {
    final List<String> stringList = getStringList();
    // Duplicate architecture names collapse into one entry, keeping first-seen order.
    final ImmutableSet.Builder<ArchitectureValue> builder = ImmutableSet.builderWithExpectedSize(stringList.size());
    for (String archName : stringList) {
      builder.add(new ArchitectureValue(archName));
    }
    return builder.build();
  }

  /**
   * Checks if Build setting value is defined in provider
   */
  public boolean isDefinedIn(@Nullable BuildSettingValuesProvider provider) {
    // Compares by identity, so passing null returns true when no source is found for the setting.
    return getUnresolvedValueSource() == provider;
  }

  @RequiresReadLock
  public @Nullable BuildSettingValuesProvider getUnresolvedValueSource() {
    ThreadingAssertions.softAssertReadAccess();
    final ResolvingContext context = new ResolvingContext();
    context.startGettingValue(myName);
    final BuildSettingValueWithSource valueWithSource = myProvider.getUnresolvedValueWithSource(myName, context);
    context.finishGettingValue(myName);
    return valueWithSource != null ? valueWithSource.source : null;
  }

  public @Nullable Object getUnresolvedValue() {
    return fetchUnresolvedValue(new ResolvingContext());
  }

  private @Nullable Object fetchUnresolvedValue(ResolvingContext context) {
    return fetchUnresolvedValue(context, false);
  }

  @RequiresReadLock
  private @Nullable Object fetchUnresolvedValue(ResolvingContext context, boolean ignoreSetValue) {
    ThreadingAssertions.softAssertReadAccess();
    context.startGettingValue(myName);
    // A single read of the field, so a concurrent set or reset cannot switch branches partway
    // through this call.
    final Ref<Object> unresolvedValueRef = mySetUnresolvedValue;
    final Object result;
    // isModified passes ignoreSetValue as true to get the provider's value underneath the
    // override.
    if (ignoreSetValue || unresolvedValueRef == null) {
      final BuildSettingValueWithSource pair = myProvider.getUnresolvedValueWithSource(myName, context);
      result = pair == null ? null : pair.value;
    }
    else {
      result = unresolvedValueRef.get();
    }
    context.finishGettingValue(myName);
    return result;
  }

  public @Nullable @NlsSafe String getUnresolvedString() {
    return fetchUnresolvedString(new ResolvingContext());
  }

  private @Nullable @NlsSafe String fetchUnresolvedString(@NotNull ResolvingContext context) {
    return convertToString(fetchUnresolvedValue(context));
  }

  public @NotNull List<@NlsSafe String> getUnresolvedStringList() {
    return toStringList(fetchUnresolvedValue(new ResolvingContext()));
  }

  /**
   * Returns true if Build setting has unsaved changes (e.g. was set via {@link #setUnresolvedValue(Object)})
   */
  public boolean isModified() {
    final Ref<Object> ref = mySetUnresolvedValue;
    if (ref == null) return false;
    Object expected = fetchUnresolvedValue(new ResolvingContext(), true);
    Object actual = ref.get();
    // Normalises before comparing: if either side is a list, the other is converted with
    // toStringList, so the string "a b" equals the list [a, b].
    if (expected instanceof List) {
      actual = toStringList(actual);
    }
    else if (actual instanceof List) {
      expected = toStringList(expected);
    }
    return !Comparing.equal(actual, expected);
  }

  public void reset() {
    mySetUnresolvedValue = null;
  }

  public void setUnresolvedValue(@NonNls @Nullable Object value) {
    // Wraps even null, so setting null hides the provider's value; reset() is what restores it.
    mySetUnresolvedValue = new Ref<>(value);
  }

  public void setUnresolvedString(@NonNls @Nullable String s) {
    setUnresolvedValue(s);
  }

  public void appendUnresolvedStringList(@Nullable String s) {
    // Plain list entries are quoted only for whitespace, not for variable references.
    appendUnresolvedValue(quoteIfNeeded(s, false));
  }

  public void appendUnresolvedPathList(@Nullable String path, boolean recursive) {
    path = quoteIfNeeded(path, true);
    if ((path != null) && recursive) {
      path += RECURSIVE_PREFIX;
    }
    appendUnresolvedValue(path);
  }

  @Contract(pure = true)
  private static @Nullable String quoteIfNeeded(@Nullable String s, boolean checkVariables) {
    if (s == null) return null;
    // Blank input becomes null, which appendUnresolvedValue then ignores.
    if (s.isEmpty() || StringUtil.isEmptyOrSpaces(s)) return null;
    if (StringUtil.containsWhitespaces(s) || (checkVariables && VariableExtractor.PATTERN.matcher(s).find())) {
      // Input already wrapped in double quotes is kept as is; otherwise inner quotes are escaped
      // and the whole is wrapped, so my file becomes "my file".
      if (!s.startsWith("\"") || !s.endsWith("\"")) return "\"" + StringUtil.escapeQuotes(s) + "\"";
    }
    return s;
  }

  @Contract(value = "null -> null; !null -> !null", pure = true)
  private static @Nullable String unquote(@Nullable String s) {
    if (s == null) return null;
    // Removes quote pairs first, then unescapes double and then single quotes.
    return StringUtil.unescapeChar(StringUtil.unescapeChar(QuotationExtractor.unquoted(s), '"'), '\'');
  }

  private void appendUnresolvedValue(@Nullable String s) {
    if (s == null) return;
    // Reads through any local override, so repeated appends build on one another.
    final Object currentValue = getUnresolvedValue();
    if (currentValue == null) {
      setUnresolvedValue(s);
    }
    else if (currentValue instanceof List) {
      final List<Object> newValues = new ArrayList<>((List<?>)currentValue);
      newValues.add(s);
      setUnresolvedValue(newValues);
    }
    else if (currentValue instanceof String) {
      final List<String> values = splitString((String)currentValue);
      // A one-token string becomes a two-element list, "a" plus "b" giving [a, b]; a multi-token
      // string or a string-based list setting is space-joined instead, "a b" plus "c" giving "a b
      // c".
      if (values.size() == 1 && !isStringBasedList()) {
        final List<Object> newValues = new ArrayList<>(values);
        newValues.add(s);
        setUnresolvedValue(newValues);
      }
      else {
        setUnresolvedValue((currentValue + " " + s).trim());
      }
    }
    else {
      setUnresolvedValue((currentValue + " " + s).trim());
    }
  }

  private boolean isStringBasedList() {
    return STRING_BASED_LISTS.contains(myName);
  }

  @SuppressWarnings("unchecked")
  private static @NotNull List<@NlsSafe String> toStringList(@Nullable Object value) {
    // Lists are wrapped as they are, strings are split on unquoted spaces, and any other object
    // becomes a one-element list of its toString.
    return value == null ? Collections.emptyList() :
           value instanceof List ? Collections.unmodifiableList((List<String>)value) :
           value instanceof String ? Collections.unmodifiableList(splitString((String)value)) : Collections.singletonList(value.toString());
  }

  /**
   * Scans for spaces and cuts an entry at each one that lies outside every quoted range; quote
   * characters stay in the entries. Tracing a "b c" d: the space at 1 cuts "a", the space at 4
   * lies inside the quoted range 3..5 so the scan moves to 7 and cuts "\"b c\"", and the end of
   * input gives "d".
   */
  static @NlsSafe @NotNull List<String> splitString(@NotNull String s) {
    final List<String> result = new ArrayList<>();
    final Matcher matcher = QuotationExtractor.PATTERN.matcher(s);
    int start = 0;
    IntRange range = QuotationExtractor.findRange(matcher);
    while (true) {
      final int blockStart = start;
      int blockEnd = s.length();
      int idx = s.indexOf(' ', blockStart);

      // spaces inside quoted ranges do not separate entries
      mainLoop:
      while (idx >= 0) {
        while (range != null && idx >= range.getStart()) {
          if (idx <= range.getEndInclusive()) {
            idx = s.indexOf(' ', idx + 1);
            continue mainLoop;
          }
          // The current quoted range ends before this space, so move to the next one; ranges are
          // found in order by the same matcher.
          range = QuotationExtractor.findRange(matcher);
        }

        blockEnd = idx;
        start = blockEnd + 1;
        break;
      }

      // Leading or repeated spaces produce empty blocks, which are skipped, so "a  b" gives [a,
      // b].
      if (blockStart != blockEnd) {
        final String unquotedValue = s.substring(blockStart, blockEnd);
        result.add(unquotedValue);
      }

      if (idx < 0) {
        return result;
      }
    }
  }

  static @NlsSafe String convertToString(@Nullable Object value) {
    // Collections are joined with single spaces, recursing into nested collections, so a nested
    // list is flattened into one string.
    return value instanceof Collection
           ? StringUtil.join((Collection<?>)value, o -> convertToString(o), " ")
           : value == null ? null : value.toString();
  }

  public static final class VariableExtractor {
    /**
     * Each bracketed form has a name group followed by an options group, while the bare $NAME form
     * has only a name group, giving seven groups in all.
     */
    public static final Pattern PATTERN = Pattern.compile(
      "\\$\\(([\\w.]+)((?::[^:)]*)*)\\)|" +  // $(VARIABLE[:option]...)
      "\\$\\{([\\w.]+)((?::[^:}]*)*)\\}|" +  // ${VARIABLE[:option]...}
      "\\$\\[([\\w.]+)((?::[^:\\]]*)*)\\]|" + // $[VARIABLE[:option]...]
      "\\$([\\w.]+)"                          // $VARIABLE
    );

    public static @Nullable Pair<String, List<String>> getVariableAndQualifiers(@NotNull MatchResult m) {
      // Walks the name groups 1, 3, 5 and 7 and returns the first that matched; group 7 has no
      // options group after it, hence the bounds check. "$(PATH:dir:upper)" gives ("PATH", [dir,
      // upper]), the empty piece before the first colon being dropped.
      for (int i = 1; i <= m.groupCount(); i += 2) {
        final String variableName = m.group(i);
        if (variableName != null) {
          List<String> qualifiers = Collections.emptyList();
          String options = (i < m.groupCount()) ? m.group(i + 1) : null;
          if (!StringUtil.isEmptyOrSpaces(options)) {
            qualifiers = StringUtil.split(options, ":", true, true);
          }
          return Pair.create(variableName, qualifiers);
        }
      }

      return null;
    }
  }

  @Override
  public String toString() {
    return myName + "=" + getUnresolvedString();
  }

  public static final class QuotationExtractor {
    /**
     * A quote counts only when preceded by an even number of backslashes; content is matched
     * lazily up to the same unescaped quote character, or to end of input when the quote is never
     * closed.
     */
    public static final @NotNull Pattern PATTERN = Pattern.compile(
      "(?<!\\\\)(?:\\\\\\\\)*" +                           // escaped backslash pairs before the quote
      "(?<quote>[\"'])" +                                 // opening quote
      "(?<quoted>.*?)" +                                  // quoted content
      "(?:(?<!\\\\)(?:\\\\\\\\)*\\k<quote>|$)"    // closing quote or end of input
    );

    public static char getChar(@NotNull Matcher m) {
      return StringsKt.single(m.group("quote"));
    }

    public static @Nullable IntRange findRange(@NotNull Matcher m) {
      return m.find() ? getRange(m) : null;
    }

    public static @NotNull IntRange getRange(@NonNls @NotNull Matcher m) {
      // The range spans only the quoted content, excluding both quote characters; its end is
      // exclusive, so getEndInclusive is the last content character.
      return RangesKt.until(m.start("quoted"), m.end("quoted"));
    }

    public static @NotNull String unquoted(@NotNull String s) {
      // Each quoted span, together with any backslash pairs matched before its opening quote, is
      // replaced by its bare content.
      return PATTERN.matcher(s).replaceAll("${quoted}");
    }
  }
}
