/*
 * Loads descriptions of build settings from a file or from text and indexes them by setting name.
 * A file is read as strings text when a byte-order mark gives its charset; otherwise it is read as
 * a plist, and only its string-valued entries are kept. Both paths give key/text pairs that go to
 * loadEntries. Each key is parsed with a bracketed pattern into one of three kinds: a category
 * label, a setting's name or description, or a named value's label or description. A later pair
 * for the same key overwrites an earlier one.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.io.FileTooBigException;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.limits.FileSizeLimit;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.StringsParser;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BuildSettingDescriptions {
  /**
   * Group 1 is the bracketed setting name, group 2 a field of the setting, group 3 a field of a
   * value and group 4 the bracketed value name; for example "[ARCHS]-value-[x]" yields group 1
   * "ARCHS", group 2 null, group 3 "value" and group 4 "x".
   */
  private static final Pattern PATTERN = Pattern.compile("\\[(.*)\\]-(?:(category||name||description)||(?:(value||description)-\\[(.*)\\]))");
  /**
   * Returning null for a value that is not a String lets ContainerUtil.mapNotNull drop that plist
   * entry.
   */
  private static final Function<Map.Entry<String, Object>,Couple<String>> ENTRY_COUPLE_FUNCTION = input -> {
      if (input.getValue() instanceof String) {
        return Couple.of(input.getKey(), (String) input.getValue());
      }
    return null;
  };

  /**
   * Maps a category name to its display text.
   */
  private final Map<String, String> myCategoryDescriptions;
  /**
   * Maps a setting name to its description object, which is created the first time a key names
   * that setting.
   */
  private final Map<String, BuildSettingDescription> mySettingDescriptions;

  public BuildSettingDescriptions(@NotNull Path file) throws IOException {
    myCategoryDescriptions = new HashMap<String, String>();
    mySettingDescriptions = new HashMap<String, BuildSettingDescription>();

    // readContent gives a String for text with a byte-order mark and a Plist otherwise; any other
    // result leaves both maps empty.
    final Object content = readContent(file);
    if (content instanceof String) {
      loadEntries(StringsParser.parse((String)content));
    }
    if (content instanceof Plist) {
      loadEntries(ContainerUtil.mapNotNull(((Plist)content).entrySet(), ENTRY_COUPLE_FUNCTION));
    }
  }

  private static Object readContent(Path path) throws IOException {
    try (InputStream stream = Files.newInputStream(path))
    {
      long fileLength = Files.size(path);
      if (fileLength < 0) throw new IOException("File length reported negative, probably doesn't exist");

      // The int cast below depends on this check, because a file longer than Integer.MAX_VALUE
      // bytes cannot fit in one array.
      if (FileSizeLimit.isTooLarge(fileLength, null) || fileLength > Integer.MAX_VALUE) {
        throw new FileTooBigException("Attempt to load '" + path + "' in memory buffer, file length is " + fileLength + " bytes.");
      }
      byte[] bytes = FileUtil.loadBytes(stream, (int)fileLength);

      // A byte-order mark means plain strings text; without one the plist reader is used, and it
      // reads from the path again rather than from the bytes already loaded.
      Charset charset = CharsetToolkit.guessFromBOM(bytes);
      if (charset != null) {
        return new String(bytes, charset);
      }

      return PlistDriver.readAnyFormat(path);
    }
  }

  /**
   * Text given directly is always parsed as strings pairs, never as a plist.
   */
  public BuildSettingDescriptions(@NotNull String text) {
    myCategoryDescriptions = new HashMap<String, String>();
    mySettingDescriptions = new HashMap<String, BuildSettingDescription>();

    loadEntries(StringsParser.parse(text));
  }

  private void loadEntries(List<Couple<@NonNls String>> entries) {
    for (Couple<String> spec : entries) {
      final Matcher matcher = PATTERN.matcher(spec.getFirst());
      // Keys that do not fit the pattern are skipped without any error.
      if (!matcher.matches()) continue;

      final String description = spec.getSecond();
      String settingName = matcher.group(1);
      @NonNls String entry = matcher.group(2);
      String value = matcher.group(3);
      String subName = matcher.group(4);

      // Category keys are stored in their own map and never create a setting entry.
      if ("category".equals(entry)) {
        myCategoryDescriptions.put(settingName, description);
        continue;
      }

      BuildSettingDescription buildSetting = mySettingDescriptions.get(settingName);
      if (buildSetting == null) {
        buildSetting = new BuildSettingDescription();
        mySettingDescriptions.put(settingName, buildSetting);
      }

      if (entry != null) {
        if ("name".equals(entry))
          buildSetting.displayName = description;
        else if ("description".equals(entry))
          buildSetting.displayDescription = description;
      }
      else if (value != null) {
        // The value map is created lazily, and LinkedHashMap keeps value names in the order they
        // first appear in the input.
        if (buildSetting.valueSpecs == null)
          buildSetting.valueSpecs = new LinkedHashMap<String, BuildSettingDescription.ValueDescription>();

        BuildSettingDescription.ValueDescription valueDescription = buildSetting.valueSpecs.get(subName);
        if (valueDescription == null) {
          valueDescription = new BuildSettingDescription.ValueDescription();
          buildSetting.valueSpecs.put(subName, valueDescription);
        }

        // "[S]-value-[V]" sets the value's label and "[S]-description-[V]" sets its description.
        if ("value".equals(value))
          valueDescription.displayName = description;
        else if ("description".equals(value))
          valueDescription.displayDescription = description;
      }
    }
  }

  @Nullable
  public BuildSettingDescription getDescription(@Nullable String buildSetting) {
    // A null name returns null instead of being looked up.
    return buildSetting == null ? null : mySettingDescriptions.get(buildSetting);
  }

  @Nullable
  public String getCategoryDescription(@Nullable String category) {
    return category == null ? null : myCategoryDescriptions.get(category);
  }

}
