package sellelia.halleluja.design;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import rikka.shizuku.Shizuku;

/**
 * Runs the server that serves {@code Android/data} on loopback, started through {@code su} or Shizuku,
 * and keeps track of its state and settings.
 */
public final class PrivilegeManager {

    private static final String PREFS = "appdata";

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_WAY = "way";

    /**
     * The user's {@code su} command; "su" until {@link #setSu} saves one.
     */
    private static final String KEY_SU = "su";

    /**
     * The cached outcome of {@code su -c id}, failures included.
     */
    private static final String KEY_ROOT = "root";

    /**
     * The random password handed to the server and its clients.
     */
    private static final String KEY_PASSWORD = "password";

    /**
     * The random host key handed to the server along with the password.
     */
    private static final String KEY_HOST_KEY = "hostKey";

    public static final PrivilegeManager INSTANCE = new PrivilegeManager();

    public enum ManagerState {
        /**
         * Nothing running, or the setting is off.
         */
        OFF("off"),
        /**
         * Running as root.
         */
        ROOT("root"),
        /**
         * Running as Shizuku's non-root user.
         */
        SHIZUKU("shizuku"),
        /**
         * Neither root nor Shizuku can be used.
         */
        NO_WAY("noWay"),
        /**
         * The {@code su} command could not be run.
         */
        NO_SU("noSu"),
        /**
         * {@code su} ran but did not grant root.
         */
        ROOT_DENIED("rootDenied"),
        /**
         * Shizuku is missing or unusable.
         */
        NO_SHIZUKU("noShizuku"),
        /**
         * Shizuku is installed but its service is not running.
         */
        SHIZUKU_STOPPED("shizukuStopped"),
        /**
         * Shizuku is running but denied this app.
         */
        SHIZUKU_DENIED("shizukuDenied"),
        /**
         * The server failed to start, or died again after a restart.
         */
        FAILED("failed");

        private final String label;

        ManagerState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * How the server is started: through {@code su}, or as a Shizuku user service.
     */
    public enum AccessWay {
        /**
         * Runs the server through {@code su}.
         */
        SU("root"),
        /**
         * Runs the server as a Shizuku user service.
         */
        SHIZUKU("shizuku");

        private final String label;

        AccessWay(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * A snapshot of the manager's state and settings.
     */
    public static final class ManagerStatus {
        private final ManagerState state;
        private final AccessWay way;
        /**
         * Whether {@code su} was not found missing.
         */
        private final boolean rooted;
        /**
         * Whether Shizuku is running or installed.
         */
        private final boolean shizuku;
        private final String su;

        public ManagerStatus(ManagerState state, AccessWay way, boolean rooted, boolean shizuku, String su) {
            this.state = state;
            this.way = way;
            this.rooted = rooted;
            this.shizuku = shizuku;
            this.su = su;
        }

        public boolean isRooted() {
            return rooted;
        }

        public boolean isShizuku() {
            return shizuku;
        }

        public ManagerState getState() {
            return state;
        }

        public String getSu() {
            return su;
        }

        public AccessWay getWay() {
            return way;
        }
    }

    /**
     * One running server.
     */
    static final class ServerSession {
        private final int port;
        private final AccessWay way;
        private final boolean adopted;
        /**
         * Returns when the server dies, and says how.
         */
        private final Function0<String> await;
        private final Function0<Unit> stop;

        public ServerSession(int port, AccessWay way, boolean adopted, Function0<String> await, Function0<Unit> stop) {
            this.port = port;
            this.way = way;
            this.adopted = adopted;
            this.await = await;
            this.stop = stop;
        }

        public Function0<String> getAwait() {
            return await;
        }

        public int getPort() {
            return port;
        }

        public Function0<Unit> getStop() {
            return stop;
        }

        public AccessWay getWay() {
            return way;
        }

        public boolean isAdopted() {
            return adopted;
        }
    }

    private PrivilegeManager() {
    }

    /**
     * Starts the server when the setting is on, none runs and it has not failed.
     *
     * @return whether a server was started.
     */
    private synchronized boolean autoStart(Context context) {
        if (!isEnabled(context)) {
            return false;
        }
        if (session != null) {
            return false;
        }
        // FAILED stays until updateConfig resets state to OFF, so refresh and environment calls do
        // not keep retrying a server that already failed.
        if (state == ManagerState.FAILED) {
            return false;
        }
        // Each start takes a fresh port; a restart after the server dies reuses the old one in
        // onSessionEnded.
        return startSession(context, freePort(), null);
    }

    /**
     * Waits until the server takes a connection, trying up to 50 times.
     */
    private boolean waitForPort(int port) {
        // Each try waits up to 200 ms to connect and then sleeps 200 ms, so this gives up after
        // roughly 10 to 20 seconds.
        for (var i = 0; i < 50; i++) {
            try (var socket = new Socket()) {
                socket.connect(new InetSocketAddress(loopback, port), 200);
                return true;
            } catch (IOException ignored) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw throwUnsafely(e);
                }
            }
        }
        return false;
    }

