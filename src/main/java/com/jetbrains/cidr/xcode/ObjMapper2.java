package com.jetbrains.cidr.xcode;

import com.intellij.ui.mac.foundation.ID;

/**
 * Maps an answer of two objects (usually a value and an error).
 */
public interface ObjMapper2<T> extends Mapper<T> {
  T map(ID data, ID p2);
}
