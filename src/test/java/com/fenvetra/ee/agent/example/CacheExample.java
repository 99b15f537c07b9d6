/*
 * Uses the cache from outside its package with three caches. A plain one shows put, get,
 * putIfAbsent and remove. A bounded one has a filter that guards one key. An aging one is emptied
 * by the background cleanup after a short shared timeout.
 */
package com.fenvetra.ee.agent.example;

import com.fenvetra.ee.agent.util.AbstractCache;
import com.fenvetra.ee.agent.util.CacheKey;
import com.fenvetra.ee.agent.util.EvictionFilter;
import com.fenvetra.ee.util.spi.ServiceProvider;

// The library caller's part: a cache of strings, run by the README's example command.
public class CacheExample {

   static class StringCache extends AbstractCache<String, String> {
      StringCache(int maxSize, int evictPercent, String name, long maxAge, EvictionFilter<String, String> filter) {
         // Each cache gets its own fresh ServiceProvider.
         super(maxSize, evictPercent, name, maxAge, filter, new ServiceProvider() {});
      }

      @Override
      protected CacheKey createKey(String key) {
         // Wrapping the string makes key equality follow String.equals.
         return new CacheKey(key);
      }
   }

   public static void main(String[] args) throws InterruptedException {
      StringCache cache = new StringCache(0, 0, "plain", 0L, null);
      cache.put("one", "1");
      System.out.println("get one: " + cache.get("one"));
      // The first call finds "1" already stored and returns it without replacing it; the second
      // returns null and stores "2".
      System.out.println("putIfAbsent one: " + cache.putIfAbsent("one", "uno") + ", putIfAbsent two: " + cache.putIfAbsent("two", "2"));
      cache.remove("one");
      System.out.println("after remove one, get one: " + cache.get("one") + ", size: " + cache.size());

      // The filter allows every key but "keep" to be evicted; the matching test expects only
      // "keep" and "e" to remain after these five puts, so b prints null.
      StringCache bounded = new StringCache(4, 50, "bounded", 0L, (key, value) -> !key.equals("keep"));
      for(String key : new String[]{"keep", "b", "c", "d", "e"}) {
         bounded.put(key, key);
      }

      System.out.println("5 puts, at most 4, evicting 50%: size " + bounded.size() + ", keep: " + bounded.get("keep") + ", b: " + bounded.get("b") + ", e: " + bounded.get("e"));

      StringCache aging = new StringCache(0, 0, "aging", 100L, null);
      aging.put("idle", "x");
      // The timeout is shared by all caches, so the cleanup runs about every 50 ms from here on.
      AbstractCache.setTimeout(50L);
      // The other two caches have a maximum age of 0, so the test's rule counts only "aging" among
      // them.
      System.out.println("live instances (caches with a maximum age): " + AbstractCache.countLiveInstances() + ", aging size: " + aging.size());
      Thread.sleep(500L);
      // The entry has been idle far longer than its 100 ms maximum age, so the size is expected to
      // be 0.
      System.out.println("after 500 ms idle, aging size: " + aging.size());
      System.out.println("toString (labels hidden): " + cache);
   }
}