    /**
     * Starts the server on the given port, picking the way first when none is given.
     *
     * @return whether the server is up.
     */
    private boolean startSession(Context context, int port, AccessWay way) {
        // preferredWay is set even when the probe fails, so the status can show which way was
        // tried.
        if (way == null) {
            // No way given: probe one.
            Pair<AccessWay, ManagerState> probe = probeWay(context);
            way = probe.getFirst();
            preferredWay = way;
            var failure = probe.getSecond();
            // The probe's failure becomes the reported state and no server is started.
            if (failure != null) {
                state = failure;
                return false;
            }
        }
        ServerSession session;
        try {
            session = switch (way) {
                case SU -> startSuSession(context, port);
                case SHIZUKU -> startShizukuSession(context, port);
            };
        } catch (Exception exception) {
            log(
                context,
                "Android/data: the server would not start: " + exception.getClass().getSimpleName() + " "
                        + exception.getMessage()
            );
            state = ManagerState.FAILED;

            return false;
        }
        // The process may have started without ever listening, so it is stopped before FAILED is
        // recorded.
        if (!waitForPort(port)) {
            session.getStop().invoke();
            log(context, "Android/data: the server never took a connection on port " + port);
            state = ManagerState.FAILED;

            return false;
        }
        // The session is published before the watcher starts, because onSessionEnded only acts on
        // the session that is still current.
        PrivilegeManager.session = session;
        watchSession(context, session);

        return true;
    }

    /**
     * Starts the server through {@code su}, writing the environment and the command to its input.
     */
    private ServerSession startSuSession(Context context, int port) throws IOException {
        var shell = suPath(context);

        // stderr is merged into stdout, so both streams land in the log file.
        Process process = new ProcessBuilder(shell).redirectErrorStream(true).
            // The server's output is appended to the log file.
            redirectOutput(ProcessBuilder.Redirect.appendTo(logFile(context))).
            start();

        // Each entry becomes one line, for example "export SELLELIA_DATA_PASS='<64 hex chars>'".
        // The quoting only holds while values contain no single quote, and hex and Base64 never
        // do.
        var environment = "";
        for (Map.Entry<String, String> entry : serverEnvironment(context).entrySet()) {
            environment += "export " + entry.getKey() + "='" + entry.getValue() + "'\n";
        }
        var arguments = serverArguments(context, port, true);

        // exec makes the server replace the shell. As a result, process.waitFor reports the
        // server's exit code, and the stop action's close and destroy reach the server itself. The
        // trailing newline lets the shell read the line.
        var script = environment + "exec " + CollectionsKt.joinToString(arguments, " ", "", "", -1, "...", argument -> "'" + argument + "'") + "\n";
        process.getOutputStream().write(script.getBytes(Charsets.UTF_8));
        process.getOutputStream().flush();

        // Servers started through su always run with -adopt.
        return new ServerSession(port, AccessWay.SU, true, () -> {
                try {
                    return "the server exited with code " + process.waitFor();
                } catch (Throwable throwable) {
                    throw throwUnsafely(throwable);
                }
            },
            () -> {
                // The server's input is closed before destroy, which pairs with the -exit-on-eof
                // flag in serverArguments.
                try {
                    process.getOutputStream().close();
                } catch (Throwable throwable) {
                    throw throwUnsafely(throwable);
                }
                process.destroy();
                return Unit.INSTANCE;
            }
        );
    }

