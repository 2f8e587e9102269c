/*
 * Small helpers for cutting a job prefix off reason strings and for turning ISO timestamps into
 * epoch milliseconds.
 */
package sellelia.halleluja.design;

import kotlin.text.StringsKt;

import java.time.OffsetDateTime;

import kotlin.jvm.internal.Intrinsics;

public abstract class ReasonFormat {

    // Drops a leading "<job>: " from the reason, if present.
    public static final String withJobPrefix(String reason, String job) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(job, "job");
        // An empty job returns the reason untouched instead of stripping a bare ": " prefix.
        if (job.length() == 0) {
            return reason;
        }
        // removePrefix cuts only an exact leading match: job sync turns "sync: timeout" into
        // "timeout" and leaves "other: x" as is.
        return StringsKt.removePrefix(reason, job + ": ");
    }

    public static final long parseIsoTimeMillis(String time) {
        Intrinsics.checkNotNullParameter(time, "time");
        // The text needs an offset; malformed input throws DateTimeParseException.
        return OffsetDateTime.parse(time).toInstant().toEpochMilli();
    }

}
