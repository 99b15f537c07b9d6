/*
 * Source of the current time as a long, in the implementation's units.
 */
package com.fenvetra.ee.util.spi;

public interface Clock {
   long now();
}
