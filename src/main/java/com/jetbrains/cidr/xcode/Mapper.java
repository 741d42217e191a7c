package com.jetbrains.cidr.xcode;

/**
 * Turns the values a service call answers with into a result; the kind of mapper tells the
 * connection the shape of the answer (a BOOL, a long, or one to three objects).
 */
public interface Mapper<T> {
}
