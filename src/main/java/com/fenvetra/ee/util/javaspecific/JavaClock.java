package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Clock;

public class JavaClock implements Clock {

   // monotonic, so it orders accesses even when the wall clock moves
   @Override
   public long now() {
      return System.nanoTime();
   }
}
