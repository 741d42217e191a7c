// Stand-in for the host platform's go-to contributor whose work lives as long as the popup's disposable.
package com.intellij.ide.util.gotoByName;

import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.Disposable;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FindSymbolParameters;

public interface ChooseByNameContributorWithDisposableCleanup {
  /** Passes the names matching the parameters' pattern to [processor]. */
  void processNamesWithDisposable(Disposable disposable, Processor<? super String> processor, FindSymbolParameters parameters);

  /** Passes the items listed under [name] to [processor]. */
  void processElementsWithNameWithDisposable(Disposable disposable, String name, Processor<? super NavigationItem> processor,
                                             FindSymbolParameters parameters);
}
