/*
 * Callback asked, given an entry's key and value, whether it may be evicted.
 */
package com.fenvetra.ee.agent.util;

public interface EvictionFilter<K, V> {
   boolean canEvict(K key, V value);
}
