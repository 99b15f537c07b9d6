/*
 * Holds one cached value and its key with two access stamps, wall time and the owning cache's
 * clock, and ranks entries for eviction by the clock stamp.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicLong;

// Ordered least recently accessed first; the creation order parts entries accessed at the same time.
public class CacheEntry implements Comparable<CacheEntry> {
   /**
    * One counter is shared by every entry of every cache, so each entry gets its own order number.
    */
   private static final AtomicLong created = new AtomicLong();
   private final long order = created.incrementAndGet();
   private final Object value;
   private final CacheKey key;
   volatile long lastAccessMillis;
   volatile long lastAccessClock;

   public CacheEntry(AbstractCache cache, Object value, CacheKey key) {
      this.value = value;
      this.key = key;
      this.lastAccessMillis = System.currentTimeMillis();
      this.lastAccessClock = cache.currentTime();
   }

   public CacheKey getKey() {
      return this.key;
   }

   public Object getValue() {
      return this.value;
   }

   @Override
   public int compareTo(CacheEntry other) {
      // Long.compare avoids the overflow a subtraction could hit; with equal clocks of 5, orders 3
      // and 7 put the entry numbered 3 first.
      int result = Long.compare(this.lastAccessClock, other.lastAccessClock);
      return result != 0 ? result : Long.compare(this.order, other.order);
   }
}
