package com.jetbrains.cidr.xcode;

import com.intellij.ui.mac.foundation.ID;

/**
 * Maps an answer of three objects.
 */
public interface ObjMapper3<T> extends Mapper<T> {
  T map(ID data, ID p2, ID p3);
}
