/*
 * Keeps up to two loopback servers running, one for Android/data and one read only over the whole
 * filesystem, and hands programs the variables that locate them. Public setters write a setting,
 * stop both servers and start them again through updateMode, while refresh and buildEnvironment
 * only start what is enabled and idle, through startServers. Each start picks a way, either a su
 * shell or a Shizuku user service, and waits for the port to answer. A watcher thread then starts
 * the server once more when it ends, and marks the slot FAILED when it ends a second time. Slot
 * sessions and states are shared across threads and changed under the instance lock, while the
 * cached root probe and the generated credentials live in the "appdata" preferences.
 */
package sellelia.halleluja.design;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import rikka.shizuku.Shizuku;

/**
 * Starts and tracks the local servers that give programs access to
 * `Android/data` and, read only, to the whole filesystem, through `su` or
 * Shizuku.
 */
public final class RootAccessManager {

    /**
     * The single instance; slots and ways are static, so the static lambdas below call back
     * through this object and lock on it.
     */
    public static final RootAccessManager instance = new RootAccessManager();

    /**
     * Each state carries a short text label. getAccessStatus reports OFF for a switched-off
     * server, ROOT or SHIZUKU for a running one, and otherwise the state last recorded in the
     * slot.
     */
    public enum AccessState {
        OFF("off"),
        ROOT("root"),
        SHIZUKU("shizuku"),
        NO_WAY("noWay"),
        NO_SU("noSu"),
        ROOT_DENIED("rootDenied"),
        NO_SHIZUKU("noShizuku"),
        SHIZUKU_STOPPED("shizukuStopped"),
        SHIZUKU_DENIED("shizukuDenied"),
        FAILED("failed");

