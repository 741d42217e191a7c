package com.jetbrains.rider.settings;

/**
 * A settings page that shows pages of the backend: the backend's ids of those pages, by which
 * the backend (or a search) can open this page.
 */
public interface IRiderViewModelConfigurable {
  Iterable<String> getReSharperPagesId();
}
