// Stand-in for the host platform's DocumentMarkupModel: the markup model of a document in a project, kept in the document.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DocumentMarkupModel {
  private static final Key<Map<Project, MarkupModelEx>> MODELS = Key.create("DocumentMarkupModel");

  private DocumentMarkupModel() {
  }

  /** The markup model of [document] in [project]; made when [create], otherwise null when there is none yet. */
  public static MarkupModelEx forDocument(Document document, Project project, boolean create) {
    Map<Project, MarkupModelEx> models;
    synchronized (document) {
      models = document.getUserData(MODELS);
      if (models == null) {
        if (!create) return null;
        document.putUserData(MODELS, models = new ConcurrentHashMap<>());
      }
    }
    // A null project throws here, because ConcurrentHashMap takes no null key; the host platform
    // accepts a null project.
    return create ? models.computeIfAbsent(project, p -> new Model(document)) : models.get(project);
  }

  private static final class Model implements MarkupModelEx {
    private final Document myDocument;
    private final List<Highlighter> myHighlighters = new ArrayList<>();

    Model(Document document) {
      myDocument = document;
    }

    @Override
    public Document getDocument() {
      return myDocument;
    }

    @Override
    public synchronized RangeHighlighter[] getAllHighlighters() {
      myHighlighters.removeIf(h -> !h.isValid());
      return myHighlighters.toArray(new RangeHighlighter[0]);
    }

    @Override
    public synchronized RangeHighlighterEx addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes) {
      Highlighter highlighter = new Highlighter(myDocument.createRangeMarker(startOffset, endOffset), layer, attributes);
      myHighlighters.add(highlighter);
      return highlighter;
    }

    @Override
    public synchronized void removeHighlighter(RangeHighlighter highlighter) {
      if (myHighlighters.remove(highlighter)) highlighter.dispose();
    }

    @Override
    public boolean processRangeHighlightersOverlappingWith(int start, int end, Processor<? super RangeHighlighterEx> processor) {
      List<Highlighter> overlapping = new ArrayList<>();
      synchronized (this) {
        for (Highlighter h : myHighlighters) if (h.isValid() && h.getStartOffset() <= end && h.getEndOffset() >= start) overlapping.add(h);
      }
      overlapping.sort(Comparator.comparingInt(Highlighter::getStartOffset));
      for (Highlighter h : overlapping) if (!processor.process(h)) return false;
      return true;
    }
  }

  private static final class Highlighter extends com.intellij.openapi.util.UserDataHolderBase implements RangeHighlighterEx {
    private final com.intellij.openapi.editor.RangeMarker myMarker;
    private final int myLayer;
    private volatile TextAttributes myAttributes;
    private volatile Object myTooltip;
    private static final java.util.concurrent.atomic.AtomicLong ourIds = new java.util.concurrent.atomic.AtomicLong();
    private final long myId = ourIds.incrementAndGet();

    @Override
    public long getId() {
      return myId;
    }

    Highlighter(com.intellij.openapi.editor.RangeMarker marker, int layer, TextAttributes attributes) {
      myMarker = marker;
      myLayer = layer;
      myAttributes = attributes;
    }

    @Override
    public Document getDocument() {
      return myMarker.getDocument();
    }

    @Override
    public int getStartOffset() {
      return myMarker.getStartOffset();
    }

    @Override
    public int getEndOffset() {
      return myMarker.getEndOffset();
    }

    @Override
    public boolean isValid() {
      return myMarker.isValid();
    }

    @Override
    public void dispose() {
      myMarker.dispose();
    }

    @Override
    public int getLayer() {
      return myLayer;
    }

    @Override
    public TextAttributes getTextAttributes() {
      return myAttributes;
    }

    @Override
    public void setTextAttributes(TextAttributes attributes) {
      myAttributes = attributes;
    }

    @Override
    public Object getErrorStripeTooltip() {
      return myTooltip;
    }

    @Override
    public void setErrorStripeTooltip(Object tooltip) {
      myTooltip = tooltip;
    }
  }
}
