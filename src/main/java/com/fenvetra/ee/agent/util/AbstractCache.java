/*
 * Keeps a size-bounded cache that can also expire entries by age, stored in a ConcurrentMap whose
 * keys subclasses build through createKey. put and putIfAbsent insert an entry and then call
 * evict, which trims the map to a percentage below maxSize in the entries' sorted order, honoring
 * an optional EvictionFilter unless that leaves the map over target. Caches with a positive maxAge
 * join a static list of weak references, and the CleanupScheduler started by the first
 * registration drives expireAll, which calls expireEntries on each live cache. Eviction and expiry
 * share one per-cache lock taken without waiting, and counters of puts, removes, gets, hits and
 * evictions feed toString.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.DebugFlags;
import com.fenvetra.ee.util.javaspecific.JavaClock;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.ServiceHandler;
import com.fenvetra.ee.util.spi.ServiceProvider;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractCache<K, V> {
   protected static Logger logger;
   /**
    * Initial value of the shared timeout, assigned in the static initializer.
    */
   static final long DEFAULT_TIMEOUT = 300L;
   /**
    * Shared by every cache; setTimeout changes it and reschedules the cleanup scheduler.
    */
   static long timeout;
   /**
    * Keyed by the CacheKey built from each caller key, so lookups work only if createKey yields
    * equal keys for equal inputs.
    */
   protected final ConcurrentMap<CacheKey, CacheEntry> entries;
   /**
    * Serializes evict and expireEntries for this cache; both use tryLock, so a pass that finds the
    * lock held is skipped rather than queued.
    */
   private Lock lock;
   /**
    * Zero or negative turns size-based eviction off.
    */
   private int maxSize;
   /**
    * Percentage of maxSize that each eviction pass frees.
    */
   private int evictPercent;
   private String name;
   private volatile int puts;
   private volatile int removes;
   private volatile int gets;
   private volatile int hits;
   private volatile int evictions;
   protected boolean scheduled;
   /**
    * Milliseconds since last access after which expireEntries may drop an entry; a positive value
    * also registers the cache for scheduled cleanup.
    */
   private long maxAge;
   /**
    * Optional; an entry for which canEvict returns false is kept during expiry and during the
    * first eviction pass.
    */
   private EvictionFilter<K, V> filter;
   /**
    * Weak references keep registration from holding caches alive; expireAll and countLiveInstances
    * prune cleared ones. Created lazily and guarded by the class lock.
    */
   static List<WeakReference<? extends AbstractCache>> instances;
   private static CleanupScheduler scheduler;
   private final Clock clock;
   public static boolean flowFlag;
   private static final String[] strings;


   protected AbstractCache(int maxSize, int evictPercent, String name, long maxAge, ServiceHandler handler) {
      this(maxSize, evictPercent, name, maxAge, null, handler, null);
   }

   protected AbstractCache(int maxSize, int evictPercent, String name, long maxAge, ServiceProvider provider) {
      this(maxSize, evictPercent, name, maxAge, null, provider);
   }

   protected AbstractCache(int maxSize, int evictPercent, String name, long maxAge, EvictionFilter<K, V> filter, ServiceProvider provider) {
      this(maxSize, evictPercent, name, maxAge, filter, provider, null);
   }

   /**
    * createMap runs here, before a subclass's own fields are initialized, so an override must not
    * depend on them. handler and config reach the scheduler only if this cache is the first to
    * register.
    */
   protected AbstractCache(int maxSize, int evictPercent, String name, long maxAge, EvictionFilter<K, V> filter, ServiceHandler handler, CleanupConfig config) {
      this.entries = this.createMap();
      this.lock = new ReentrantLock();
      this.maxSize = maxSize;
      this.evictPercent = evictPercent;
      this.name = name;
      this.maxAge = maxAge;
      this.filter = filter;
      this.clock = new JavaClock();
      if(maxAge > 0L) {
         registerInstance(this, handler, config);
         this.scheduled = true;
      }

   }

   long currentTime() {
      return this.clock.now();
   }

   protected CacheEntry createEntry(K key, V value) {
      return new CacheEntry(this, value, this.createKey(key));
   }

   protected abstract CacheKey createKey(K key);

   protected ConcurrentHashMap<CacheKey, CacheEntry> createMap() {
      return new ConcurrentHashMap();
   }

   /**
    * Replaces any entry with an equal key, counts the put, then lets evict trim the map if it has
    * grown past maxSize.
    */
   public void put(K key, V value) {
      CacheEntry entry = this.createEntry(key, value);
      this.entries.put(entry.getKey(), entry);
      ++this.puts;
      this.evict();
   }

   /**
    * Returns the value already stored for the key, or null after inserting; only an insert counts
    * as a put and triggers eviction, and an existing entry's access times stay unchanged.
    */
   public V putIfAbsent(K key, V value) {
      boolean flag = flowFlag;
      CacheEntry entry = this.createEntry(key, value);
      Object previous = null;
      CacheEntry existing = this.entries.putIfAbsent(entry.getKey(), entry);
      if(existing != null) {
         previous = existing.getValue();
      } else {
         ++this.puts;
         this.evict();
      }

      if(DebugFlags.enabled) {
         flowFlag = !flag;
      }

      return (V)previous;
   }

   /**
    * Counted even when no entry existed for the key.
    */
   public void remove(K key) {
      this.entries.remove(this.createKey(key));
      ++this.removes;
   }

   public V get(K key) {
      CacheKey cacheKey = this.createKey(key);
      CacheEntry entry = this.entries.get(cacheKey);
      ++this.gets;
      if(entry != null) {
         // The wall-clock time set here is what expireEntries compares with maxAge.
         entry.lastAccessMillis = System.currentTimeMillis();
         entry.lastAccessClock = this.currentTime();
         ++this.hits;
         return (V)entry.getValue();
      } else {
         return null;
      }
   }

   protected void evict() {
      boolean flag = flowFlag;
      // The unlocked size check keeps the common case cheap; tryLock lets one thread evict while
      // others return at once, so the map can briefly exceed maxSize.
      if(this.maxSize > 0 && this.entries.size() > this.maxSize && this.lock.tryLock()) {
         try {
            // Rechecked under the lock because another thread may have evicted between the first
            // check and acquiring the lock.
            if(this.maxSize > 0 && this.entries.size() > this.maxSize) {
               Set<CacheEntry> sorted = this.sortedEntries();
               // Example: maxSize 1000 and evictPercent 20 give target 80 * 1000 / 100 = 800, so a
               // map of 1001 entries is cut back to 800.
               int target = (100 - this.evictPercent) * this.maxSize / 100;
               // Counted down only when a removal really happened, since concurrent removes can
               // shrink the map during this loop.
               int size = this.entries.size();
               Iterator<CacheEntry> iterator = sorted.iterator();
               boolean skipped = false;

               while(iterator.hasNext()) {
                  CacheEntry entry = iterator.next();
                  boolean evictable = true;
                  if(this.filter != null) {
                     evictable = this.filter.canEvict((K)entry.getKey().getOriginal(), (V)entry.getValue());
                  }

                  if(evictable) {
                     // Removing evicted entries from the sorted set leaves in it only the entries
                     // the filter kept, which the second pass then takes.
                     iterator.remove();
                     if(this.entries.remove(entry.getKey()) != null) {
                        ++this.evictions;
                        if(--size <= target) {
                           if(!flag) {
                              break;
                           }

                           skipped = true;
                        }
                     }
                  } else {
                     skipped = true;
                  }

                  if(flag) {
                     break;
                  }
               }

               // still above target: evict the entries the filter kept
               if(size > target && skipped) {
                  Iterator<CacheEntry> remaining = sorted.iterator();

                  while(remaining.hasNext()) {
                     CacheEntry entry = remaining.next();
                     if(this.entries.remove(entry.getKey()) != null) {
                        ++this.evictions;
                        if(--size <= target && !flag) {
                           break;
                        }
                     }

                     if(flag) {
                        break;
                     }
                  }
               }
            }
         } finally {
            this.lock.unlock();
         }
      }

      if(logger.isTraceEnabled()) {
         logger.debug(this.toString());
      }

   }

   /**
    * The TreeSet orders entries by CacheEntry's comparison and merges entries that compare as
    * equal; it is a snapshot copy, not a view of the map.
    */
   private Set<CacheEntry> sortedEntries() {
      return new TreeSet(this.entries.values());
   }

   void expireEntries() {
      boolean flag = flowFlag;
      // beforeExpire runs on every call, even when no expiry pass follows.
      this.beforeExpire();
      // A zero maxAge turns expiry off; an empty map or a held lock skips the pass.
      if(this.maxAge != 0L && this.entries.size() > 0 && this.lock.tryLock()) {
         try {
            Set<CacheEntry> sorted = this.sortedEntries();
            long now = System.currentTimeMillis();
            Iterator<CacheEntry> iterator = sorted.iterator();

            while(iterator.hasNext()) {
               CacheEntry entry = iterator.next();
               // Stopping at the first entry still within maxAge assumes the sorted order puts the
               // least recently read first; with now 10000 and maxAge 5000, an entry read at 4000
               // (age 6000) is removed, and one read at 6000 (age 4000) ends the scan.
               if(now - entry.lastAccessMillis <= this.maxAge) {
                  break;
               }

               CacheKey key = entry.getKey();
               // An entry the filter keeps is skipped, and the scan goes on past it.
               if(this.filter != null && !this.filter.canEvict((K)key.getOriginal(), (V)entry.getValue()) && !flag) {
                  continue;
               }

               if(this.entries.remove(key) != null) {
                  ++this.evictions;
               }

               if(flag) {
                  break;
               }
            }
         } finally {
            this.lock.unlock();
         }
      }

      if(logger.isTraceEnabled()) {
         logger.debug(this.toString());
      }

   }

   /**
    * Hook for subclasses, called at the start of each expireEntries; does nothing by default.
    */
   protected void beforeExpire() {}

   public int size() {
      return this.entries.size();
   }

   /**
    * The first registration creates and starts the scheduler with its handler and config; later
    * caches only add themselves to the list.
    */
   private static synchronized void registerInstance(AbstractCache cache, ServiceHandler handler, CleanupConfig config) {
      if(instances == null) {
         instances = new ArrayList();
         scheduler = new CleanupScheduler(handler, config);
         scheduler.start();
      }

      instances.add(new WeakReference<>(cache));
   }

   /**
    * Runs under the class lock, so registration waits while each live cache finishes its expiry
    * pass.
    */
   static synchronized void expireAll() {
      boolean flag = flowFlag;
      if(instances != null) {
         Iterator<WeakReference<? extends AbstractCache>> iterator = instances.iterator();

         while(iterator.hasNext()) {
            AbstractCache cache = iterator.next().get();
            if(cache == null) {
               iterator.remove();
               if(!flag) {
                  continue;
               }
            }

            cache.expireEntries();
            if(flag) {
               return;
            }
         }
      }

   }

   /**
    * Counts caches still reachable and removes cleared references along the way.
    */
   public static synchronized int countLiveInstances() {
      boolean flag = flowFlag;
      int count = 0;
      if(instances != null) {
         Iterator<WeakReference<? extends AbstractCache>> iterator = instances.iterator();

         while(iterator.hasNext()) {
            if(iterator.next().get() == null) {
               iterator.remove();
               if(!flag) {
                  continue;
               }
            }

            ++count;
            if(flag) {
               break;
            }
         }
      }

      return count;
   }

   public static long getTimeout() {
      return timeout;
   }

   /**
    * Reschedules only when the value actually changes and a scheduler exists; before that, the
    * value is just stored.
    */
   public static void setTimeout(long newTimeout) {
      if(timeout != newTimeout) {
         timeout = newTimeout;
         if(scheduler != null) {
            scheduler.reschedule();
         }
      }

   }

   @Override
   public String toString() {
      boolean flag = flowFlag;
      // Starts from Object's identity string, then appends the name if set and each counter after
      // its label from strings.
      StringBuilder builder = new StringBuilder(super.toString());
      if(this.name != null) {
         builder.append(strings[1]).append(this.name);
      }

      builder.append(strings[6]).append(Integer.toString(this.entries.size()));
      builder.append(strings[0]).append(Integer.toString(this.puts));
      builder.append(strings[2]).append(Integer.toString(this.removes));
      builder.append(strings[3]).append(Integer.toString(this.gets));
      builder.append(strings[4]).append(Integer.toString(this.hits));
      builder.append(strings[5]).append(Integer.toString(this.evictions));
      // Integer percentage, zero when there were no gets; for example 3 hits out of 7 gets gives
      // 300 / 7 = 42.
      int hitRate = this.gets != 0 ? 100 * this.hits / this.gets : 0;
      builder.append(strings[7]).append(Integer.toString(hitRate)).append("");
      String result = builder.toString();
      if(flag) {
         DebugFlags.enabled = !DebugFlags.enabled;
      }

      return result;
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 84;
            break;
         case 1:
            key = 32;
            break;
         case 2:
            key = 14;
            break;
         case 3:
            key = 22;
            break;
         default:
            key = 78;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      // Interning returns the shared canonical instance for this text.
      return (new String(chars)).intern();
   }

   static {
      // The label table is filled before the logger is created and before any toString can read
      // it.
      String[] decoded = new String[]{"", "", "", "", "", "", "", ""};

      for(int index = 0; index < decoded.length; ++index) {
         decoded[index] = decode(decoded[index]);
      }

      strings = decoded;
      logger = Logger.getLogger(decode(""));
      timeout = DEFAULT_TIMEOUT;
   }
}
