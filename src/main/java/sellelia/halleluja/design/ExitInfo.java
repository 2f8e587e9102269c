/*
 * Holds one process exit as an immutable value: when it happened, its pid, reason, status,
 * importance, text details, memory figures and a trace. Equality and hashing cover all ten fields,
 * so two records that share pid and timestamp but differ elsewhere are unequal even though
 * mergeRecent treats them as duplicates.
 */
package sellelia.halleluja.design;

import kotlin.jvm.internal.Intrinsics;

/** A recorded process exit; mergeRecent dedupes entries by pid and timestamp. */
public final class ExitInfo {
   /**
    * Time of the exit; mergeRecent sorts by it and pairs it with pid as the dedupe key.
    */
   private final long timestamp;
   private final int pid;
   private final int reason;
   private final int status;
   private final int importance;
   private final String description;
   private final String process;
   private final long pss;
   private final long rss;
   private final String trace;

   /**
    * Stores every argument as given; nothing checks ranges, so a zero or negative pid, pss or rss
    * is accepted.
    */
   public ExitInfo(long timestamp, int pid, int reason, int status, int importance, String description, String process, long pss, long rss, String trace) {
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(process, "process");
      Intrinsics.checkNotNullParameter(trace, "trace");
      this.timestamp = timestamp;
      this.pid = pid;
      this.reason = reason;
      this.status = status;
      this.importance = importance;
      this.description = description;
      this.process = process;
      this.pss = pss;
      this.rss = rss;
      this.trace = trace;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final String getDescription() {
      return this.description;
   }

   public final int getImportance() {
      return this.importance;
   }

   public final int getPid() {
      return this.pid;
   }

   public final String getProcess() {
      return this.process;
   }

   @Override
   public boolean equals(Object other) {
      // Identity short-circuits the comparison; after that the primitives are compared before the
      // strings, and the first difference returns false.
      if (this == other) {
         return true;
      }
      if (!(other instanceof ExitInfo)) {
         return false;
      }
      ExitInfo that = (ExitInfo)other;
      if (this.timestamp != that.timestamp) {
         return false;
      }
      if (this.pid != that.pid) {
         return false;
      }
      if (this.reason != that.reason) {
         return false;
      }
      if (this.status != that.status) {
         return false;
      }
      if (this.importance != that.importance) {
         return false;
      }
      // The three string fields go through a shared helper rather than calling equals directly.
      if (!Intrinsics.areEqual(this.description, that.description)) {
         return false;
      }
      if (!Intrinsics.areEqual(this.process, that.process)) {
         return false;
      }
      if (this.pss != that.pss) {
         return false;
      }
      if (this.rss != that.rss) {
         return false;
      }
      if (!Intrinsics.areEqual(this.trace, that.trace)) {
         return false;
      }
      return true;
   }

   public final long getPss() {
      return this.pss;
   }

   public final int getReason() {
      return this.reason;
   }

   public final long getRss() {
      return this.rss;
   }

   @Override
   public int hashCode() {
      // Combines the fields in the same order as equals with the usual 31 multiplier, so equal
      // records get equal hashes; int overflow simply wraps.
      return ((((((((Long.hashCode(this.timestamp) * 31 + Integer.hashCode(this.pid)) * 31 + Integer.hashCode(this.reason)) * 31
            + Integer.hashCode(this.status)) * 31 + Integer.hashCode(this.importance)) * 31 + this.description.hashCode()) * 31
            + this.process.hashCode()) * 31 + Long.hashCode(this.pss)) * 31 + Long.hashCode(this.rss)) * 31 + this.trace.hashCode();
   }

   public final int getStatus() {
      return this.status;
   }

   public final String getTrace() {
      return this.trace;
   }

   @Override
   public String toString() {
      // Labels the timestamp "at" and prints the full trace, so the output can be long.
      return "Exit(at=" + this.timestamp + ", pid=" + this.pid + ", reason=" + this.reason + ", status=" + this.status
            + ", importance=" + this.importance + ", description=" + this.description + ", process=" + this.process
            + ", pss=" + this.pss + ", rss=" + this.rss + ", trace=" + this.trace + ")";
   }
}
