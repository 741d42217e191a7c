/*
 * Exception type carrying a static int code; f() returns 103 only while that code is 0, and 0
 * otherwise.
 */
package com.intellij.f.f;

import common.errors.FlowException;

public class u extends Exception
{
    private static int f;
    
    public static void f(final int value) {
        u.f = value;
    }
    
    public static int u() {
        return u.f;
    }
    
    public static int f() {
        final int code = u();
        try {
            if (code == 0) {
                return 103;
            }
        }
        catch (FlowException ex) {
            throw a(ex);
        }
        return 0;
    }
    
    private static FlowException a(final FlowException ex) {
        return ex;
    }
    
    static {
        // Static ints start at 0, so here u() returns 0 and 46 is not stored.
        if (u() != 0) {
            f(46);
        }
    }
}
