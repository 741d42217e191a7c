// Stand-in for the host platform's CodeStyleSettings: the code style values the front end reads, and the custom
// settings of languages that were created in it.
package com.intellij.psi.codeStyle;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class CodeStyleSettings {
  public String LINE_SEPARATOR;
  public int RIGHT_MARGIN = 120;
  public boolean AUTODETECT_INDENTS = true;
  public boolean FORMATTER_TAGS_ENABLED;
  public boolean FORMATTER_TAGS_ACCEPT_REGEXP;
  public String FORMATTER_ON_TAG = "@formatter:on";
  public String FORMATTER_OFF_TAG = "@formatter:off";

  private final Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new ConcurrentHashMap<>();
  private final Map<String, CommonCodeStyleSettings.IndentOptions> myIndentOptions = new ConcurrentHashMap<>();

  /** The indent options of files of [fileType] (one set per file type, made on first use). */
  public CommonCodeStyleSettings.IndentOptions getIndentOptions(com.intellij.openapi.fileTypes.FileType fileType) {
    return myIndentOptions.computeIfAbsent(fileType == null ? "" : fileType.getName(), n -> new CommonCodeStyleSettings.IndentOptions());
  }

  public int getDefaultRightMargin() {
    return RIGHT_MARGIN;
  }

  /** The line separator new files get: the one set here, else the system's. */
  public String getLineSeparator() {
    return LINE_SEPARATOR != null ? LINE_SEPARATOR : System.lineSeparator();
  }

  public <T extends CustomCodeStyleSettings> T getCustomSettingsIfCreated(Class<T> aClass) {
    return aClass.cast(myCustomSettings.get(aClass));
  }

  /** The custom settings of this class, created (with this container) when first asked for. */
  public <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> aClass) {
    return aClass.cast(myCustomSettings.computeIfAbsent(aClass, c -> {
      try {
        java.lang.reflect.Constructor<T> constructor = aClass.getDeclaredConstructor(CodeStyleSettings.class);
        constructor.setAccessible(true);
        return constructor.newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + aClass.getName(), e);
      }
    }));
  }

  public void addCustomSettings(CustomCodeStyleSettings settings) {
    myCustomSettings.put(settings.getClass(), settings);
  }
}
