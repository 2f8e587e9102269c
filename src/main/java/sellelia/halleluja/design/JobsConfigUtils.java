/*
 * Checks a raw config string for a jobs array without parsing it as JSON.
 */
package sellelia.halleluja.design;

import H6.Regex;

import n5.Intrinsics;

/** Helpers over a raw config string. */
public abstract class JobsConfigUtils {
   /**
    * Whether the config has a "jobs" array whose first element is an object.
    * Whitespace-tolerant.
    */
   public static final boolean hasJobsArray(String config) {
      Intrinsics.f(config, "config");
      // This is plain text matching, so nested or quoted occurrences also count.
      return (new Regex("\"jobs\"\\s*:\\s*\\[\\s*\\{")).a(config);
   }
}
