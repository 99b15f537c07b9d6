/*
 * Wraps a caller's key so that equality and hashing follow the wrapped object; two keys wrapping
 * null are equal, and null hashes to zero.
 */
package com.fenvetra.ee.agent.util;

import java.util.Objects;

public class CacheKey {
   private final Object original;

   public CacheKey(Object original) {
      this.original = original;
   }

   public Object getOriginal() {
      return this.original;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof CacheKey && Objects.equals(this.original, ((CacheKey)other).original);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(this.original);
   }
}
