// Stand-in for the host platform's IdeaLoggingEvent: an error the IDE caught and offers to report, with its attachments.
package com.intellij.openapi.diagnostic;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class IdeaLoggingEvent {
  private final String myMessage;
  private final Throwable myThrowable;
  private final Object myData;
  private final List<Attachment> myAttachments;
  private final IdeaPluginDescriptor myPlugin;

  public IdeaLoggingEvent(String message, Throwable throwable) {
    this(message, throwable, List.of(), null, null);
  }

  public IdeaLoggingEvent(String message, Throwable throwable, List<Attachment> attachments, IdeaPluginDescriptor plugin, Object data) {
    myMessage = message;
    myThrowable = throwable;
    myAttachments = attachments;
    myPlugin = plugin;
    myData = data;
  }

  public String getMessage() { return myMessage; }

  public Throwable getThrowable() { return myThrowable; }

  /** The stack trace text of the throwable; empty without one. */
  public String getThrowableText() {
    if (myThrowable == null) return "";
    StringWriter text = new StringWriter();
    myThrowable.printStackTrace(new PrintWriter(text));
    return text.toString();
  }

  public Object getData() { return myData; }

  public List<Attachment> getAttachments() { return myAttachments; }

  /** The plug-in the error is blamed on, null when none. */
  public IdeaPluginDescriptor getPlugin() { return myPlugin; }
}