    /**
     * Starts the server inside a Shizuku user service.
     */
    private ServerSession startShizukuSession(Context context, int port) throws RemoteException, InterruptedException {
        // Describes the user service that hosts the server.
        Shizuku.UserServiceArgs arguments = new Shizuku.UserServiceArgs(new ComponentName(context, DataService.class)).daemon(false).tag("data").debuggable(false).version(20800);

        CountDownLatch latch = new CountDownLatch(1);
        Ref.ObjectRef<IBinder> binder = new Ref.ObjectRef<>();

        BinderWaiter connection = new BinderWaiter(binder, latch);
        Shizuku.bindUserService(arguments, connection);
        // After 10 seconds without a connection, the request is torn down with the same call the
        // stop action uses. The exception then makes startSession record FAILED.
        if (!latch.await(10, TimeUnit.SECONDS)) {
            Shizuku.unbindUserService(arguments, connection, true);
            throw new IllegalStateException("Shizuku did not start the service");
        }

        // The latch only opens after BinderWaiter has stored the binder, so this is non-null once
        // the wait succeeds.
        IBinder service = Objects.requireNonNull(binder.element);

        // Only a service running as root may adopt files; otherwise the server is read-only.
        var adopted = Shizuku.getUid() == 0;

        // The server's arguments and environment are handed to the service, which starts the
        // server itself.
        try {
            DataService.Companion.start(
                service,
                serverArguments(context, port, adopted),
                serverEnvironment(context)
            );
        } catch (Throwable th) {
            // A failed hand-over undoes the binding too.
            Shizuku.unbindUserService(arguments, connection, true);
            throw th;
        }

        return new ServerSession(
            port,
            AccessWay.SHIZUKU,
            adopted,
            () -> {
                // A failure becomes a message rather than an exception, so onSessionEnded still
                // logs it and can restart.
                try {
                    return DataService.Companion.awaitExit(service);
                } catch (Exception exception) {
                    return "Shizuku ended the service: " + exception.getMessage();
                }
            }, () -> {
            // Errors from teardown are swallowed, so stopSession always completes after clearing
            // the field.
            try {
                Shizuku.unbindUserService(arguments, connection, true);
            } catch (RuntimeException ignored) {
            }

            return Unit.INSTANCE;
        }
        );
    }

    /**
     * The running server, if any.
     */
    private static volatile ServerSession session;

    /**
     * The way last picked by probing.
     */
    private static volatile AccessWay preferredWay;

    /**
     * What the manager reports while no server runs.
     */
    private static volatile ManagerState state = ManagerState.OFF;

    /**
     * Whether the last {@link #environment} call found a server running.
     */
    private static volatile boolean sessionActive;

    /**
     * Whether a server that died has already been restarted once.
     */
    private static boolean retried;

