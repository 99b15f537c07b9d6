/*
 * Enumerates four Java versions, each keeping its version number as a string in prefix.
 */
package com.fenvetra.ee.agent.util;

public class JavaVersionUtil {

   public enum JavaVersion {
      JAVA_15("15"),
      JAVA_17("17"),
      JAVA_18("18"),
      JAVA_19("19");

      final String prefix;

      JavaVersion(String prefix) {
         this.prefix = prefix;
      }
   }
}