        private final String label;
        AccessState(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * How the `Android/data` server is started: through `su` or through a
     * Shizuku user service.
     */
    public enum AccessWay {
        /**
         * These labels are what setWay stores under "way" and what getStoredWay matches when
         * reading it back.
         */
        SU("root"),
        SHIZUKU("shizuku");

        private final String label;
        AccessWay(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * The answer of probing `su` for root, cached in the preferences.
     */
    private enum RootProbeResult {
        /**
         * Stored under "root" by enum name, not by label, and read back with valueOf; the label is
         * only reported through getRootAnswer.
         */
        GRANTED("granted"),
        DENIED("denied"),
        ABSENT("absent");

        private final String label;
        RootProbeResult(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * The settings and the state of both servers, as shown to the user.
     */
    public static final class AccessStatus {
        /**
         * state is the Android/data server, and rootTarget below is the whole-filesystem server.
         */
        private final AccessState state;
        private final AccessWay way;
        /**
         * False only when the cached probe said ABSENT, so it is true before su has ever been
         * probed.
         */
        private final boolean rooted;
        private final boolean shizukuAvailable;
        /**
         * The configured su command, "su" when none is set.
         */
        private final String su;
        private final AccessState rootTarget;
        /**
         * The probe answer's label, or "unknown" when nothing is cached; shizukuState is one of
         * the getShizukuStatus strings.
         */
        private final String rootAnswer;
        private final String shizukuState;

        public AccessStatus(
                AccessState state,
                AccessWay way,
                boolean rooted,
                boolean shizukuAvailable,
                String su,
                AccessState rootTarget,
                String rootAnswer,
                String shizukuState) {
            this.state = state;
            this.way = way;
            this.rooted = rooted;
            this.shizukuAvailable = shizukuAvailable;
            this.su = su;
            this.rootTarget = rootTarget;
            this.rootAnswer = rootAnswer;
            this.shizukuState = shizukuState;
        }

        public final boolean isRooted() {
            return rooted;
        }

        public final String getRootAnswer() {
            return rootAnswer;
        }

        public final AccessState getRootTarget() {
            return rootTarget;
        }

        public final boolean isShizukuAvailable() {
            return shizukuAvailable;
        }

        public final String getShizukuState() {
            return shizukuState;
        }

        public final AccessState getState() {
            return state;
        }

        public final String getSu() {
            return su;
        }

        public final AccessWay getWay() {
            return way;
        }
    }

    /**
     * One running server and the way it was started.
     *
     * `await` blocks until the server ends and describes how it ended.
     * `stop` ends it.
     */
    static final class ServerSession {
        /**
         * The loopback port the server was started on, which buildEnvironment turns into an
         * address.
         */
        private final int port;
        private final AccessWay way;
        /**
         * True for su sessions of the Android/data server, and for Shizuku sessions only when
         * Shizuku runs as uid 0; getAccessStatus maps it to ROOT or SHIZUKU for that server.
         */
        private final boolean granted;
        /**
         * await blocks its caller, so only the watcher thread invokes it; stop may be invoked from
         * another thread while await is still blocking.
         */
        private final Function0<String> await;
        private final Function0<Unit> stop;

        public ServerSession(
                int port,
                AccessWay way,
                boolean granted,
                Function0<String> await,
                Function0<Unit> stop) {
            this.port = port;
            this.way = way;
            this.granted = granted;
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

        public boolean isGranted() {
            return granted;
        }
    }

    /**
     * One kind of server, either `Android/data` or the whole filesystem,
     * with its running session and its state.
     *
     * `started` records that the server was already started again once after
     * it ended.
     */
    private static final class ServerSlot {
        private final String name;
        /**
         * Set by the watcher on the first end of a session and cleared only by updateMode, so
         * between settings changes a slot is relaunched at most once.
         */
        private boolean started;
        /**
         * Volatile because getAccessStatus and buildEnvironment read session and state without the
         * lock while the watcher thread writes them.
         */
        private volatile ServerSession session;
        /**
         * Only consulted while session is null. FAILED stops startServers from trying again until
         * updateMode resets it to OFF.
         */
        private volatile AccessState state = AccessState.OFF;

        public ServerSlot(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isStarted() {
            return started;
        }

        public ServerSession getSession() {
            return session;
        }

        public AccessState getState() {
            return state;
        }

        public void setStarted(boolean started) {
            this.started = started;
        }

        public void setSession(ServerSession session) {
            this.session = session;
        }

        public void setState(AccessState value) {
            state = value;
        }
    }

    /**
     * The names prefix every log line about the slot.
     */
    private static final ServerSlot dataSlot = new ServerSlot("Android/data");

    private static final ServerSlot rootSlot = new ServerSlot("Root");

    /**
     * Data first, then root; stopAll and updateMode walk both in this order.
     */
    private static final List<ServerSlot> slots = Arrays.asList(
            dataSlot,
            rootSlot);

    /**
     * The loopback address the servers listen on.
     */
    private static final InetAddress loopbackAddress;

    static {
        // An address literal needs no name lookup, but getByName still declares a checked
        // exception, so a failure here aborts class initialisation.
        try {
            InetAddress byName = InetAddress.getByName("127.0.0.1");
            loopbackAddress = byName;
        } catch (IOException unknown) {
            throw sneakyThrow(unknown);
        }
    }

    /**
     * Private, so instance is the only object there is.
     */
    private RootAccessManager() {}

    /**
     * The way chosen the last time the `Android/data` server was started.
     */
    private static volatile AccessWay currentWay;

    /**
     * Whether the last environment built held a server address.
     */
    private static volatile boolean exported;

    /**
     * The command line of the server binary in `serve-data` mode on the given
     * loopback port.
     */
    private List<String> buildServeCommand(Context context, int port, String... args) {
        List<String> command = new ArrayList<>();
        command.add(FolderChangeNotifier.INSTANCE.getDataDir(context).getAbsolutePath());
        command.add("serve-data");
        command.add("-addr");
        command.add("127.0.0.1:" + port);
        command.addAll(Arrays.asList(args));
        command.add("-exit-on-eof");
        return command;
    }

    /**
     * Defaults to false, so the Android/data server stays off until setEnabled(true) is called.
     */
    private boolean isEnabled(Context context) {
        return getPrefs(context).getBoolean("enabled", false);
    }

    /**
     * Serves the whole filesystem, read only.
     */
    private List<String> buildRootCommand(Context context, int port) {
        return buildServeCommand(context, port, "-root", "/", "-read-only");
    }

    /**
     * adopt is true for every su session and for Shizuku only under uid 0; otherwise the data
     * folder is served with -read-only instead.
     */
    private List<String> buildDataCommand(Context context, int port, boolean adopt) {
        return buildServeCommand(
                context,
                port,
                "-root",
                new File(Environment.getExternalStorageDirectory(), "Android/data").getPath(),
                (adopt) ? "-adopt" : "-read-only");
    }

    /**
     * Asks the system for a loopback port it is not using right now.
     */
    private int findFreePort() {
        // Port 0 lets the system pick a free port. The socket closes when the block ends, leaving
        // the port for the server to bind.
        try (ServerSocket server = new ServerSocket(0, 1, loopbackAddress)) {
            return server.getLocalPort();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Whether the Shizuku manager app is installed.
     */
    private boolean isShizukuInstalled(Context context) {
        // Only checks that the package is installed; whether Shizuku is running is checked
        // separately with pingBinder.
        PackageManager packages = context.getPackageManager();
        try {
            packages.getPackageInfo("moe.shizuku.privileged.api", 0);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    /**
     * Starts the `Android/data` server the chosen way, or records why it
     * cannot run.
     */
    private boolean startSuMode(Context context, int dataPort) {
        // currentWay is recorded even when the way is blocked, so the status can still show the
        // way that was tried when no way is stored and no session runs.
        Pair<AccessWay, AccessState> chosen = chooseWay(context);
        AccessWay way = chosen.getFirst();
        AccessState blocked = chosen.getSecond();
        currentWay = way;
        // A blocked way such as NO_SU is recorded without a session. Since it is not FAILED,
        // isSlotIdle still lets a later startServers try again.
        if (blocked != null) {
            dataSlot.setState(blocked);
            return false;
        }
        // launchServer keeps this starter for the one relaunch, so a restart uses the same way and
        // the same port.
        return launchServer(
                context,
                dataSlot,
                dataPort,
                () -> startWay(way, context, dataPort));
    }

    private static ServerSession startWay(AccessWay way, Context context, int port) {
        // SU always serves with adopt and a granted session, while SHIZUKU decides both from
        // Shizuku's uid.
        switch (way) {
            case SU:
                return instance.startSuProcess(context, port, instance.buildDataCommand(context, port, true), true);
            case SHIZUKU:
                return instance.startShizukuService(context, port);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Starts each enabled server that is neither running nor failed.
     * Returns whether any of them started.
     */
    private synchronized boolean startServers(Context context) {
        // Each chain short-circuits, so a free port is found and a start tried only when the
        // server is enabled and its slot idle. The two servers are evaluated separately, so with
        // data disabled and rootTarget on, only the root server starts and the result is true.
        boolean dataStarted = isEnabled(context)
                && isSlotIdle(dataSlot)
                && startSuMode(context, findFreePort());
        boolean rootStarted = isRootTarget(context)
                && isSlotIdle(rootSlot)
                && startRootServer(context, findFreePort());
        return dataStarted || rootStarted;
    }

    /**
     * Starts the server for the whole filesystem through `su`, or records
     * why it cannot run.
     */
    private boolean startRootServer(Context context, int port) {
        // The whole-filesystem server runs only through su, so unlike chooseWay this never falls
        // back to Shizuku.
        AccessState failed = resolveRootState(context);
        if (failed != null) {
            rootSlot.setState(failed);
            return false;
        }
        return launchServer(
                context,
                rootSlot,
                port,
                () -> startRootSession(context, port));
    }

    private static ServerSession startRootSession(Context context, int port) {
        // granted is false here, but getAccessStatus reports ROOT for any root-slot session
        // whatever this flag says.
        return instance.startSuProcess(context, port, instance.buildRootCommand(context, port), false);
    }

    /**
     * Whether something accepts connections on the port, trying up to 50
     * times with a pause between tries.
     */
    private boolean waitForPort(int port) {
        try {
            // Each try connects with a 200 ms timeout and then sleeps 200 ms, so giving up takes
            // at most about 50 × 400 ms = 20 seconds, and about 10 when refusals come back at
            // once. A successful first try returns at once.
            for (int i = 0; i < 50; i++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(loopbackAddress, port), 200);
                    return true;
                } catch (IOException unused) {
                }
                Thread.sleep(200L);
            }
            return false;
        } catch (InterruptedException e) {
            // waitForPort runs outside launchServer's try, so this rethrown interruption is not
            // turned into a FAILED slot.
            throw sneakyThrow(e);
        }
    }

    /**
     * The log file, `android-data.log` in the log folder.
     */
    private File getLogFile(Context context) {
        // The same file receives both the su shell's output from startSuProcess and the messages
        // from log.
        File dir = FolderChangeNotifier.INSTANCE.getLogDir(context);
        return new File(dir, "android-data.log");
    }

    /**
     * Logs a line and appends it to the log file.
     */
    private void log(Context context, String message) {
        // The file is opened for append and gets one line per call. Write failures are ignored, so
        // logging never stops a start.
        Log.i("SelleLia", message);
        try (FileOutputStream out = new FileOutputStream(getLogFile(context), true)) {
            out.write((message + "\n").getBytes(Charsets.UTF_8));
        } catch (IOException unused) {
        }
    }

    /**
     * The way asked for explicitly rather than found to work.
     */
    private AccessWay getStoredWay(Context context) {
        // null means no way was chosen, and chooseWay then picks one itself. A stored string that
        // matches no label throws NoSuchElementException to the caller.
        String saved = getPrefs(context).getString("way", null);
        if (saved == null) {
            return null;
        }
        for (AccessWay way : AccessWay.values()) {
            if (Intrinsics.areEqual(way.getLabel(), saved)) {
                return way;
            }
        }
        throw new NoSuchElementException("Array contains no element matching the predicate.");
    }

    private SharedPreferences getPrefs(Context context) {
        // Settings, the cached probe and the credentials all share this one preferences file.
        return context.getSharedPreferences("appdata", Context.MODE_PRIVATE);
    }

    /**
     * Runs `su -c id` and looks for uid 0. A `su` that cannot be run is
     * ABSENT, one that times out or answers with another uid is DENIED.
     */
    private RootProbeResult probeRoot(String su) {
        try {
            // Error output is merged in, so "uid=0" counts on either stream.
            Process process = new ProcessBuilder(su, "-c", "id")
                    .redirectErrorStream(true)
                    .start();
            // A su that has not exited within 12 seconds is killed and counted DENIED.
            // resolveRootState caches that answer until a setter removes "root".
            if (!process.waitFor(12, TimeUnit.SECONDS)) {
                process.destroy();
                return RootProbeResult.DENIED;
            }
            InputStream stream = process.getInputStream();
            Charset charset = Charsets.UTF_8;
            Reader bufferedReader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
            // The output is read only after the process has ended. The match is a case-sensitive
            // substring test, so "uid=0(root) gid=0(root)" is GRANTED and "uid=2000(shell)" is
            // DENIED.
            String out = TextStreamsKt.readText(bufferedReader);
            if (StringsKt.contains(out, "uid=0", false)) {
                return RootProbeResult.GRANTED;
            }
            return RootProbeResult.DENIED;
        } catch (IOException unused) {
            // An IOException, such as one from a command that cannot be started, gives ABSENT.
            return RootProbeResult.ABSENT;
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    private byte[] randomBytes(int count) {
        // Used only for the 32-byte password and the 32-byte host key.
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * The current settings and the state of both servers.
     */
    private AccessStatus getAccessStatus(Context context) {
        ServerSession dataSession = dataSlot.getSession();
        AccessState dataState;
        // A disabled server reports OFF even if a session is still stored, and a running one
        // reports by its granted flag. Otherwise the last recorded state shows, such as FAILED or
        // NO_SU.
        if (!isEnabled(context)) {
            dataState = AccessState.OFF;
        } else if (dataSession == null) {
            dataState = dataSlot.getState();
        } else {
            dataState = (dataSession.isGranted()) ? AccessState.ROOT : AccessState.SHIZUKU;
        }
        AccessState rootState;
        if (!isRootTarget(context)) {
            rootState = AccessState.OFF;
        } else {
            ServerSession rootSession = rootSlot.getSession();
            if (rootSession == null) {
                rootState = rootSlot.getState();
            } else {
                rootState = AccessState.ROOT;
            }
        }
        // Precedence for the way: the stored setting, then the running data session's way, then
        // the last chosen way, then SU.
        AccessWay way = getStoredWay(context);
        if (way == null) {
            way = (dataSession != null) ? dataSession.getWay() : null;
            if (way == null) {
                AccessWay lastWay = currentWay;
                way = (lastWay != null) ? lastWay : AccessWay.SU;
            }
        }

        String cachedRoot = getPrefs(context).getString("root", null);
        // Compared with the enum name, so a missing cache (null) counts as rooted.
        boolean rooted = !Intrinsics.areEqual(cachedRoot, "ABSENT");
        // Shizuku counts as available when its binder answers, or when the app is installed even
        // though it is stopped.
        boolean shizukuAvailable = Shizuku.pingBinder() || isShizukuInstalled(context);
        String sudPath = getSuPath(context);

        String rootProbeValue = getPrefs(context).getString("root", null);
        String rootAnswer = "unknown";
        if (rootProbeValue != null) {
            // The cached name is turned back into its label, so "DENIED" becomes "denied".
            rootAnswer = RootProbeResult.valueOf(rootProbeValue).getLabel();
        }

        String shizukuStatus = getShizukuStatus(context);

        return new AccessStatus(
                dataState,
                way,
                rooted,
                shizukuAvailable,
                sudPath,
                rootState,
                rootAnswer,
                shizukuStatus);
    }

    /**
     * Why root cannot be used, or `null` when it can. `su` is probed once and
     * the answer kept in the preferences.
     */
    private AccessState resolveRootState(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The cache holds the enum name. Example: the first call runs su -c id, stores "GRANTED"
        // and returns null; later calls skip the probe until a setter removes "root". apply
        // updates the in-memory preferences at once, so the next read sees the value.
        String cached = prefs.getString("root", null);
        RootProbeResult answer;
        if (cached != null) {
            answer = RootProbeResult.valueOf(cached);
        } else {
            String sud = getSuPath(context);
            RootProbeResult probe = probeRoot(sud);
            answer = probe;
            prefs.edit().putString("root", probe.name()).apply();
        }

        switch (answer) {
            case GRANTED:
                return null;
            case DENIED:
                return AccessState.ROOT_DENIED;
            case ABSENT:
                return AccessState.NO_SU;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private boolean isRootTarget(Context context) {
        return getPrefs(context).getBoolean("rootTarget", false);
    }

    /**
     * The password and host key the servers are started with, created once
     * and kept in the preferences.
     */
    private Map<String, String> getServerEnv(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Generated only when "password" is missing. commit writes both values together and
        // synchronously, so the reads and not-null checks below find them.
        if (!prefs.contains("password")) {
            StringBuilder passwordHex = new StringBuilder();
            for (byte b : randomBytes(32)) {
                // 32 bytes give 64 hex characters. A negative byte still prints as two digits, so
                // -1 becomes "ff".
                passwordHex.append(String.format("%02x", b));
            }
            // Base64 text of 32 random bytes.
            String hostKey = Base64.encodeToString(randomBytes(32), Base64.NO_WRAP);
            prefs.edit()
                    .putString("password", passwordHex.toString())
                    .putString("hostKey", hostKey)
                    .commit();
        }
        String password = prefs.getString("password", null);
        Intrinsics.checkNotNull(password);
        String hostKey = prefs.getString("hostKey", null);
        Intrinsics.checkNotNull(hostKey);
        // Insertion order is kept, so startSuProcess exports the password first and the host key
        // second.
        Map<String, String> env = new LinkedHashMap<>();
        env.put("SELLELIA_DATA_PASS", password);
        env.put("SELLELIA_DATA_HOSTKEY", hostKey);
        return env;
    }

    /**
     * Waits up to three seconds for the Shizuku binder, then reports whether
     * Shizuku is alive.
     */
    private boolean isShizukuReady() {
        try {
            // The latch only shortens the wait when a binder arrives. A timeout is not an error
            // here; the final ping decides. Example: installed but not running, no binder comes
            // within 3 s, the ping fails, and the result is false.
            CountDownLatch heard = new CountDownLatch(1);
            Shizuku.OnBinderReceivedListener listener = () -> heard.countDown();
            Shizuku.addBinderReceivedListener(listener);
            heard.await(3, TimeUnit.SECONDS);
            // Removed in either case, so repeated calls do not pile up listeners.
            Shizuku.removeBinderReceivedListener(listener);
            return Shizuku.pingBinder();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The way to start the `Android/data` server and why it cannot run, if
     * it cannot. Without a stored way, root is tried first, then Shizuku.
     */
    private Pair<AccessWay, AccessState> chooseWay(Context context) {
        // A stored way reports only its own problem with no fallback. Stored SHIZUKU with Shizuku
        // stopped gives (SHIZUKU, SHIZUKU_STOPPED) without checking root.
        AccessWay stored = getStoredWay(context);
        if (stored != null) {
            switch (stored) {
                case SU:
                    return new Pair<>(AccessWay.SU, resolveRootState(context));
                case SHIZUKU:
                    return new Pair<>(AccessWay.SHIZUKU, getShizukuProblem(context));
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        // On first use this probes su and caches the answer.
        AccessState rootProblem = resolveRootState(context);
        if (rootProblem == null) {
            return new Pair<>(AccessWay.SU, null);
        }
        AccessState shizukuProblem = getShizukuProblem(context);
        // Any Shizuku answer other than NO_SHIZUKU (usable, stopped or denied) picks Shizuku, so
        // its problem is reported instead of root's.
        if (shizukuProblem != AccessState.NO_SHIZUKU) {
            return new Pair<>(AccessWay.SHIZUKU, shizukuProblem);
        }
        // When neither way is usable, a denied su is reported as ROOT_DENIED, and an absent su
        // gives NO_WAY. Example: su ABSENT and Shizuku not installed give (SU, NO_WAY).
        return new Pair<>(AccessWay.SU, rootProblem != AccessState.ROOT_DENIED ? AccessState.NO_WAY : rootProblem);
    }

    /**
     * Waits on a daemon thread for the session to end. The first end starts
     * the server again, the second marks the slot failed.
     */
    private void startWatcher(
            Context context,
            ServerSlot slot,
            ServerSession starting,
            Function0<Unit> relaunch) {
        Thread thread = new Thread(() -> {
            // Blocks until the session ends. This happens outside the lock, so other calls are not
            // held up meanwhile.
            String exited = starting.getAwait().invoke();
            synchronized (instance) {
                // Only the session still in the slot counts. stopAll clears the slot before
                // stopping, so a deliberate stop ends here without a log line or a relaunch.
                if (slot.getSession() == starting) {
                    slot.setSession(null);
                    instance.log(context, slot.getName() + ": " + exited);
                    if (slot.isStarted()) {
                        slot.setState(AccessState.FAILED);
                    } else {
                        // relaunch runs launchServer while this lock is held. It stores a new
                        // session with its own watcher, or marks the slot FAILED.
                        slot.setStarted(true);
                        relaunch.invoke();
                    }
                }
            }
        });
        // A daemon thread, so a watcher that is still waiting does not keep the process's JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Why Shizuku cannot be used, or `null` when it can.
     */
    private AccessState getShizukuProblem(Context context) {
        // With no binder, a missing app gives NO_SHIZUKU and an installed app whose binder does
        // not arrive within 3 s gives SHIZUKU_STOPPED. A binder that arrives during that wait goes
        // on to the checks below.
        if (!Shizuku.pingBinder()) {
            if (!isShizukuInstalled(context)) {
                return AccessState.NO_SHIZUKU;
            }
            if (!isShizukuReady()) {
                return AccessState.SHIZUKU_STOPPED;
            }
        }
        if (Shizuku.isPreV11()) {
            return AccessState.NO_SHIZUKU;
        }
        // 0 is PackageManager.PERMISSION_GRANTED.
        return (0 == Shizuku.checkSelfPermission()) ? null : AccessState.SHIZUKU_DENIED;
    }

    /**
     * One of `ready`, `denied`, `stopped`, `missing`.
     */
    private String getShizukuStatus(Context context) {
        // Unlike getShizukuProblem, this does not wait for the binder, so a Shizuku that is still
        // connecting reports "stopped" at once.
        if (!Shizuku.pingBinder()) {
            return isShizukuInstalled(context) ? "stopped" : "missing";
        }
        if (Shizuku.isPreV11()) {
            return "missing";
        }
        return (0 == Shizuku.checkSelfPermission()) ? "ready" : "denied";
    }

    /**
     * Starts a server, waits for it to take connections, records it and
     * watches it. A server that cannot be reached is stopped and the slot
     * marked failed.
     */
    private boolean launchServer(
            Context context,
            ServerSlot slot,
            int port,
            Function0<ServerSession> starter) {
        ServerSession session;
        try {
            // Any exception from the starter, including checked ones rethrown through sneakyThrow
            // and the IllegalStateException from a Shizuku timeout, is logged and turns the slot
            // FAILED.
            session = starter.invoke();
        } catch (Exception ex) {
            log(context, slot.getName() + ": the server would not start: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
            slot.setState(AccessState.FAILED);
            return false;
        }
        // A session that started but never listened is ended through its own stop action before it
        // is dropped.
        if (!waitForPort(port)) {
            session.getStop().invoke();
            log(context, slot.getName() + ": the server never took a connection on port " + port);
            slot.setState(AccessState.FAILED);
            return false;
        }
        // The session is stored before the watcher starts, so the watcher's identity check finds
        // it current.
        slot.setSession(session);
        // The relaunch reuses the same port and starter, so the address does not change.
        startWatcher(context, slot, session, () -> relaunchServer(context, slot, port, starter));
        return true;
    }

    /**
     * The stored `su` command, `su` by default.
     */
    private String getSuPath(Context context) {
        String saved = getPrefs(context).getString("su", null);
        return (saved != null) ? saved : "su";
    }

    private boolean isSlotIdle(ServerSlot slot) {
        // Only FAILED blocks a retry; other recorded states such as NO_SU or SHIZUKU_DENIED leave
        // the slot idle.
        return slot.getSession() == null && slot.getState() != AccessState.FAILED;
    }

    private static Unit relaunchServer(
            Context context,
            ServerSlot slot,
            int port,
            Function0<ServerSession> starter) {
        // The result is dropped, because a failed relaunch has already marked the slot FAILED.
        instance.launchServer(context, slot, port, starter);
        return Unit.INSTANCE;
    }

    /**
     * Runs the server command in a `su` shell, with the server variables
     * exported first. The shell output goes to the log file.
     */
    private ServerSession startSuProcess(Context context, int port, List<String> command, boolean granted) {
        try {
            // su is started without arguments and fed its commands on standard input; everything
            // it prints is appended to the log file.
            Process process = new ProcessBuilder(getSuPath(context))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile(context)))
                    .start();
            StringBuilder sb = new StringBuilder();
            Map<String, String> environment = getServerEnv(context);
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                // Each value is single-quoted, with any ' turned into '\'' (close, escaped quote,
                // reopen), so the shell takes it literally; for example it's becomes 'it'\''s'.
                sb.append("export ").append(entry.getKey()).append("='")
                        .append(entry.getValue().replace("'", "'\\''")).append("'\n");
            }
            // exec replaces the shell with the server, so the exit code and the open input belong
            // to the server itself.
            sb.append("exec ");
            for (int i = 0; i < command.size(); i++) {
                if (i > 0) {
                    sb.append(" ");
                }
                sb.append("'").append(command.get(i).replace("'", "'\\''")).append("'");
            }
            sb.append("\n");
            String script = sb.toString();
            // The input is flushed but left open for the server's lifetime; closeProcess is what
            // closes it.
            process.getOutputStream().write(script.getBytes(Charsets.UTF_8));
            process.getOutputStream().flush();
            return new ServerSession(
                    port,
                    AccessWay.SU,
                    granted,
                    () -> describeExit(process),
                    () -> closeProcess(process));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private static String describeExit(Process process) {
        try {
            // Blocks until su ends, then puts its exit status into the log line the watcher
            // writes.
            return "the server exited with code " + process.waitFor();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Closes the shell's input, which ends the server, and destroys the
     * process.
     */
    private static Unit closeProcess(Process process) {
        try {
            // The input is closed before destroy, so the server sees end of input first.
            process.getOutputStream().close();
            process.destroy();
            return Unit.INSTANCE;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Binds this app's user service through Shizuku and starts the
     * `Android/data` server in it. The server adopts files only when
     * Shizuku runs as root.
     */
    private ServerSession startShizukuService(Context context, int port) {
        try {
            ComponentName component = new ComponentName(context, DataService.class);
            // The same args object is kept, because unbinding must name the same user service.
            Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(component)
                    .debuggable(false)
                    .tag("data")
                    .processNameSuffix("data")
                    .daemon(false)
                    .version(30304);
            // BinderConnection fills binderRef and counts the latch down when the service
            // connects; the wait lasts at most 10 seconds.
            CountDownLatch heard = new CountDownLatch(1);
            Ref.ObjectRef<IBinder> binderRef = new Ref.ObjectRef<>();
            BinderConnection connection = new BinderConnection(binderRef, heard);
            Shizuku.bindUserService(args, connection);
            if (!heard.await(10, TimeUnit.SECONDS)) {
                // On timeout the binding is undone before throwing, and launchServer turns the
                // throw into FAILED.
                Shizuku.unbindUserService(args, connection, true);
                throw new IllegalStateException("Shizuku did not start the service");
            }
            IBinder binder = binderRef.element;
            Intrinsics.checkNotNull(binder);
            // Under uid 0, Android/data is served with adopt and the session counts as granted
            // (shown as ROOT). Otherwise it is served read only and shown as SHIZUKU.
            boolean adopt = Shizuku.getUid() == 0;
            // The command and the password and host key variables are handed to the user service
            // through its binder.
            try {
                DataService.Companion.start(
                        binder,
                        buildDataCommand(context, port, adopt),
                        getServerEnv(context));
            } catch (Throwable th) {
                // A failed hand-over undoes the binding too.
                stopShizukuService(args, connection);
                throw th;
            }
            return new ServerSession(
                    port,
                    AccessWay.SHIZUKU,
                    adopt,
                    () -> describeShizukuService(binder),
                    () -> stopShizukuService(args, connection));
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Applies a settings change, stops both servers, resets their slots and
     * starts what can run again.
     */
    private AccessStatus updateMode(
            Context context,
            Function1<SharedPreferences.Editor, Unit> change) {
        // The setting, the stop and the reset happen in one lock hold, so neither startServers nor
        // a watcher can act between them.
        synchronized (instance) {
            SharedPreferences.Editor editor = instance.getPrefs(context).edit();
            change.invoke(editor);
            // apply updates the in-memory preferences at once, so startServers below reads the new
            // setting.
            editor.apply();
            instance.stopAll();
            for (ServerSlot slot : slots) {
                slot.setState(AccessState.OFF);
                // Clearing started grants each slot one fresh relaunch, and clearing FAILED lets
                // startServers try again.
                slot.setStarted(false);
            }
        }
        // Also notifies when the previous environment held addresses, so a change is signalled
        // even when nothing starts now.
        if (startServers(context) || exported) {
            FolderChangeNotifier.INSTANCE.notifyChanged(context);
        }
        return getAccessStatus(context);
    }

    /**
     * How the user service ended, or why it could not be asked.
     */
    private static String describeShizukuService(IBinder binder) {
        try {
            // Any exception from asking the service becomes the ending text instead of escaping
            // into the watcher thread.
            return DataService.Companion.describe(binder);
        } catch (Exception ex) {
            return "Shizuku ended the service: " + ex.getMessage();
        }
    }

    /**
     * Unbinds and removes the user service, ignoring failures.
     */
    private static Unit stopShizukuService(Shizuku.UserServiceArgs args, BinderConnection connection) {
        try {
            // A RuntimeException from Shizuku is swallowed, so stopAll goes on to the other slot.
            Shizuku.unbindUserService(args, connection, true);
        } catch (RuntimeException unused) {
        }
        return Unit.INSTANCE;
    }

    private static Unit runAsync(Function1<? super AccessStatus, Unit> then, Context context) {
        // refresh runs on a new thread, so then is called on that thread, not the caller's.
        new Thread(() -> then.invoke(instance.refresh(context))).start();
        return Unit.INSTANCE;
    }

    /**
     * Starts what can run and returns the variables that tell a program where
     * the servers are, together with the server password and host key. Empty
     * when no server runs.
     */
    public Map<String, String> buildEnvironment(Context context) {
        // May start servers as a side effect; unlike refresh, it sends no change notification.
        startServers(context);
        Map<String, String> addresses = new LinkedHashMap<>();
        ServerSession dataSession = dataSlot.getSession();
        if (dataSession != null) {
            addresses.put("SELLELIA_DATA_ADDR", "127.0.0.1:" + dataSession.getPort());
        }
        ServerSession rootSession = rootSlot.getSession();
        if (rootSession != null) {
            addresses.put("SELLELIA_ROOT_ADDR", "127.0.0.1:" + rootSession.getPort());
        }
        // Remembered for updateMode, which notifies when the last environment handed out an
        // address.
        exported = !addresses.isEmpty();
        if (addresses.isEmpty()) {
            // With no server running, the password and host key are not handed out either.
            return Collections.emptyMap();
        }
        // Credentials first, then the addresses, in insertion order.
        Map<String, String> environment = new LinkedHashMap<>(getServerEnv(context));
        environment.putAll(addresses);
        return environment;
    }

    /**
     * Forgets the cached root answer, restarts the servers and probes `su`
     * again.
     */
    public AccessStatus resetAccess(Context context) {
        // updateMode already restarts the servers and may probe su while doing so. The call below
        // probes when no start did, so the status carries a fresh cached answer.
        updateMode(context, editor -> {
            editor.remove("root");
            return Unit.INSTANCE;
        });
        resolveRootState(context);
        return getAccessStatus(context);
    }

    /**
     * Switches the `Android/data` server on or off.
     */
    public AccessStatus setEnabled(Context context, boolean enabled) {
        return updateMode(context, editor -> {
            // Every such setter drops the cached root answer, so su is probed again on the next
            // start.
            editor.putBoolean("enabled", enabled).remove("root");
            return Unit.INSTANCE;
        });
    }

    /**
     * Switches the whole-filesystem server on or off; like setEnabled, it also drops the cached
     * root answer.
     */
    public AccessStatus setRootTarget(Context context, boolean enabled) {
        return updateMode(context, editor -> {
            editor.putBoolean("rootTarget", enabled).remove("root");
            return Unit.INSTANCE;
        });
    }

    /**
     * Sets the `su` command to use.
     */
    public AccessStatus setSu(Context context, String su) {
        return updateMode(context, editor -> {
            editor.putString("su", su).remove("root");
            return Unit.INSTANCE;
        });
    }

    /**
     * Chooses between SU and SHIZUKU for the `Android/data` server.
     */
    public AccessStatus setWay(Context context, AccessWay way) {
        return updateMode(context, editor -> {
            // Only choosing SU forgets the root answer; choosing Shizuku keeps it.
            editor.putString("way", way.getLabel());
            if (way == AccessWay.SU) {
                editor.remove("root");
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Starts whatever servers can run now and returns the status.
     */
    public AccessStatus refresh(Context context) {
        // Notifies only when a server actually started here.
        if (startServers(context)) {
            FolderChangeNotifier.INSTANCE.notifyChanged(context);
        }
        return getAccessStatus(context);
    }

    /**
     * Clearing each slot before invoking stop is what tells the watcher the end was deliberate.
     * States and started flags are left as they are.
     */
    public synchronized void stopAll() {
        for (ServerSlot slot : slots) {
            ServerSession session = slot.getSession();
            if (session != null) {
                slot.setSession(null);
                session.getStop().invoke();
            }
        }
    }

    /**
     * Asks Shizuku for permission, or opens the Shizuku app when it should
     * not be asked, then refreshes on a new thread and hands the status to
     * [then].
     */
    public void requestShizuku(Context context, Function1<? super AccessStatus, Unit> then) {
        // Refreshes on a new thread and hands the status to then, either after the permission
        // answer or right away.
        Function0<Unit> restart = () -> runAsync(then, context);
        try {
            // The listener is registered before the request so the answer is not missed. On this
            // path the refresh waits for that answer.
            if (!Shizuku.shouldShowRequestPermissionRationale()) {
                Shizuku.addRequestPermissionResultListener(new ShizukuRequestListener(restart));
                // 8424 is the request code ShizukuRequestListener matches.
                Shizuku.requestPermission(8424);
                return;
            }
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api");
            if (launchIntent != null) {
                // Starts only if the package has a launchable entry; the refresh below runs at
                // once, not after the user comes back.
                context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            restart.invoke();
        } catch (RuntimeException ise) {
            // A RuntimeException from any Shizuku call is logged, and the status is still
            // refreshed so then gets a result.
            Log.w("SelleLia", "could not ask Shizuku: " + ise.getMessage());
            restart.invoke();
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so checked exceptions pass without
        // being declared. The return type lets callers write throw sneakyThrow(e), though it never
        // returns normally.
        throw (T) thrown;
    }
}
