// Stand-in for the host platform's EditorImpl: a headless editor whose carets and selections follow the document's edits.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Keeps carets as plain character offsets, each with its own selection, and moves them from a
 * listener it adds to the document when built and removes in release; the selection model only
 * forwards to the current caret. Unlike the host platform's EditorImpl, it paints nothing, and its
 * logical positions count characters rather than columns.
 */
public class EditorImpl extends UserDataHolderBase implements EditorEx {
  /** While set on the editor, document changes leave the carets where they are (within the text). */
  public static final com.intellij.openapi.util.Key<Boolean> DISABLE_CARET_POSITION_KEEPING = com.intellij.openapi.util.Key.create("editor.disable.caret.position.keeping");

  private final Document myDocument;
  private final Project myProject;
  private final boolean myViewer;
  private final EditorKind myKind;
  private final CaretModelImpl myCaretModel = new CaretModelImpl();
  private final SelectionModelImpl mySelectionModel = new SelectionModelImpl();
  private final DocumentListener myDocumentListener;
  private boolean myDisposed;

  public EditorImpl(Document document, Project project, boolean viewer, EditorKind kind) {
    myDocument = document;
    myProject = project;
    myViewer = viewer;
    myKind = kind;
    myDocumentListener = new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) {
        boolean keep = Boolean.TRUE.equals(getUserData(DISABLE_CARET_POSITION_KEEPING));
        for (Caret caret : myCaretModel.getAllCarets()) {
          if (keep) ((CaretImpl)caret).keepWithin(event.getDocument().getTextLength());
          else ((CaretImpl)caret).documentChanged(event);
        }
      }
    };
    document.addDocumentListener(myDocumentListener);
  }

  private javax.swing.JComponent myContentComponent;

  /** A component standing for the editor; its data context answers the editor, its document's file and the project. */
  @Override
  public synchronized javax.swing.JComponent getContentComponent() {
    if (myContentComponent == null) {
      // This plain panel is never placed in a window, so whether it is showing comes from the open
      // text editors, not from a Swing hierarchy as it does for the host platform's editor
      // component.
      myContentComponent = new javax.swing.JPanel() {
        @Override
        public boolean isShowing() {
          return isShownInFileEditor();
        }
      };
      // Only these three keys are answered and any other gives null, while the host platform's
      // editor component also answers further data keys.
      com.intellij.ide.DataManager.getInstance().registerDataProvider(myContentComponent, dataId -> {
        if (com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR.getName().equals(dataId)) return this;
        if (com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.getName().equals(dataId)) return myProject;
        if (com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE.getName().equals(dataId)) {
          return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(myDocument);
        }
        return null;
      });
    }
    return myContentComponent;
  }

  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public CaretModel getCaretModel() {
    return myCaretModel;
  }

  @Override
  public SelectionModel getSelectionModel() {
    return mySelectionModel;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public boolean isViewer() {
    return myViewer;
  }

  private boolean myOneLineMode;

  public boolean isOneLineMode() {
    return myOneLineMode;
  }

  public void setOneLineMode(boolean oneLineMode) {
    myOneLineMode = oneLineMode;
  }

  @Override
  public EditorKind getEditorKind() {
    return myKind;
  }

  @Override
  public LogicalPosition offsetToLogicalPosition(int offset) {
    // The column is the number of characters from the line start, so a tab counts as one column,
    // unlike the host platform, whose logical columns expand tabs to the tab size; offset 5 on a
    // line starting at offset 3 gives column 2, whatever those two characters are.
    int line = myDocument.getLineNumber(offset);
    return new LogicalPosition(line, offset - myDocument.getLineStartOffset(line));
  }

  @Override
  public int logicalPositionToOffset(LogicalPosition pos) {
    int line = Math.min(pos.line, myDocument.getLineCount() - 1);
    return Math.min(myDocument.getLineStartOffset(line) + pos.column, myDocument.getLineEndOffset(line));
  }

  /** Reports the use of a released editor. */
  public void throwDisposalError(String msg) {
    throw new IllegalStateException(msg + ": " + this);
  }

  private final com.intellij.openapi.Disposable myDisposable = com.intellij.openapi.util.Disposer.newDisposable("editor");

  /** Disposed when the editor is released. */
  public com.intellij.openapi.Disposable getDisposable() {
    return myDisposable;
  }

  public void release() {
    myDisposed = true;
    myDocument.removeDocumentListener(myDocumentListener);
    com.intellij.openapi.util.Disposer.dispose(myDisposable);
  }

  @Override
  public String toString() {
    return "EditorImpl[" + myDocument + "]";
  }

  private final class CaretImpl implements Caret {
    private int myOffset;
    private int mySelectionStart;
    private int mySelectionEnd;
    private boolean myValid = true;

    CaretImpl(int offset) {
      myOffset = offset;
      mySelectionStart = offset;
      mySelectionEnd = offset;
    }

    void documentChanged(DocumentEvent e) {
      int oldOffset = myOffset;
      myOffset = shift(myOffset, e);
      mySelectionStart = shift(mySelectionStart, e);
      mySelectionEnd = shift(mySelectionEnd, e);
      if (oldOffset != myOffset) myCaretModel.fireMoved(this, oldOffset);
    }

    /** Moves the caret and its selection back to the text's end where they are past it. */
    void keepWithin(int length) {
      int oldOffset = myOffset;
      myOffset = Math.min(myOffset, length);
      mySelectionStart = Math.min(mySelectionStart, length);
      mySelectionEnd = Math.min(mySelectionEnd, length);
      if (oldOffset != myOffset) myCaretModel.fireMoved(this, oldOffset);
    }

    private int shift(int offset, DocumentEvent e) {
      int start = e.getOffset();
      int oldEnd = start + e.getOldLength();
      if (offset < start) return offset;
      if (offset >= oldEnd) return offset + e.getNewLength() - e.getOldLength();
      return start + e.getNewLength();
    }

    @Override
    public Editor getEditor() {
      return EditorImpl.this;
    }

    @Override
    public CaretModel getCaretModel() {
      return myCaretModel;
    }

    @Override
    public int getOffset() {
      return myOffset;
    }

    @Override
    public void moveToOffset(int offset) {
      int clamped = Math.max(0, Math.min(offset, myDocument.getTextLength()));
      int old = myOffset;
      myOffset = clamped;
      if (old != clamped) myCaretModel.fireMoved(this, old);
    }

    @Override
    public boolean hasSelection() {
      return mySelectionStart != mySelectionEnd;
    }

    @Override
    public int getSelectionStart() {
      return hasSelection() ? mySelectionStart : myOffset;
    }

    @Override
    public int getSelectionEnd() {
      return hasSelection() ? mySelectionEnd : myOffset;
    }

    @Override
    public String getSelectedText() {
      return hasSelection() ? myDocument.getText(new TextRange(mySelectionStart, mySelectionEnd)) : null;
    }

    @Override
    public void setSelection(int startOffset, int endOffset) {
      TextRange old = getSelectionRange();
      mySelectionStart = Math.min(startOffset, endOffset);
      mySelectionEnd = Math.max(startOffset, endOffset);
      mySelectionModel.fireChanged(old, getSelectionRange());
    }

    @Override
    public void removeSelection() {
      if (!hasSelection()) return;
      TextRange old = getSelectionRange();
      mySelectionStart = myOffset;
      mySelectionEnd = myOffset;
      mySelectionModel.fireChanged(old, getSelectionRange());
    }

    @Override
    public boolean isValid() {
      return myValid && !myDisposed;
    }

    @Override
    public String toString() {
      return "Caret at " + myOffset + (hasSelection() ? " selecting [" + mySelectionStart + "," + mySelectionEnd + ")" : "");
    }
  }

  private final class CaretModelImpl implements CaretModel {
    private final List<Caret> myCarets = new CopyOnWriteArrayList<>(List.of(new CaretImpl(0)));
    private final List<CaretListener> myListeners = new CopyOnWriteArrayList<>();
    private Caret myCurrent;

    @Override
    public Caret getPrimaryCaret() {
      return myCarets.get(myCarets.size() - 1);
    }

    @Override
    public Caret getCurrentCaret() {
      return myCurrent != null ? myCurrent : getPrimaryCaret();
    }

    @Override
    public List<Caret> getAllCarets() {
      List<Caret> res = new ArrayList<>(myCarets);
      res.sort((a, b) -> Integer.compare(a.getOffset(), b.getOffset()));
      return res;
    }

    @Override
    public int getCaretCount() {
      return myCarets.size();
    }

    @Override
    public Caret addCaret(com.intellij.openapi.editor.VisualPosition pos) {
      return addCaret(visualPositionToOffset(pos));
    }

    @Override
    public Caret addCaret(int offset) {
      for (Caret c : myCarets) if (c.getOffset() == offset) return null;
      CaretImpl caret = new CaretImpl(offset);
      myCarets.add(caret);
      CaretEvent event = new CaretEvent(caret, null, caret.getLogicalPosition());
      for (CaretListener l : myListeners) l.caretAdded(event);
      return caret;
    }

    @Override
    public void removeSecondaryCarets() {
      Caret primary = getPrimaryCaret();
      for (Caret c : myCarets) {
        if (c == primary) continue;
        myCarets.remove(c);
        ((CaretImpl)c).myValid = false;
        CaretEvent event = new CaretEvent(c, c.getLogicalPosition(), null);
        for (CaretListener l : myListeners) l.caretRemoved(event);
      }
    }

    @Override
    public void runForEachCaret(Consumer<Caret> action) {
      try {
        for (Caret c : getAllCarets()) {
          myCurrent = c;
          action.accept(c);
        }
      }
      finally {
        myCurrent = null;
      }
    }

    @Override
    public void addCaretListener(CaretListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void removeCaretListener(CaretListener listener) {
      myListeners.remove(listener);
    }

    void fireMoved(Caret caret, int oldOffset) {
      if (myListeners.isEmpty()) return;
      // an old offset past the end of a text that became shorter is where the text ends now
      LogicalPosition old = offsetToLogicalPosition(Math.min(oldOffset, myDocument.getTextLength()));
      CaretEvent event = new CaretEvent(caret, old, caret.getLogicalPosition());
      for (CaretListener l : myListeners) l.caretPositionChanged(event);
    }
  }

  private final class SelectionModelImpl implements SelectionModel {
    private final List<SelectionListener> myListeners = new CopyOnWriteArrayList<>();

    @Override
    public int getSelectionStart() {
      return myCaretModel.getCurrentCaret().getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
      return myCaretModel.getCurrentCaret().getSelectionEnd();
    }

    @Override
    public boolean hasSelection() {
      return myCaretModel.getCurrentCaret().hasSelection();
    }

    @Override
    public String getSelectedText() {
      return myCaretModel.getCurrentCaret().getSelectedText();
    }

    @Override
    public void setSelection(int startOffset, int endOffset) {
      myCaretModel.getCurrentCaret().setSelection(startOffset, endOffset);
    }

    @Override
    public void removeSelection() {
      myCaretModel.getCurrentCaret().removeSelection();
    }

    @Override
    public void addSelectionListener(SelectionListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
      myListeners.remove(listener);
    }

    void fireChanged(TextRange old, TextRange now) {
      if (old.equals(now)) return;
      SelectionEvent event = new SelectionEvent(EditorImpl.this, old, now);
      for (SelectionListener l : myListeners) l.selectionChanged(event);
    }
  }

  /** Types [text] as a user would, a character at a time through the typing action. */
  public void type(String text) {
    com.intellij.openapi.actionSystem.DataContext context = com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder()
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR, this)
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, getProject()).build();
    for (char c : text.toCharArray()) com.intellij.openapi.editor.actionSystem.TypedAction.getInstance().getHandler().execute(this, c, context);
  }

  /** This host has no windows: an editor is on screen while it is the editor of a text editor open in its project. */
  private boolean isShownInFileEditor() {
    if (myDisposed || myProject == null || myProject.isDisposed()) return false;
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(myDocument);
    if (file == null) return false;
    for (com.intellij.openapi.fileEditor.FileEditor editor : com.intellij.openapi.fileEditor.FileEditorManager.getInstance(myProject).getEditors(file)) {
      if (editor instanceof com.intellij.openapi.fileEditor.TextEditor && ((com.intellij.openapi.fileEditor.TextEditor)editor).getEditor() == this) return true;
    }
    return false;
  }
}
