// Stand-in for the host platform's ID: an Objective-C object pointer (here a handle into the Foundation stand-in's object table).
package com.intellij.ui.mac.foundation;

import com.sun.jna.NativeLong;

public class ID extends NativeLong {
  public static final ID NIL = new ID(0L);

  public ID() {
  }

  public ID(long peer) {
    super(peer);
  }

  public boolean booleanValue() {
    return intValue() != 0;
  }
}
