package com.jetbrains.cidr.xcode;

import com.intellij.ui.mac.foundation.ID;

/**
 * Maps an answer of one object.
 */
public interface ObjMapper1<T> extends Mapper<T> {
  T map(ID data);
}
