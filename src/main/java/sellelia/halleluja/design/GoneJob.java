/*
 * Immutable value pairing a job name with a since value held as a long, compared and hashed on
 * both fields.
 */
package sellelia.halleluja.design;

import kotlin.jvm.internal.Intrinsics;

public final class GoneJob {

    private final String job;

    private final long since;

    public GoneJob(String job, long since) {
        Intrinsics.checkNotNullParameter(job, "job");
        this.job = job;
        this.since = since;
    }

    public final String getJob() {
        return this.job;
    }

    public final long getSince() {
        return this.since;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GoneJob)) {
            return false;
        }
        GoneJob goneJob = (GoneJob) obj;
        // since is compared numerically, so the same job with two different since values gives two
        // distinct values.
        if (!Intrinsics.areEqual(this.job, goneJob.job) || this.since != goneJob.since) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits together, so all of since affects the
        // hash.
        return (this.job.hashCode() * 31) + Long.hashCode(this.since);
    }

    @Override
    public String toString() {
        return "Gone(job=" + this.job + ", since=" + this.since + ")";
    }

}
