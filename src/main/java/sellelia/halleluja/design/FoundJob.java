/*
 * Immutable value of a job, its kind and a held flag, with equality, hashing and text all built
 * from these three fields.
 */
package sellelia.halleluja.design;

import kotlin.jvm.internal.Intrinsics;

public final class FoundJob {

    private final boolean held;

    private final String job;

    private final String kind;

    public FoundJob(String job, String kind, boolean held) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.job = job;
        this.kind = kind;
        this.held = held;
    }

    public final boolean isHeld() {
        return this.held;
    }

    public final String getJob() {
        return this.job;
    }

    public final String getKind() {
        return this.kind;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FoundJob)) {
            return false;
        }
        FoundJob foundJob = (FoundJob) obj;
        // Two instances are equal only when job, kind and held all match.
        if (!Intrinsics.areEqual(this.job, foundJob.job) || !Intrinsics.areEqual(this.kind, foundJob.kind) || this.held != foundJob.held) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier chain in field order job, kind, held; any field added to equals
        // must be added here too, or equal values could hash apart.
        return (((this.job.hashCode() * 31) + this.kind.hashCode()) * 31) + Boolean.hashCode(this.held);
    }

    @Override
    public String toString() {
        // The text labels the value Found, not FoundJob.
        return "Found(job=" + this.job + ", kind=" + this.kind + ", held=" + this.held + ")";
    }

}
