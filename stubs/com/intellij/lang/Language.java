// Stand-in for the host platform's Language: a language known by its id, registered when created.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
  private static final Map<String, Language> ourRegistered = new ConcurrentHashMap<>();

  public static final Language ANY = new Language("");

  private final String myID;
  private final Language myBaseLanguage;

  protected Language(String id) {
    this(null, id);
  }

  protected Language(Language baseLanguage, String id) {
    myBaseLanguage = baseLanguage;
    myID = id;
    // A second language with the same id is silently left unregistered here; the platform throws
    // instead.
    ourRegistered.putIfAbsent(id, this);
  }

  protected Language(Language baseLanguage, String id, String... mimeTypes) {
    this(baseLanguage, id);
    myMimeTypes = mimeTypes.clone();
  }

  private String[] myMimeTypes = new String[0];

  public String[] getMimeTypes() {
    return myMimeTypes.clone();
  }

  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  public static Language findLanguageByID(String id) {
    return id == null ? null : ourRegistered.get(id);
  }

  public String getID() {
    return myID;
  }

  public String getDisplayName() {
    return myID;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
