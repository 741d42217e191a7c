// Stand-in for the host platform's LanguageExtension: the extensions of one point, each registered for a
// language id ("language" attribute, "any" or empty for every language).
package com.intellij.lang;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

import java.util.ArrayList;
import java.util.List;

public class LanguageExtension<T> {
  private final String myName;

  public LanguageExtension(String epName) {
    myName = epName;
  }

  public String getName() {
    return myName;
  }

  @SuppressWarnings("unchecked")
  private List<T> collect(Language language, boolean orAny) {
    ExtensionsAreaImpl area = ExtensionsAreaImpl.of(ApplicationManager.getApplication());
    List<ExtensionsAreaImpl.Entry> entries = area.entries(myName);
    List<T> instances = new ArrayList<>();
    for (Object e : area.<Object>getExtensions(myName, null)) instances.add((T)(e instanceof LanguageExtensionPoint<?> bean ? bean.getInstance() : e));
    List<T> exact = new ArrayList<>();
    List<T> any = new ArrayList<>();
    for (int i = 0; i < entries.size() && i < instances.size(); i++) {
      String id = entries.get(i).getAttributes().getOrDefault("language", "");
      // Only the exact id matches here; the platform's extension also takes the extensions of the
      // language's base languages.
      if (language != null && id.equals(language.getID())) exact.add(instances.get(i));
      else if (orAny && (id.isEmpty() || id.equals("any"))) any.add(instances.get(i));
    }
    exact.addAll(any);
    return exact;
  }

  public List<T> allForLanguage(Language language) {
    return collect(language, false);
  }

  public List<T> allForLanguageOrAny(Language language) {
    return collect(language, true);
  }

  public T forLanguage(Language language) {
    List<T> all = collect(language, true);
    return all.isEmpty() ? null : all.get(0);
  }
}
