/*
 * Holds the outcome of one run as ten fields, set once in the constructor and read back through
 * getters. Equality, the hash and the text form all walk the fields in the same declaration order.
 * A field added to one of them must be added to the other two to keep them consistent.
 */
package sellelia.halleluja.design;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * What one run left behind: the job id, the engine report, whether it was
 * stopped, the failure text, the parameters it ran with, and the copied,
 * moved and trashed counts and the conflicts.
 */
public final class RunReport {

    private final String job;
    private final String err;
    private final boolean stopped;
    private final String failure;
    /**
     * The map is stored as passed in and getParams hands back that same object, so the caller and
     * this report share one instance. Changes made to it afterwards show up in equals, hashCode
     * and toString.
     */
    private final Map params;
    private final int copied;
    private final int moved;
    private final int trashed;
    private final boolean noTrash;
    private final int conflicts;

    /**
     * job, err, failure and params are passed to Intrinsics.checkNotNullParameter before being stored. The ints and
     * booleans take any value with no range check, so a negative count is kept as given.
     */
    public RunReport(String job, String err, boolean stopped, String failure, Map params, int copied, int moved, int trashed, boolean noTrash, int conflicts) {
        super();
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(err, "err");
        Intrinsics.checkNotNullParameter(failure, "failure");
        Intrinsics.checkNotNullParameter(params, "params");
        this.job = job;
        this.err = err;
        this.stopped = stopped;
        this.failure = failure;
        this.params = params;
        this.copied = copied;
        this.moved = moved;
        this.trashed = trashed;
        this.noTrash = noTrash;
        this.conflicts = conflicts;
    }

    public final String getJob() {
        return this.job;
    }

    public final String getErr() {
        return this.err;
    }

    public final boolean getStopped() {
        return this.stopped;
    }

    public final String getFailure() {
        return this.failure;
    }

    public final Map getParams() {
        return this.params;
    }

    public final int getCopied() {
        return this.copied;
    }

    public final int getMoved() {
        return this.moved;
    }

    public final int getTrashed() {
        return this.trashed;
    }

    public final boolean getNoTrash() {
        return this.noTrash;
    }

    public final int getConflicts() {
        return this.conflicts;
    }

    @Override
    public boolean equals(Object other) {
        // Checks the fields in declaration order and returns false at the first check that fails.
        // The identity test up front skips every comparison when a report is compared with itself.
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof RunReport)) {
                return false;
            } else {
                RunReport given = (RunReport) other;
                if (!Intrinsics.areEqual(this.job, given.job)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.err, given.err)) {
                    return false;
                } else if (this.stopped != given.stopped) {
                    return false;
                } else if (!Intrinsics.areEqual(this.failure, given.failure)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.params, given.params)) {
                    return false;
                } else if (this.copied != given.copied) {
                    return false;
                } else if (this.moved != given.moved) {
                    return false;
                } else if (this.trashed != given.trashed) {
                    return false;
                } else if (this.noTrash != given.noTrash) {
                    return false;
                } else {
                    return this.conflicts != given.conflicts ? false : true;
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals, multiplying the running total by 31 before
        // adding each field's hash, so job's hash ends up multiplied by 31 to the ninth. The int
        // arithmetic wraps on overflow, which a hash tolerates. Each reference field is
        // dereferenced directly, so this relies on none of them being null.
        return ((((((((this.job.hashCode() * 31 + this.err.hashCode()) * 31 + Boolean.hashCode(this.stopped)) * 31
                + this.failure.hashCode()) * 31 + this.params.hashCode()) * 31 + Integer.hashCode(this.copied)) * 31
                + Integer.hashCode(this.moved)) * 31 + Integer.hashCode(this.trashed)) * 31
                + Boolean.hashCode(this.noTrash)) * 31 + Integer.hashCode(this.conflicts);
    }

    @Override
    public String toString() {
        // The text starts with "Ran(" and lists every field as name=value in declaration order,
        // separated by commas.
        return "Ran(job="
                + this.job
                + ", err="
                + this.err
                + ", stopped="
                + this.stopped
                + ", failure="
                + this.failure
                + ", params="
                + this.params
                + ", copied="
                + this.copied
                + ", moved="
                + this.moved
                + ", trashed="
                + this.trashed
                + ", noTrash="
                + this.noTrash
                + ", conflicts="
                + this.conflicts
                + ')';
    }
}
