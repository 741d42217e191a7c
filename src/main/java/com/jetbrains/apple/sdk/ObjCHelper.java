package com.jetbrains.apple.sdk;

import com.intellij.ui.mac.foundation.ID;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Objective-C blocks for Java callbacks, made by the native helper library (libObjCHelper, whose
 * path {@link CidrNativeLibraryPaths#libObjCHelper} holds): a block is registered under a callback
 * id, handed to the code that passes it on, and calls the Java callback when the other side
 * answers; a pending one can be cancelled by its id.
 */
public final class ObjCHelper {
  public interface MyCallback extends Callback {
    void invoke();
  }

  public interface MyBoolCallback extends Callback {
    void invoke(boolean value);
  }

  public interface MyLongCallback extends Callback {
    void invoke(long value);
  }

  public interface MyIDCallback extends Callback {
    void invoke(ID value);
  }

  public interface MyIDCallback2 extends Callback {
    void invoke(ID first, ID second);
  }

  public interface MyIDCallback3 extends Callback {
    void invoke(ID first, ID second, ID third);
  }

  /**
   * Told the block the library made for a callback.
   */
  private interface BlockReceiver extends Callback {
    void invoke(Pointer block);
  }

  private interface Lib extends Library {
    long get_next_callback_id();

    void perform_with_callback(long callbackId, Callback callback, BlockReceiver receiver);

    void cancel_callback(long callbackId);
  }

  private static volatile Lib ourLib;

  private ObjCHelper() {
  }

  private static Lib lib() {
    Lib lib = ourLib;
    if (lib == null) {
      synchronized (ObjCHelper.class) {
        lib = ourLib;
        if (lib == null) ourLib = lib = Native.load(CidrNativeLibraryPaths.libObjCHelper.getPath(), Lib.class);
      }
    }
    return lib;
  }

  public static long getNextCallbackID() {
    return lib().get_next_callback_id();
  }

  /**
   * Makes the block calling the callback and gives it to the action, which passes it on.
   */
  public static void performWithCallback(long callbackID, @NotNull Callback callback, @NotNull Function<Pointer, ID> action) {
    lib().perform_with_callback(callbackID, callback, block -> action.apply(block));
  }

  public static void cancel_callback(long callbackID) {
    lib().cancel_callback(callbackID);
  }
}
