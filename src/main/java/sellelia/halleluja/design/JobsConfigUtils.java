/*
 * Checks a raw config string for a jobs array without parsing it as JSON.
 */
package sellelia.halleluja.design;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/** Helpers over a raw config string. */
public abstract class JobsConfigUtils {
   /**
    * Whether the config has a "jobs" array whose first element is an object.
    * Whitespace-tolerant.
    */
   public static final boolean hasJobsArray(String config) {
      Intrinsics.checkNotNullParameter(config, "config");
      // This is plain text matching, so nested or quoted occurrences also count.
      return (new Regex("\"jobs\"\\s*:\\s*\\[\\s*\\{")).containsMatchIn(config);
   }
}
