/*
 * One public static switch that any class can set.
 */
package com.fenvetra.ee.agent.util.reflect;

public class DebugFlags {
   public static boolean enabled;
}
