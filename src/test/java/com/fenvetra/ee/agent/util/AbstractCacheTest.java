/*
 * JUnit checks of AbstractCache through a string subclass that counts beforeExpire calls and
 * exposes its key originals. The tests cover basic operations and counters, eviction of the least
 * recently accessed entries with and without a filter, background expiry, rescheduling by
 * setTimeout, and counting live instances. The timeout is static and shared, so each timing test
 * sets it first and polls with waitFor rather than trusting a fixed sleep.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.util.spi.ServiceProvider;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class AbstractCacheTest {

   static class TestCache extends AbstractCache<String, String> {
      /**
       * The background test expects this to be above zero once expiry has happened.
       */
      final AtomicInteger expires = new AtomicInteger();

      TestCache(int maxSize, int evictPercent, long maxAge, EvictionFilter<String, String> filter) {
         super(maxSize, evictPercent, "test", maxAge, filter, new ServiceProvider() {});
      }

      @Override
      protected CacheKey createKey(String key) {
         return new CacheKey(key);
      }

      @Override
      protected void beforeExpire() {
         this.expires.incrementAndGet();
      }

      TestCache putAll(String... keys) {
         for(String key : keys) {
            this.put(key, key);
         }

         return this;
      }

      Set<Object> keys() {
         // A TreeSet sorts the originals, so comparisons with set() do not depend on the map's
         // iteration order.
         Set<Object> keys = new TreeSet<>();
         this.entries.keySet().forEach(key -> keys.add(key.getOriginal()));
         return keys;
      }
   }

   private static Set<Object> set(String... keys) {
      return new TreeSet<>(Arrays.asList(keys));
   }

   private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
      // Polls every 10 ms for up to 5 s and returns false on timeout, so the assertion fails
      // instead of hanging.
      long deadline = System.currentTimeMillis() + 5000L;
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > deadline) {
            return false;
         }

         Thread.sleep(10L);
      }

      return true;
   }

   @Test
   public void putGetPutIfAbsentRemoveAndCounters() {
      TestCache cache = new TestCache(0, 0, 0L, null);
      cache.put("a", "1");
      assertEquals("1", cache.get("a"));
      assertNull(cache.get("b"));
      assertEquals("1", cache.putIfAbsent("a", "2"));
      assertEquals("1", cache.get("a"));
      assertNull(cache.putIfAbsent("b", "3"));
      assertEquals(2, cache.size());
      cache.remove("a");
      assertNull(cache.get("a"));
      assertEquals(1, cache.size());
      // the labels are hidden strings: name, size 1, puts 2, removes 1, gets 4, hits 2, evictions 0, hit rate 50
      assertTrue(cache.toString(), cache.toString().endsWith("test" + "1" + "2" + "1" + "4" + "2" + "0" + "50"));
   }

   @Test
   public void evictsLeastRecentlyAccessedDownToTarget() {
      TestCache cache = new TestCache(4, 50, 0L, null).putAll("a", "b", "c", "d");
      // This read makes a the most recently accessed entry, so the fifth put evicts b, c and d,
      // leaving the two newest by access.
      cache.get("a");
      cache.put("e", "e");
      assertEquals(set("a", "e"), cache.keys());
   }

   @Test
   public void filterProtectsEntriesUnlessStillOverTarget() {
      TestCache cache = new TestCache(4, 50, 0L, (key, value) -> !key.equals("a")).putAll("a", "b", "c", "d", "e");
      // The filter shields a, so b, c and d go first and the target of two is reached without
      // touching it.
      assertEquals(set("a", "e"), cache.keys());
      // only d and e may go, so the oldest protected entry goes too to reach the target of two
      cache = new TestCache(4, 50, 0L, (key, value) -> key.compareTo("c") > 0).putAll("a", "b", "c", "d", "e");
      assertEquals(set("b", "c"), cache.keys());
   }

   @Test
   public void backgroundCleanupExpiresIdleEntries() throws InterruptedException {
      AbstractCache.setTimeout(20L);
      // With a 20 ms cleanup and a 200 ms age, only idle can expire: kept is shielded by the
      // filter, and read is refreshed by every poll.
      TestCache cache = new TestCache(0, 0, 200L, (key, value) -> !key.equals("kept")).putAll("idle", "kept", "read");
      assertTrue(waitFor(() -> cache.get("read") != null && cache.size() < 3));
      assertEquals(set("kept", "read"), cache.keys());
      // Shows the beforeExpire hook ran during the cleanup.
      assertTrue(cache.expires.get() > 0);
   }

   @Test
   public void setTimeoutReschedulesRunningCleanup() throws InterruptedException {
      AbstractCache.setTimeout(20L);
      // A maximum age of 1 ms lets the entry expire on the first cleanup that reaches it.
      TestCache cache = new TestCache(0, 0, 1L, null);
      AbstractCache.setTimeout(60000L);
      // past the old interval: a cleanup that missed the change is now in a wait of a minute
      Thread.sleep(100L);
      cache.put("a", "a");
      // This must wake the waiting cleanup; otherwise the entry would outlive waitFor's 5 s limit.
      AbstractCache.setTimeout(20L);
      assertTrue(waitFor(() -> cache.size() == 0));
   }

   @Test
   public void countsLiveInstancesWithMaxAgeOnly() {
      // clears the caches that earlier tests dropped, so that none goes during the count
      System.gc();
      int before = AbstractCache.countLiveInstances();
      TestCache aged = new TestCache(0, 0, 1000L, null);
      TestCache unaged = new TestCache(0, 0, 0L, null);
      // Only the aged cache adds to the count; the one with age 0 does not.
      assertEquals(before + 1, AbstractCache.countLiveInstances());
   }
}
