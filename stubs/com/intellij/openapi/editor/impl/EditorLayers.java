// Stand-in for the host platform's folding and inlay models of an editor (kept in the editor's user data): fold regions
// and inline elements over range markers of the editor's document, so they move with its edits.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ex.FoldingModelEx;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps one folding model and one inlay model per editor in its user data, each created on first
 * request. Fold regions and inlays sit on range markers of the editor's document, so edits move
 * them and invalid ones are skipped when read.
 */
public final class EditorLayers {
  private static final Key<Folding> FOLDING = Key.create("EditorLayers.folding");
  private static final Key<Inlays> INLAYS = Key.create("EditorLayers.inlays");

  private EditorLayers() {
  }

  public static synchronized FoldingModelEx folding(Editor editor) {
    Folding model = editor.getUserData(FOLDING);
    if (model == null) editor.putUserData(FOLDING, model = new Folding(editor.getDocument()));
    return model;
  }

  public static synchronized InlayModel inlays(Editor editor) {
    Inlays model = editor.getUserData(INLAYS);
    if (model == null) editor.putUserData(INLAYS, model = new Inlays(editor));
    return model;
  }

  private static final class Folding implements FoldingModelEx {
    private final Document myDocument;
    private final List<Region> myRegions = new ArrayList<>();

    Folding(Document document) {
      myDocument = document;
    }

    @Override
    public synchronized FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText) {
      if (startOffset >= endOffset || endOffset > myDocument.getTextLength()) return null;
      for (Region r : valid()) {
        if (r.getStartOffset() == startOffset && r.getEndOffset() == endOffset) return null;
        // regions nest or stand apart; they do not cross
        boolean crosses = r.getStartOffset() < startOffset && startOffset < r.getEndOffset() && r.getEndOffset() < endOffset ||
                          startOffset < r.getStartOffset() && r.getStartOffset() < endOffset && endOffset < r.getEndOffset();
        if (crosses) return null;
      }
      Region region = new Region(myDocument.createRangeMarker(startOffset, endOffset), placeholderText);
      myRegions.add(region);
      return region;
    }

    @Override
    public synchronized void removeFoldRegion(FoldRegion region) {
      if (myRegions.remove(region)) region.dispose();
    }

    @Override
    public synchronized FoldRegion[] getAllFoldRegions() {
      return valid().toArray(new FoldRegion[0]);
    }

    @Override
    public void runBatchFoldingOperation(Runnable operation) {
      // Runs the operation directly. The host platform requires fold regions to be added, removed,
      // expanded and collapsed inside such a batch operation and reports an error otherwise, while
      // this stub checks none of that.
      operation.run();
    }

    @Override
    public synchronized FoldRegion getCollapsedRegionAtOffset(int offset) {
      FoldRegion outermost = null;
      for (Region r : valid()) {
        if (!r.isExpanded() && r.getStartOffset() <= offset && offset < r.getEndOffset() &&
            (outermost == null || r.getStartOffset() < outermost.getStartOffset())) outermost = r;
      }
      return outermost;
    }

    @Override
    public synchronized List<FoldRegion> getRegionsOverlappingWith(int startOffset, int endOffset) {
      List<FoldRegion> result = new ArrayList<>();
      for (Region r : valid()) if (r.getStartOffset() < endOffset && startOffset < r.getEndOffset()) result.add(r);
      return result;
    }

    private List<Region> valid() {
      myRegions.removeIf(r -> !r.isValid());
      myRegions.sort(Comparator.comparingInt(Region::getStartOffset));
      return myRegions;
    }
  }

  private static final class Region implements FoldRegion {
    private final RangeMarker myMarker;
    private final String myPlaceholder;
    private volatile boolean myExpanded = true;

    Region(RangeMarker marker, String placeholder) {
      myMarker = marker;
      myPlaceholder = placeholder;
    }

    @Override public Document getDocument() { return myMarker.getDocument(); }
    @Override public int getStartOffset() { return myMarker.getStartOffset(); }
    @Override public int getEndOffset() { return myMarker.getEndOffset(); }
    @Override public boolean isValid() { return myMarker.isValid() && getStartOffset() < getEndOffset(); }
    @Override public void dispose() { myMarker.dispose(); }
    @Override public String getPlaceholderText() { return myPlaceholder; }
    @Override public boolean isExpanded() { return myExpanded; }
    @Override public void setExpanded(boolean expanded) { myExpanded = expanded; }

    @Override
    public String toString() {
      return "FoldRegion " + getStartOffset() + ":" + getEndOffset() + (myExpanded ? " expanded" : " collapsed to '" + myPlaceholder + "'");
    }
  }

  private static final class Inlays implements InlayModel {
    private final Editor myEditor;
    private final List<InlayImpl<?>> myInlays = new ArrayList<>();

    Inlays(Editor editor) {
      myEditor = editor;
    }

    @Override
    public synchronized <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
      if (offset < 0 || offset > myEditor.getDocument().getTextLength()) return null;
      RangeMarker marker = myEditor.getDocument().createRangeMarker(offset, offset);
      marker.setGreedyToRight(!relatesToPrecedingText);
      InlayImpl<T> inlay = new InlayImpl<>(this, marker, renderer);
      myInlays.add(inlay);
      return inlay;
    }

    @Override
    public synchronized List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
      List<Inlay<?>> result = new ArrayList<>();
      for (InlayImpl<?> inlay : myInlays) if (inlay.isValid() && startOffset <= inlay.getOffset() && inlay.getOffset() <= endOffset) result.add(inlay);
      result.sort(Comparator.comparingInt(Inlay::getOffset));
      return result;
    }

    synchronized void remove(InlayImpl<?> inlay) {
      myInlays.remove(inlay);
    }
  }

  private static final class InlayImpl<T extends EditorCustomElementRenderer> implements Inlay<T> {
    private final Inlays myModel;
    private final RangeMarker myMarker;
    private final T myRenderer;
    private volatile boolean myDisposed;

    InlayImpl(Inlays model, RangeMarker marker, T renderer) {
      myModel = model;
      myMarker = marker;
      myRenderer = renderer;
    }

    @Override public Editor getEditor() { return myModel.myEditor; }
    @Override public int getOffset() { return myMarker.getStartOffset(); }
    @Override public T getRenderer() { return myRenderer; }
    @Override public boolean isValid() { return !myDisposed && myMarker.isValid(); }

    @Override
    public void dispose() {
      myDisposed = true;
      myMarker.dispose();
      myModel.remove(this);
    }
  }
}
