/*
 * Detects the running Java version once, at class initialization, and answers version checks
 * against that cached value. detectVersion reads a system property, shortens it to three
 * characters and returns the first JavaVersion constant, in declaration order, whose prefix it
 * starts with. If the property is missing or nothing matches, it prints a message and assumes
 * JAVA_19. The exact checks compare with ==, while the OrLater checks use compareTo and so depend
 * on the enum's declaration order.
 */
package com.fenvetra.ee.agent.util;

public class JavaVersionDetector {

   private static final JavaVersionUtil.JavaVersion currentVersion;
   public static int counter;
   private static final String[] strings;

   private static final JavaVersionUtil.JavaVersion detectVersion() {
      String property = System.getProperty(strings[0]);
      if(property != null) {
         // After the cut, a prefix longer than three characters can never match; shorter values
         // are used whole.
         if(property.length() >= 3) {
            property = property.substring(0, 3);
         }

         // The first match wins, so a prefix that begins another constant's prefix would shadow
         // any later constant.
         for(JavaVersionUtil.JavaVersion version : JavaVersionUtil.JavaVersion.values()) {
            if(property.startsWith(version.prefix)) {
               return version;
            }
         }
      }

      System.out.println(strings[1]);
      return JavaVersionUtil.JavaVersion.JAVA_19;
   }

   public static boolean isJava15() {
      return currentVersion == JavaVersionUtil.JavaVersion.JAVA_15;
   }

   public static boolean isJava17() {
      return currentVersion == JavaVersionUtil.JavaVersion.JAVA_17;
   }

   public static boolean isJava17OrLater() {
      return currentVersion.compareTo(JavaVersionUtil.JavaVersion.JAVA_17) >= 0;
   }

   public static boolean isJava18() {
      return currentVersion == JavaVersionUtil.JavaVersion.JAVA_18;
   }

   public static boolean isJava18OrLater() {
      return currentVersion.compareTo(JavaVersionUtil.JavaVersion.JAVA_18) >= 0;
   }

   public static boolean isJava19() {
      return currentVersion == JavaVersionUtil.JavaVersion.JAVA_19;
   }

   public static boolean isJava19OrLater() {
      return currentVersion.compareTo(JavaVersionUtil.JavaVersion.JAVA_19) >= 0;
   }

   static {
      String[] decoded = new String[]{"", ""};

      for(int index = 0; index < decoded.length; ++index) {
         decoded[index] = decode(decoded[index]);
      }

      strings = decoded;
      // strings is assigned first because detectVersion reads the property name and the message
      // from it.
      currentVersion = detectVersion();
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 55;
            break;
         case 1:
            key = 40;
            break;
         case 2:
            key = 72;
            break;
         case 3:
            key = 41;
            break;
         default:
            key = 117;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
