// Stand-in for the host platform's LookupImpl: the completion popup of an editor, for one client session; it holds
// its items, the selected one, how firmly it is focused, and ends (is disposed) when hidden.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupFocusDegree;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.client.ClientProjectSession;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupImpl extends UserDataHolderBase implements LookupEx, Disposable, com.intellij.codeInsight.lookup.WeighingContext {
  private final ClientProjectSession mySession;
  private final Editor myEditor;
  private final List<LookupElement> myItems = new ArrayList<>();
  /** Every item added, shown or not: typing narrows the shown ones from these. */
  private final List<LookupElement> myAllItems = new ArrayList<>();
  private final Map<LookupElement, String> myPatterns = new HashMap<>();
  private LookupElement myCurrentItem;
  private LookupFocusDegree myFocusDegree = LookupFocusDegree.FOCUSED;
  private boolean myDisposed;
  private String myAdditionalPrefix = "";

  public LookupImpl(ClientProjectSession session, Editor editor) {
    mySession = session;
    myEditor = editor;
  }

  public ClientProjectSession getSession() { return mySession; }

  @Override
  public Editor getEditor() { return myEditor; }

  @Override
  public Project getProject() { return mySession.getProject(); }

  @Override
  public List<LookupElement> getItems() { return new ArrayList<>(myItems); }

  @Override
  public LookupElement getCurrentItem() { return myCurrentItem; }

  public void setCurrentItem(LookupElement item) { myCurrentItem = item; }

  public LookupFocusDegree getLookupFocusDegree() { return myFocusDegree; }

  public void setLookupFocusDegree(LookupFocusDegree degree) { myFocusDegree = degree; }

  @Override
  public boolean isFocused() { return myFocusDegree == LookupFocusDegree.FOCUSED; }

  /** Shows the lookup in its editor; whether it is shown (a disposed one is not). */
  public boolean showLookup() {
    if (myDisposed) return false;
    LookupManagerImpl.getInstance(getProject()).showLookup(this);
    return true;
  }

  public boolean isLookupDisposed() { return myDisposed; }

  /** The text typed since the lookup opened. */
  public String getAdditionalPrefix() { return myAdditionalPrefix; }

  public void setAdditionalPrefix(String prefix) { myAdditionalPrefix = prefix; }

  private final java.util.List<com.intellij.codeInsight.lookup.LookupListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final java.util.Set<LookupElement> myScheduledUpdates = new java.util.LinkedHashSet<>();
  private final javax.swing.JComponent myComponent = new javax.swing.JPanel();

  public void addLookupListener(com.intellij.codeInsight.lookup.LookupListener listener) {
    myListeners.add(listener);
  }

  public void removeLookupListener(com.intellij.codeInsight.lookup.LookupListener listener) {
    myListeners.remove(listener);
  }

  public java.util.List<com.intellij.codeInsight.lookup.LookupListener> getLookupListeners() {
    return new ArrayList<>(myListeners);
  }

  /** Marks [item] to be shown again with its new presentation. */
  public void scheduleItemUpdate(LookupElement item) {
    myScheduledUpdates.add(item);
  }

  /** The items marked for showing again, forgotten once taken. */
  public java.util.List<LookupElement> takeScheduledUpdates() {
    java.util.List<LookupElement> res = new ArrayList<>(myScheduledUpdates);
    myScheduledUpdates.clear();
    return res;
  }

  /** The component the list is shown in. */
  public javax.swing.JComponent getComponent() {
    return myComponent;
  }

  /** The bounds of the selected item's row: one row per item, in list order. */
  public java.awt.Rectangle getCurrentItemBounds() {
    int index = Math.max(0, myItems.indexOf(myCurrentItem));
    return new java.awt.Rectangle(0, index * ROW_HEIGHT, myComponent.getWidth(), ROW_HEIGHT);
  }

  private static final int ROW_HEIGHT = 20;

  /** Whether [point] lies within the hint area of the list: inside the component's bounds. */
  public boolean isInsideHint(com.intellij.ui.awt.RelativePoint point) {
    java.awt.Point p = point.getPoint(myComponent);
    return p.x >= 0 && p.y >= 0 && p.x < myComponent.getWidth() && p.y < myComponent.getHeight();
  }

  private final java.util.List<PrefixChangeListener> myPrefixChangeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private int myLookupStart = -1;
  private int myLookupOriginalStart = -1;

  /** Tells [listener] of every character typed into the lookup, until [parentDisposable] is disposed. */
  public void addPrefixChangeListener(PrefixChangeListener listener, com.intellij.openapi.Disposable parentDisposable) {
    myPrefixChangeListeners.add(listener);
    Disposer.register(parentDisposable, () -> myPrefixChangeListeners.remove(listener));
  }

  /** Tells the listeners that [c] is about to be typed into the lookup (before it goes into the document). */
  public void fireBeforeAppendPrefix(char c) {
    for (PrefixChangeListener l : myPrefixChangeListeners) l.beforeAppend(c);
  }

  /**
   * Types [c] into the lookup once it is in the document: it joins the prefix and the listeners are told; once shown, the items are
   * matched again against their patterns, the best match selected, and a lookup that no item matches any more is hidden.
   */
  public void appendPrefix(char c) {
    myAdditionalPrefix += c;
    for (PrefixChangeListener l : myPrefixChangeListeners) l.afterAppend(c);
    refreshItems();
  }

  /**
   * Shows the items whose matcher, given the item's pattern, matches them, in the order of the lookup's sorter, and selects
   * the first (telling the listeners when the selection moves and that the list is shown again); hides the lookup when none matches.
   */
  private void refreshItems() {
    if (myDisposed || !myShown) return;
    List<LookupElement> matching = new ArrayList<>();
    for (LookupElement item : myAllItems) {
      if (matches(item)) matching.add(item);
    }
    if (matching.isEmpty()) {
      hideLookup(false);
      return;
    }
    LookupElement previous = myCurrentItem;
    myItems.clear();
    myItems.addAll(mySorter.sort(matching, this));
    myCurrentItem = myItems.get(0);
    if (myCurrentItem != previous) {
      com.intellij.codeInsight.lookup.LookupEvent event = new com.intellij.codeInsight.lookup.LookupEvent(this, myCurrentItem, (char)0);
      for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.currentItemChanged(event);
    }
    for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.uiRefreshed();
  }

  /** The document offset the lookup's prefix starts at, -1 before it is known. */
  public int getLookupStart() { return myLookupStart; }

  /** The offset the lookup started at when shown, -1 when it was not anchored. */
  public int getLookupOriginalStart() { return myLookupOriginalStart; }

  public void setLookupStart(int start) {
    if (myLookupOriginalStart < 0) myLookupOriginalStart = start;
    myLookupStart = start;
  }

  private com.intellij.codeInsight.completion.CompletionSorter mySorter = com.intellij.codeInsight.completion.CompletionSorter.emptySorter();

  /** Sets the order the items are weighed by. */
  public void setSorter(com.intellij.codeInsight.completion.CompletionSorter sorter) { mySorter = sorter; }

  /**
   * For each of [items], what each weigher of the lookup's order says of it, as (weigher, weight) pairs; with
   * [hideSingleValued], weighers that say the same of every item are left out.
   */
  public Map<LookupElement, List<com.intellij.openapi.util.Pair<String, Object>>> getRelevanceObjects(Iterable<LookupElement> items, boolean hideSingleValued) {
    Map<LookupElement, List<com.intellij.openapi.util.Pair<String, Object>>> res = new java.util.LinkedHashMap<>();
    for (LookupElement item : items) {
      List<com.intellij.openapi.util.Pair<String, Object>> weights = new ArrayList<>();
      for (com.intellij.codeInsight.lookup.LookupElementWeigher w : mySorter.getWeighers()) {
        weights.add(com.intellij.openapi.util.Pair.create(w.toString(), w.weigh(item, this)));
      }
      res.put(item, weights);
    }
    if (hideSingleValued && res.size() > 1) {
      for (com.intellij.codeInsight.lookup.LookupElementWeigher w : mySorter.getWeighers()) {
        java.util.Set<Object> values = new java.util.HashSet<>();
        for (List<com.intellij.openapi.util.Pair<String, Object>> l : res.values()) for (com.intellij.openapi.util.Pair<String, Object> p : l) if (p.first.equals(w.toString())) values.add(p.second);
        if (values.size() <= 1) for (List<com.intellij.openapi.util.Pair<String, Object>> l : res.values()) l.removeIf(p -> p.first.equals(w.toString()));
      }
    }
    return res;
  }

  private final Map<LookupElement, com.intellij.codeInsight.completion.PrefixMatcher> myMatchers = new HashMap<>();

  /** Adds [item] matched by [matcher], whose prefix is the item's pattern. */
  public void addItem(LookupElement item, com.intellij.codeInsight.completion.PrefixMatcher matcher) {
    myMatchers.put(item, matcher);
    addItem(item, matcher.getPrefix());
  }

  @Override
  public com.intellij.codeInsight.completion.PrefixMatcher itemMatcher(LookupElement item) {
    com.intellij.codeInsight.completion.PrefixMatcher matcher = myMatchers.get(item);
    return matcher != null ? matcher : new com.intellij.codeInsight.completion.impl.CamelHumpMatcher(itemPattern(item));
  }

  /**
   * Orders the items that match their patterns (with the prefix typed so far) by the lookup's sorter, the first becoming the
   * current item (the listeners told).
   */
  public void arrangeItems() {
    myItems.removeIf(item -> !matches(item));
    List<LookupElement> sorted = mySorter.sort(myItems, this);
    myItems.clear();
    myItems.addAll(sorted);
    if (myItems.isEmpty()) return;
    myCurrentItem = myItems.get(0);
    com.intellij.codeInsight.lookup.LookupEvent event = new com.intellij.codeInsight.lookup.LookupEvent(this, myCurrentItem, (char)0);
    for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.currentItemChanged(event);
  }

  public void addItem(LookupElement item, String pattern) {
    myItems.add(item);
    myAllItems.add(item);
    myPatterns.put(item, pattern);
    if (myCurrentItem == null) myCurrentItem = item;
  }

  /** Whether [item] matches its pattern with the prefix typed so far. */
  private boolean matches(LookupElement item) {
    return itemMatcher(item).cloneWithPrefix(itemPattern(item)).prefixMatches(item);
  }

  @Override
  public String itemPattern(LookupElement item) {
    return myPatterns.getOrDefault(item, "") + myAdditionalPrefix;
  }

  @Override
  public void hideLookup(boolean explicitly) {
    if (myDisposed) return;
    LookupManagerImpl.getInstance(getProject()).lookupHidden(this);
    // closed without a choice: the listeners hear it was canceled, and whether the user closed it
    if (!myItemChosen) {
      com.intellij.codeInsight.lookup.LookupEvent event = new com.intellij.codeInsight.lookup.LookupEvent(this, explicitly);
      for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.lookupCanceled(event);
    }
    Disposer.dispose(this);
  }

  private boolean myItemChosen;

  @Override
  public void dispose() {
    myDisposed = true;
  }

  /** Takes the last [count] typed characters off the lookup's prefix. */
  public void truncatePrefix(boolean preserveSelection, int count, boolean updateLookup) {
    String prefix = myAdditionalPrefix == null ? "" : myAdditionalPrefix;
    myAdditionalPrefix = prefix.substring(0, Math.max(0, prefix.length() - count));
  }

  private boolean myStartCompletionWhenNothingMatches = true;

  /** Whether a completion is started again when typing leaves no item matching. */
  public boolean isStartCompletionWhenNothingMatches() { return myStartCompletionWhenNothingMatches; }

  public void setStartCompletionWhenNothingMatches(boolean value) { myStartCompletionWhenNothingMatches = value; }

  private boolean myShown;

  /** Whether the lookup is shown (an active one may still wait for its items). */
  public boolean isShown() { return myShown; }

  /** Tells the listeners the lookup is shown. */
  public void fireLookupShown() {
    myShown = true;
    com.intellij.codeInsight.lookup.LookupEvent event = new com.intellij.codeInsight.lookup.LookupEvent(this, myCurrentItem, (char)0);
    for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.lookupShown(event);
    // the list is drawn as it is shown
    for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.uiRefreshed();
  }

  /** The launcher's `popup` command on the lookup: prints its items numbered (as presented, the selected one starred), selects or chooses item n, or cancels it. */
  public void command(String args, java.io.PrintStream out) {
    String[] words = args.trim().split("\\s+", 2);
    try {
      switch (words[0]) {
        case "" -> {
          for (int i = 0; i < myItems.size(); i++) {
            com.intellij.codeInsight.lookup.LookupElementPresentation p = new com.intellij.codeInsight.lookup.LookupElementPresentation();
            myItems.get(i).renderElement(p);
            out.println((i + 1) + ". " + p.getItemText() + (p.getTailText() != null ? p.getTailText() : "") + (p.getTypeText() != null ? "  " + p.getTypeText() : "") + (myItems.get(i) == myCurrentItem ? " *" : ""));
          }
        }
        case "select" -> {
          myCurrentItem = myItems.get(Integer.parseInt(words[1].trim()) - 1);
          com.intellij.codeInsight.lookup.LookupEvent event = new com.intellij.codeInsight.lookup.LookupEvent(this, myCurrentItem, (char)0);
          for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.currentItemChanged(event);
        }
        case "choose" -> finishLookup('\n', myItems.get(Integer.parseInt(words[1].trim()) - 1));
        case "cancel" -> hideLookup(true);
        default -> out.println("Unknown lookup command: " + words[0] + " (popup [select <n> | choose <n> | cancel])");
      }
    }
    catch (RuntimeException e) {
      out.println("Error: " + e.getMessage());
    }
  }

  /**
   * Chooses [item] with [completionChar]: unless a listener vetoes it or the item inserts itself (DIRECT_INSERTION), the
   * typed prefix is replaced by the item's lookup string; the lookup closes, the listeners hear of the choice and the item
   * finishes its insertion.
   */
  public void finishLookup(char completionChar, LookupElement item) {
    com.intellij.codeInsight.lookup.LookupEvent event = new com.intellij.codeInsight.lookup.LookupEvent(this, item, completionChar);
    boolean insert = true;
    for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) insert &= l.beforeItemSelected(event);
    com.intellij.openapi.editor.Document document = myEditor.getDocument();
    int caret = myEditor.getCaretModel().getOffset();
    int start = myLookupStart >= 0 && myLookupStart <= caret ? myLookupStart : caret;
    if (insert && item.getUserData(com.intellij.codeInsight.completion.CodeCompletionHandlerBase.DIRECT_INSERTION) == null) {
      com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(getProject(), () -> document.replaceString(start, caret, item.getLookupString()));
      myEditor.getCaretModel().moveToOffset(start + item.getLookupString().length());
    }
    com.intellij.codeInsight.completion.OffsetMap offsets = new com.intellij.codeInsight.completion.OffsetMap(document);
    offsets.addOffset(com.intellij.codeInsight.completion.CompletionInitializationContext.START_OFFSET, start);
    offsets.addOffset(com.intellij.codeInsight.completion.CompletionInitializationContext.IDENTIFIER_END_OFFSET, myEditor.getCaretModel().getOffset());
    com.intellij.psi.PsiFile file = com.intellij.psi.PsiDocumentManager.getInstance(getProject()).getPsiFile(document);
    myItemChosen = true;
    hideLookup(false);
    for (com.intellij.codeInsight.lookup.LookupListener l : myListeners) l.itemSelected(event);
    item.handleInsert(new com.intellij.codeInsight.completion.InsertionContext(offsets, completionChar, file, myEditor));
  }
}
