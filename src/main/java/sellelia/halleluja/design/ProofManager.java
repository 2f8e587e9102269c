/*
 * Prepares job lists and decides whether a signed bundle may start work. prepareEntries turns raw
 * entries into jobs with valid ids, filling missing or taken ids with a hash of the entry name.
 * verifyBundle checks a bundle's version, job and proof, recomputing the proof with hmacProof from
 * this install's key. selectJobs then turns the approved job, or "all", into ids the engine
 * reports as startable. postAndGetCode is a separate helper that sends an empty JSON POST and
 * returns the response code.
 */
package sellelia.halleluja.design;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

/**
 * Turns entries into jobs, checks the proof a bundle carries against this
 * install's key, and picks the jobs a request may start.
 */
public final class ProofManager {

    public static final ProofManager INSTANCE = new ProofManager();

    // A job id: twelve lowercase hex digits.
    private static final Regex jobIdPattern = new Regex("[0-9a-f]{12}");

    private ProofManager() {}

    /**
     * Builds a fallback id from the SHA-256 of "job:" plus the name, so the same name always
     * yields the same id. The digest's first six bytes each become two digits through byteToHex.
     * Six bytes at two digits each is the twelve that jobIdPattern asks for.
     */
    private final String hashJobId(String name) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("job:" + name).getBytes(Charsets.UTF_8));
        return CollectionsKt.joinToString(ArraysKt.take(digest, 6), "", "", "", -1, "...", b -> byteToHex(b));
    }

    private static final CharSequence byteToHex(byte b) {
        // Formatter prints a negative byte as its unsigned value, so 10 gives "0a" and -1 gives "ff", always two
        // lowercase digits.
        String s = String.format("%02x", b);
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    private static final CharSequence macByteToHex(byte b) {
        // Same formatting as byteToHex, applied to the HMAC bytes in hmacProof.
        String s = String.format("%02x", b);
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    /**
     * Turns the entry list into jobs. An entry without an id, or with an id
     * already taken, gets one hashed from its name. Entries missing either
     * side, or whose id is not a job id, are left out.
     */
    public final List prepareEntries(List list) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(list, "entries");
        HashSet set = new HashSet();
        ArrayList jobs = new ArrayList();
        for (Entry entry : (List<Entry>) list) {
            // An id is replaced by the hash of the name when it is null, empty or already used by
            // an earlier entry. For two entries both carrying id "0123456789ab", the first keeps
            // it and the second gets its name's hash.
            String id = (entry.getId() == null || entry.getId().length() == 0 || set.contains(entry.getId())) ? hashJobId(entry.getName()) : entry.getId();
            // Recorded before the filter below, so the id of an entry that is then dropped still
            // counts as taken for the entries after it.
            set.add(id);
            // An entry is kept only if both sides are non-empty and its id passes jobIdPattern. An
            // id that fails the pattern, such as "0123456789AB" with upper-case letters, is not
            // rehashed, so that entry is simply dropped.
            if (entry.getLeft().length() != 0 && entry.getRight().length() != 0 && ProofManager.jobIdPattern.matches(id)) {
                // The entry's disabled flag becomes the job's paused flag, and output order
                // follows input order.
                jobs.add(new Job(id, entry.getName(), entry.isDisabled()));
            }
        }
        return jobs;
    }

    /**
     * POSTs an empty JSON object over the connection and returns the response
     * code. The connection is disconnected in every case.
     */
    public final int postAndGetCode(HttpURLConnection http) throws IOException {
        Intrinsics.checkNotNullParameter(http, "call");
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        // Timeouts are in milliseconds: five seconds to connect and thirty to read the response.
        http.setConnectTimeout(5000);
        http.setReadTimeout(30000);
        OutputStream outputStream;
        try {
            outputStream = http.getOutputStream();
        } catch (Throwable th) {
            http.disconnect();
            throw th;
        }
        try {
            // The body is always the literal "{}", an empty JSON object matching the Content-Type
            // set above.
            byte[] bytes = "{}".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            outputStream.write(bytes);
        } catch (Throwable th3) {
            try {
                CloseableKt.closeFinally(outputStream, th3);
                // This throw is caught by the catch just below, so the connection is still
                // disconnected. The original failure, or one raised while handling it, then
                // propagates.
                throw th3;
            } catch (Throwable th4) {
                http.disconnect();
                throw th4;
            }
        }
        int responseCode;
        try {
            CloseableKt.closeFinally(outputStream, null);
            // getResponseCode sends the request if it has not gone yet and waits for the reply, so
            // it must follow the body write. It returns -1 when the reply is not valid HTTP.
            responseCode = http.getResponseCode();
        } catch (Throwable th2) {
            http.disconnect();
            throw th2;
        }
        http.disconnect();
        return responseCode;
    }

    /**
     * HMAC-SHA256 of "1:" followed by the job, under the key, as lowercase hex.
     */
    public final String hmacProof(String key, String job) {
        try {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(job, "job");
            Mac mac = Mac.getInstance("HmacSHA256");
            Charset charset = Charsets.UTF_8;
            byte[] bytes = key.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // SecretKeySpec rejects an empty key with IllegalArgumentException, which is why
            // verifyBundle refuses an empty key before calling this.
            mac.init(new SecretKeySpec(bytes, "HmacSHA256"));
            // The message is "1:" plus the job, so for job "all" the signed text is "1:all". A
            // proof made over the bare job id therefore does not match.
            byte[] bytes2 = ("1:" + job).getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            byte[] signature = mac.doFinal(bytes2);
            Intrinsics.checkNotNullExpressionValue(signature, "doFinal(...)");
            // HMAC-SHA256 yields 32 bytes, each written as two digits by macByteToHex.
            return ArraysKt.joinToString(signature, "", "", "", -1, "...", b -> macByteToHex(b));
        } catch (Throwable thrown) {
            // Checked exceptions from Mac.getInstance or init leave through rethrowUnchecked, so
            // the method declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Checks a bundle's version, the job it names and the proof it carries
     * against this install's key.
     */
    public final Decision verifyBundle(int version, String job, String proof, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Checks run in a fixed order and the first failure decides the reason: version, job
        // present, job shape, proof present, key present, then the proof itself. A version 2
        // bundle is refused as "the bundle is of version 2, this app reads 1" even if everything
        // else is wrong too.
        if (version != 1) {
            return new Decision.Refused("the bundle is of version " + version + ", this app reads 1");
        }
        if (job == null) {
            return new Decision.Refused("the bundle names no job");
        }
        // "all" is the one job value accepted outside jobIdPattern, and its proof is computed over
        // "all" like any id.
        if (!Intrinsics.areEqual(job, "all") && !ProofManager.jobIdPattern.matches(job)) {
            return new Decision.Refused("the bundle names no job id");
        }
        if (proof == null) {
            return new Decision.Refused("the bundle carries no proof");
        }
        if (key.length() == 0) {
            return new Decision.Refused("this install has no key yet");
        }
        // The proof is compared byte for byte with the expected hex text, so it must be exactly
        // the lowercase digits hmacProof produces. The same digits in upper case are refused, and
        // MessageDigest.isEqual returns false when the lengths differ.
        Charset charset = Charsets.UTF_8;
        byte[] proofBytes = proof.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(proofBytes, "getBytes(...)");
        byte[] bytes = hmacProof(key, job).getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        if (!MessageDigest.isEqual(proofBytes, bytes)) {
            return new Decision.Refused("the proof is not this install's, as after the app's data was cleared");
        }
        // Start carries the job exactly as the bundle named it, "all" included, for selectJobs to
        // resolve.
        return new Decision.Start(job);
    }

    /**
     * Resolves a selection against the jobs as the engine lists them. For
     * "all", the ready jobs that are neither paused nor running; otherwise
     * the named job, if it is ready.
     */
    public final List selectJobs(String job, List list) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(list, "listed");
        // For "all", a listed job is taken only when it is ready, not paused and not running. A
        // job with ready=true, paused=false and running=true is skipped.
        if (Intrinsics.areEqual(job, "all")) {
            ArrayList picked = new ArrayList();
            for (Object obj : list) {
                Listed listed = (Listed) obj;
                if (listed.isReady() && !listed.isPaused() && !listed.isRunning()) {
                    picked.add(obj);
                }
            }
            ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(picked, 10));
            Iterator it = picked.iterator();
            while (it.hasNext()) {
                ids.add(((Listed) it.next()).getId());
            }
            return ids;
        }
        // For a named job only readiness is checked, so a paused or running job that is ready is
        // still returned. An unknown id or a job that is not ready gives an empty list, and an id
        // listed twice is returned twice.
        ArrayList picked = new ArrayList();
        for (Object obj : list) {
            Listed listed = (Listed) obj;
            if (Intrinsics.areEqual(listed.getId(), job) && listed.isReady()) {
                picked.add(obj);
            }
        }
        ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(picked, 10));
        Iterator it = picked.iterator();
        while (it.hasNext()) {
            ids.add(((Listed) it.next()).getId());
        }
        return ids;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so it never fails here. T is inferred as RuntimeException at the
        // call site, which lets any throwable leave undeclared. The RuntimeException return type
        // only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    /**
     * A bundle check ends in one of two outcomes, Refused with a reason or Start with a job, and
     * callers tell them apart by type.
     */
    public interface Decision {
        /** A bundle that was turned down, and why. */
        public static final class Refused implements Decision {
            private final String why;

            public Refused(String why) {
                Intrinsics.checkNotNullParameter(why, "why");
                this.why = why;
            }

            public final String getWhy() {
                return this.why;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Refused)) {
                    return false;
                }
                return Intrinsics.areEqual(this.why, ((Refused) obj).why);
            }

            @Override
            public int hashCode() {
                return this.why.hashCode();
            }

            @Override
            public String toString() {
                return "Refused(why=" + this.why + ")";
            }
        }

        /** The proof held and the named job is to be started. */
        public static final class Start implements Decision {
            private final String job;

            public Start(String job) {
                Intrinsics.checkNotNullParameter(job, "job");
                this.job = job;
            }

            public final String getJob() {
                return this.job;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Start)) {
                    return false;
                }
                return Intrinsics.areEqual(this.job, ((Start) obj).job);
            }

            @Override
            public int hashCode() {
                return this.job.hashCode();
            }

            @Override
            public String toString() {
                return "Start(job=" + this.job + ")";
            }
        }
    }

    /** One entry of the list: its id, if any, its name, both sides and whether it is disabled. */
    public static final class Entry {
        /**
         * The id is the one field the constructor leaves unchecked and may be null. prepareEntries
         * treats null like empty and hashes the name instead.
         */
        private final String id;
        private final String name;
        private final String left;
        private final String right;
        private final boolean disabled;

        public Entry(String id, String name, String left, String right, boolean disabled) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(left, "left");
            Intrinsics.checkNotNullParameter(right, "right");
            this.id = id;
            this.name = name;
            this.left = left;
            this.right = right;
            this.disabled = disabled;
        }

        public final boolean isDisabled() {
            return this.disabled;
        }

        public final String getId() {
            return this.id;
        }

        public final String getLeft() {
            return this.left;
        }

        public final String getName() {
            return this.name;
        }

        public final String getRight() {
            return this.right;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) obj;
            if (!Intrinsics.areEqual(this.id, entry.id)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.name, entry.name)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.left, entry.left)) {
                return false;
            }
            return Intrinsics.areEqual(this.right, entry.right) && this.disabled == entry.disabled;
        }

        @Override
        public int hashCode() {
            String str = this.id;
            // A null id adds 0 rather than being dereferenced, matching the constructor's
            // allowance for a missing id.
            return Boolean.hashCode(this.disabled) + ((this.right.hashCode() + ((this.left.hashCode() + ((this.name.hashCode() + ((str == null ? 0 : str.hashCode()) * 31)) * 31)) * 31)) * 31);
        }

        @Override
        public String toString() {
            return "Entry(id=" + this.id + ", name=" + this.name + ", left=" + this.left + ", right=" + this.right + ", disabled=" + this.disabled + ")";
        }
    }

    /** A job: its id, its name and whether it is paused. */
    public static final class Job {
        private final String id;
        private final String name;
        /**
         * Set from the entry's disabled flag by prepareEntries.
         */
        private final boolean paused;

        public Job(String id, String name, boolean paused) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(name, "name");
            this.id = id;
            this.name = name;
            this.paused = paused;
        }

        public final String getId() {
            return this.id;
        }

        public final String getName() {
            return this.name;
        }

        public final boolean isPaused() {
            return this.paused;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Job)) {
                return false;
            }
            Job job = (Job) obj;
            if (!Intrinsics.areEqual(this.id, job.id)) {
                return false;
            }
            return Intrinsics.areEqual(this.name, job.name) && this.paused == job.paused;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(this.paused) + ((this.name.hashCode() + (this.id.hashCode() * 31)) * 31);
        }

        @Override
        public String toString() {
            return "Job(id=" + this.id + ", name=" + this.name + ", paused=" + this.paused + ")";
        }
    }

    /** One job as the engine lists it: the id and what would let it start. */
    public static final class Listed {
        private final String id;
        private final boolean ready;
        private final boolean paused;
        private final boolean running;

        /**
         * ready, paused and running together decide whether selectJobs offers the job for "all",
         * while only ready counts for a named job.
         */
        public Listed(String id, boolean ready, boolean paused, boolean running) {
            Intrinsics.checkNotNullParameter(id, "id");
            this.id = id;
            this.ready = ready;
            this.paused = paused;
            this.running = running;
        }

        public final String getId() {
            return this.id;
        }

        public final boolean isPaused() {
            return this.paused;
        }

        public final boolean isReady() {
            return this.ready;
        }

        public final boolean isRunning() {
            return this.running;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Listed)) {
                return false;
            }
            Listed listed = (Listed) obj;
            if (!Intrinsics.areEqual(this.id, listed.id)) {
                return false;
            }
            if (this.ready != listed.ready) {
                return false;
            }
            if (this.paused != listed.paused) {
                return false;
            }
            return this.running == listed.running;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(this.running) + ((Boolean.hashCode(this.paused) + ((Boolean.hashCode(this.ready) + (this.id.hashCode() * 31)) * 31)) * 31);
        }

        @Override
        public String toString() {
            return "Listed(id=" + this.id + ", ready=" + this.ready + ", paused=" + this.paused + ", running=" + this.running + ")";
        }
    }
}