    /**
     * Waits for the session to end on a daemon thread.
     */
    private void watchSession(Context context, ServerSession session) {
        // The thread blocks in await for the server's whole life; as a daemon, it does not keep
        // the process alive.
        Thread thread = new Thread(() -> onSessionEnded(session, context));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Logs why a session ended and restarts it once, unless it was already replaced or stopped.
     */
    private static void onSessionEnded(ServerSession session, Context context) {
        // This waits outside the lock because it blocks until the server dies.
        var message = session.getAwait().invoke();
        synchronized (INSTANCE) {
            // stopSession and updateConfig clear or replace the field before stopping, so a
            // deliberately stopped session is neither logged nor restarted here.
            if (PrivilegeManager.session != session) {
                return;
            }
            PrivilegeManager.session = null;
            INSTANCE.log(context, "Android/data: " + message);
            // Only one restart is allowed between config changes, since updateConfig resets
            // retried. A second death leaves FAILED, which autoStart honours.
            if (retried) {
                state = ManagerState.FAILED;
            } else {
                retried = true;
                // The restart reuses the port and way without probing, and it holds the lock while
                // waitForPort runs.
                INSTANCE.startSession(context, session.getPort(), session.getWay());
            }
        }
    }

    /**
     * Turns the server on or off.
     */
    public ManagerStatus setEnabled(Context context, boolean enabled) {
        return updateConfig(context, editor -> {
            // The cached root check is dropped, so turning the server on runs su -c id again.
            editor.putBoolean(KEY_ENABLED, enabled).remove(KEY_ROOT);
            return Unit.INSTANCE;
        });
    }

    /**
     * Forgets the cached root check.
     */
    public ManagerStatus clearRoot(Context context) {
        return updateConfig(context, editor -> {
            editor.remove(KEY_ROOT);
            return Unit.INSTANCE;
        });
    }

    public ManagerStatus setSu(Context context, String path) {
        return updateConfig(context, editor -> {
            editor.putString(KEY_SU, path).remove(KEY_ROOT);
            return Unit.INSTANCE;
        });
    }

    public ManagerStatus setWay(Context context, AccessWay way) {
        return updateConfig(context, editor -> {
            editor.putString(KEY_WAY, way.getLabel());
            // Only the su way depends on the root check, so switching to Shizuku keeps it.
            if (way == AccessWay.SU) {
                editor.remove(KEY_ROOT);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * A config change: save it, stop whatever was running and start again if the new config allows it.
     */
    private ManagerStatus updateConfig(Context context, Function1<SharedPreferences.Editor, Unit> change) {
        // Saving, stopping and resetting happen under one lock; autoStart takes the lock again
        // afterwards.
        synchronized (this) {
            SharedPreferences.Editor edit = prefs(context).edit();

            Objects.requireNonNull(edit);

            change.invoke(edit);
            // apply updates the in-memory preferences at once, so autoStart below already reads
            // the new values.
            edit.apply();
            stopSession();
            state = ManagerState.OFF;
            retried = false;
        }
        // Files are also prepared when the last environment call saw a running server.
        if (autoStart(context) || sessionActive) {
            ServerFiles.INSTANCE.prepare(context);
        }
        return currentStatus(context);
    }

    /**
     * Starts the server if it should run, and returns the status.
     */
    public ManagerStatus refresh(Context context) {
        if (autoStart(context)) {
            ServerFiles.INSTANCE.prepare(context);
        }
        return currentStatus(context);
    }

    /**
     * Stops the running server, if any.
     */
    public synchronized void stopSession() {
        // The field is cleared before stopping, so the watcher sees the session is no longer
        // current and does not restart it.
        var session = PrivilegeManager.session;
        if (session == null) {
            return;
        }
        PrivilegeManager.session = null;
        session.getStop().invoke();
    }

    /**
     * Asks Shizuku for its permission, then refreshes on a new thread and hands the status to {@code then}.
     */
    public void requestPermission(Context context, Function1<? super ManagerStatus, Unit> then) {
        // refresh can block for seconds on the su probe, the Shizuku wait and waitForPort, so it
        // runs on its own thread.
        Function0<Unit> done = () -> {
            new Thread(() -> then.invoke(refresh(context))).start();
            return Unit.INSTANCE;
        };

        try {
            // In this branch the Shizuku app is opened instead of asking for permission, and done
            // still runs.
            if (Shizuku.shouldShowRequestPermissionRationale()) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                    "moe.shizuku.privileged.api"
                );
                if (intent != null) {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                done.invoke();
                return;
            }
            Shizuku.addRequestPermissionResultListener(new PermissionListener(done));
            // This code must match the one PermissionListener checks.
            Shizuku.requestPermission(8424);
        } catch (RuntimeException exception) {
            Log.w("SelleLia", "could not ask Shizuku: " + exception.getMessage());
            // A failed request still refreshes, so then is always called.
            done.invoke();
        }
    }

    private static final InetAddress loopback;

    static {
        try {
            loopback = InetAddress.getByName("127.0.0.1");
        } catch (Throwable throwable) {
            throw throwUnsafely(throwable);
        }
    }

    /**
     * Finds a free loopback port for the server.
     */
    private static int freePort() {
        try {
            // Port 0 lets the system pick a free port. The socket is closed again so the server
            // can bind the same number.
            ServerSocket socket = new ServerSocket(0, 1, loopback);

            var port = socket.getLocalPort();

            socket.close();

            return port;
        } catch (Throwable throwable) {
            throw throwUnsafely(throwable);
        }
    }

    /**
     * The server's address and credentials, or an empty map when no server runs.
     */
    public Map<String, String> environment(final Context context) {
        // Asking for the environment can start the server as a side effect.
        autoStart(context);
        ServerSession session = PrivilegeManager.session;
        // This is read by updateConfig to decide whether to prepare the server files.
        sessionActive = session != null;
        if (session == null) {
            return Map.of();
        }
        Map<String, String> environment = new LinkedHashMap<>(serverEnvironment(context));
        environment.put("SELLELIA_DATA_ADDR", "127.0.0.1:" + session.getPort());

        return environment;
    }

    /**
     * The full command for the data server.
     */
    private List<String> serverArguments(Context context, int port, boolean adopt) {
        // The adopt flag selects -adopt or -read-only. The root is external storage's Android/data
        // directory.
        String[] serverCommands = new String[] {
            ServerFiles.INSTANCE.binary(context).getAbsolutePath(),
            "serve-data",
            "-addr", "127.0.0.1:" + port,
            "-root", new File(Environment.getExternalStorageDirectory(), "Android/data").getPath(),
            adopt ? "-adopt" : "-read-only",
            "-exit-on-eof"
        };

        return CollectionsKt.listOf(serverCommands);
    }

    /**
     * The password and host key handed to the server, generated on first use.
     */
    private Map<String, String> serverEnvironment(Context context) {
        SharedPreferences prefs = prefs(context);
        // Both keys are generated once and written together with commit. The password is 32 random
        // bytes as 64 hex chars, and the host key is 32 bytes as 44 Base64 chars.
        if (!prefs.contains(KEY_PASSWORD)) {
            prefs
                .edit()
                .putString(
                    KEY_PASSWORD,
                    ArraysKt.joinToString(randomBytes(32), "", "", "", -1, "...", value -> toHex(value))
                )
                .putString(KEY_HOST_KEY, Base64.encodeToString(randomBytes(32), Base64.NO_WRAP))
                .commit();
        }
        Map<String, String> environment = new LinkedHashMap<>();
        // These lookups are non-null because both keys are always written together above.
        environment.put("SELLELIA_DATA_PASS", Objects.requireNonNull(prefs.getString(KEY_PASSWORD, null)));
        environment.put("SELLELIA_DATA_HOSTKEY", Objects.requireNonNull(prefs.getString(KEY_HOST_KEY, null)));
        return environment;
    }

    private static CharSequence toHex(byte value) {
        // The %02x pattern pads every byte to two chars: 0x0a gives "0a" and -1 gives "ff".
        return String.format("%02x", value);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    /**
     * Gives Shizuku's binder up to three seconds to arrive.
     */
    private boolean waitForShizuku() {
        CountDownLatch latch = new CountDownLatch(1);
        Shizuku.OnBinderReceivedListener listener = () -> latch.countDown();
        Shizuku.addBinderReceivedListener(listener);
        try {
            // The await's result is ignored; whatever happened, the outcome is read from the final
            // check after the listener is removed.
            latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            throw throwUnsafely(exception);
        }
        Shizuku.removeBinderReceivedListener(listener);
        return Shizuku.pingBinder();
    }

    private ManagerState probeShizukuState(Context context) {
        // A missing app is reported before a stopped service, and the three-second wait only
        // happens when the app is installed.
        if (!Shizuku.pingBinder()) {
            if (!isShizukuInstalled(context)) {
                return ManagerState.NO_SHIZUKU;
            }
            if (!waitForShizuku()) {
                return ManagerState.SHIZUKU_STOPPED;
            }
        }
        if (Shizuku.isPreV11()) {
            return ManagerState.NO_SHIZUKU;
        }
        // A null result means nothing blocks Shizuku.
        return Shizuku.checkSelfPermission() == 0 ? null : ManagerState.SHIZUKU_DENIED;
    }

    /**
     * Checks root, probing {@code su} only when no outcome is cached.
     */
    private ManagerState probeRootState(Context context) {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString(KEY_ROOT, null);

        RootProbeResult root;
        if (stored != null) {
            // valueOf throws if the stored text is not one of RootProbeResult's names.
            root = RootProbeResult.valueOf(stored);
        } else {
            root = checkRootUid(suPath(context));
            // Failures are cached too, so a missing or refusing su is not rerun on every start.
            // setEnabled, clearRoot, setSu and setWay(SU) clear the cache.
            prefs.edit().putString(KEY_ROOT, root.name()).apply();
        }

        return switch (root) {
            case GRANTED -> null;
            case DENIED -> ManagerState.ROOT_DENIED;
            case ABSENT -> ManagerState.NO_SU;
        };
    }

    /**
     * The outcome of running {@code su -c id}.
     */
    private enum RootProbeResult {
        /**
         * {@code su} reported uid 0.
         */
        GRANTED,
        /**
         * {@code su} ran but did not report uid 0 in time.
         */
        DENIED,
        /**
         * {@code su} could not be started.
         */
        ABSENT,
    }

    /**
     * Runs {@code id} through the given {@code su} and checks for uid 0.
     */
    private RootProbeResult checkRootUid(String shell) {
        try {
            Process process = new ProcessBuilder(new String[]{shell, "-c", "id"}).redirectErrorStream(true).start();
            // A timeout counts as DENIED, not ABSENT, because su did start.
            if (!process.waitFor(12, TimeUnit.SECONDS)) {
                process.destroy();

                return RootProbeResult.DENIED;
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);

            String output = TextStreamsKt.readText(input);

            return StringsKt.contains(output, "uid=0", false) ? RootProbeResult.GRANTED : RootProbeResult.DENIED;
        } catch (IOException exception) {
            return RootProbeResult.ABSENT;
        } catch (InterruptedException exception) {
            throw throwUnsafely(exception);
        }
    }

    /**
     * Picks the way to start with and what, if anything, keeps it from working:
     * the saved way, or else root first and Shizuku next.
     */
    private Pair<AccessWay, ManagerState> probeWay(Context context) {
        AccessWay saved = savedWay(context);
        if (saved != null) {
            // A saved way is used as-is, with no fallback to the other way.
            return switch (saved) {
                case SU -> {
                    ManagerState rootState = probeRootState(context);
                    yield new Pair<>(AccessWay.SU, rootState);
                }
                case SHIZUKU -> {
                    ManagerState shizukuState = probeShizukuState(context);
                    yield new Pair<>(AccessWay.SHIZUKU, shizukuState);
                }
            };
        }
        ManagerState rootState = probeRootState(context);
        if (rootState != null) {
            // Root is unusable; fall back to Shizuku if it is there.
            ManagerState oldShizuku = probeShizukuState(context);
            // Any Shizuku state other than NO_SHIZUKU picks Shizuku, whether it is usable, stopped
            // or denied, so its problem is what the user sees.
            if (oldShizuku != ManagerState.NO_SHIZUKU) {
                return new Pair<>(AccessWay.SHIZUKU, oldShizuku);
            }
            // When su is missing and Shizuku is too, the result is NO_WAY; a denial is kept as
            // ROOT_DENIED because su does exist.
            if (rootState != ManagerState.ROOT_DENIED) {
                return new Pair<>(AccessWay.SU, ManagerState.NO_WAY);
            }
            return new Pair<>(AccessWay.SU, rootState);
        }
        return new Pair<>(AccessWay.SU, null);
    }

    /**
     * The {@code su} command to use.
     */
    private String suPath(Context context) {
        return prefs(context).getString(KEY_SU, "su");
    }

    /**
     * The way the user saved, or null.
     */
    private AccessWay savedWay(Context context) {
        String saved = prefs(context).getString(KEY_WAY, null);
        if (saved == null) {
            return null;
        }
        for (AccessWay way : AccessWay.values()) {
            if (Objects.equals(way.getLabel(), saved)) {
                return way;
            }
        }
        // A saved label that matches no way makes this throw.
        throw new NoSuchElementException("Array contains no element matching the predicate.");
    }

    private File logFile(Context context) {
        return new File(ServerFiles.INSTANCE.workDir(context), "android-data.log");
    }

    /**
     * Logs to logcat and appends to the log file; a failed write is ignored.
     */
    private void log(Context context, String line) {
        Log.i("SelleLia", line);
        try {
            // The server's own output is appended to this same file.
            FilesKt.appendText(logFile(context), line + "\n", Charsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Everything the manager shows.
     */
    private ManagerStatus currentStatus(Context context) {
        ServerSession session = PrivilegeManager.session;
        ManagerState state;
        // A disabled setting always shows OFF, whatever is running.
        if (!isEnabled(context)) {
            state = ManagerState.OFF;
        } else if (session == null) {
            state = PrivilegeManager.state;
        } else if (session.isAdopted()) {
            state = ManagerState.ROOT;
        } else {
            state = ManagerState.SHIZUKU;
        }
        AccessWay way;
        var saved = savedWay(context);
        if (saved != null) {
            way = saved;
        } else if (session != null) {
            way = session.getWay();
        } else if (preferredWay != null) {
            way = preferredWay;
        } else {
            way = AccessWay.SU;
        }
        // Only a cached ABSENT counts as not rooted; no cached result counts as rooted.
        boolean rooted = !Objects.equals(prefs(context).getString(KEY_ROOT, null), "ABSENT");
        boolean shizukuInstalled = Shizuku.pingBinder() || isShizukuInstalled(context);
        String su = suPath(context);

        return new ManagerStatus(state, way, rooted, shizukuInstalled, su);
    }

    /**
     * Whether the Shizuku manager app is installed.
     */
    private boolean isShizukuInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnsafely(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so checked exceptions pass through
        // undeclared. Callers write "throw throwUnsafely(e)" so the compiler treats the branch as
        // ending.
        throw (T) thrown;
    }
}
