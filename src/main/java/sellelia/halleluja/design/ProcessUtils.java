/*
 * Process helpers: stopping a child process within a bounded wait, and building a command line
 * that runs a binary with web and a -config path.
 */
package sellelia.halleluja.design;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public abstract class ProcessUtils {

    // Waits up to 10 seconds for the process, then kills it and waits for the end.
    public static final void destroyProcess(Process process) {
        try {
            // The null check reports this parameter under the name engine.
            Intrinsics.checkNotNullParameter(process, "engine");
            if (!process.waitFor(10L, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                // Waits with no limit after the forced kill, so the process has really exited
                // before the method returns.
                process.waitFor();
            }
        } catch (Throwable undeclared) {
            // Checked exceptions such as InterruptedException leave through rethrow unwrapped and
            // undeclared.
            throw rethrow(undeclared);
        }
    }

    /**
     * Gives [binary, web, -config, config]; when startRuns is false, -no-start-runs is appended as
     * a fifth entry.
     */
    public static final List buildServeArgs(String binary, String config, boolean startRuns) {
        Intrinsics.checkNotNullParameter(binary, "binary");
        Intrinsics.checkNotNullParameter(config, "config");
        List args = CollectionsKt.listOf(new String[]{binary, "web", "-config", config});
        if (startRuns) {
            return args;
        }
        return CollectionsKt.plus(args, "-no-start-runs");
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is demanded
        // while the original throwable is thrown. The return type only lets callers write throw.
        throw (T) thrown;
    }

}
