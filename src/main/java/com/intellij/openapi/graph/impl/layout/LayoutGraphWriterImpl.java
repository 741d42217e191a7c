/*
 * Forwards the three write overloads, taking a String, a File or a Writer, to the core layout
 * graph writer with no wrapping or unwrapping; any IOException from the core reaches the caller
 * unchanged.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutGraphWriter;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutGraphWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

public class LayoutGraphWriterImpl extends GraphBase implements LayoutGraphWriter
{
  private final CoreLayoutGraphWriter _delegee;

  public LayoutGraphWriterImpl(final CoreLayoutGraphWriter delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


  public void write(final String _s) throws IOException
  {
    _delegee.write(_s);
  }

  public void write(final File _file) throws IOException
  {
    _delegee.write(_file);
  }

  public void write(final Writer _writer) throws IOException
  {
    _delegee.write(_writer);
  }
}
