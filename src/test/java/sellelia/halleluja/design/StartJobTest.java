/*
 * Drives the job picker and the plug-in fire path end to end under Robolectric. A test opens
 * StartJobActivity with an EDIT intent, waits for its TextViews, clicks a job's row and takes the
 * returned bundle. It then hands that bundle in a FIRE intent to StartJobReceiver, runs the
 * EngineService or JobRunner that the receiver started or scheduled, and reads runs.log to see
 * which job ids ran. setUp points the "engine" preferences at the stubs/sellelia-engine binary and
 * a free loopback port, and grants file access by default.
 */
package sellelia.halleluja.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The plug-in picker and the plug-in fire, with the engine stand-in as the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    /**
     * The edit and fire actions and the bundle extra key of the plug-in protocol, which the picker
     * and receiver are driven with.
     */
    static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Maps the app's own uid to its package name in the shadow package manager, so lookups of
        // the packages for that uid return this app.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // Adds an "sdcard" external storage directory to Robolectric's environment.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // Every test starts with file access granted; deniedAccessWithoutCertificates revokes it.
        fileAccess(true);
        int port;
        // Binding to port 0 makes the OS pick a free port, which is read and then released when
        // the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // commit() writes synchronously, so the engine settings are stored before any test body
        // runs.
        app.getSharedPreferences("engine", 0).edit()
                .putString("binary", new File("stubs/sellelia-engine").getAbsolutePath())
                .putString("addr", "127.0.0.1:" + port).commit();
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid to MODE_ALLOWED or MODE_ERRORED.
     */
    void fileAccess(boolean granted) {
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Writes sellelia.json into the job folder with three jobs; only Music is marked disabled, so
     * the picker tests expect it listed as paused and firing "All jobs" skips it.
     */
    static void writeJobs(Application app) throws Exception {
        Files.writeString(new File(FolderChangeNotifier.INSTANCE.jobFolder(app), "sellelia.json").toPath(),
                "{\"jobs\":[{\"id\":\"aaaaaaaaaaaa\",\"name\":\"Photos\",\"left\":\"a\",\"right\":\"b\"},"
                        + "{\"id\":\"bbbbbbbbbbbb\",\"name\":\"Music\",\"left\":\"a\",\"right\":\"b\",\"disabled\":true},"
                        + "{\"id\":\"cccccccccccc\",\"name\":\"Notes\",\"left\":\"a\",\"right\":\"b\"}]}");
    }

    /**
     * Walks the view tree depth first, adding each TextView (parents before children) to found and
     * returning that same list.
     */
    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Polls up to 200 times, 20 ms apart (about 4 s), idling the main looper each time, and
     * returns every TextView's text once more than one is present; a lone TextView counts as not
     * yet shown.
     */
    static List<String> shown(Activity activity) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View content = activity.findViewById(android.R.id.content);
            List<String> words = new ArrayList<>();
            for (TextView text : texts(content, new ArrayList<>())) words.add(text.getText().toString());
            if (words.size() > 1) return words;
            Thread.sleep(20);
        }
        throw new AssertionError("the picker showed nothing");
    }

    /**
     * Returns the parent of the first TextView whose text equals title, so the click lands on the
     * row rather than the label; fails if no text matches.
     */
    static View row(Activity activity, String title) {
        for (TextView text : texts(activity.findViewById(android.R.id.content), new ArrayList<>())) {
            if (text.getText().toString().equals(title)) return (View) text.getParent();
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks a job in the picker and returns the bundle it hands back. */
    static Bundle pick(Application app, String title) throws Exception {
        // setup() takes the activity through create, start and resume before the list is awaited.
        Activity activity = Robolectric.buildActivity(StartJobActivity.class, new Intent(EDIT)).setup().get();
        shown(activity);
        row(activity, title).performClick();
        // A click on a row must finish the picker with RESULT_OK; the bundle is under the BUNDLE
        // extra of the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra(BUNDLE);
    }

    @Test
    public void pickerListsTheJobsAndReturnsASignedChoice() throws Exception {
        writeJobs(app);
        Activity activity = Robolectric.buildActivity(StartJobActivity.class, new Intent(EDIT)).setup().get();
        List<String> words = shown(activity);
        assertTrue(words.containsAll(List.of("All jobs", "Photos", "Music", "Notes")));
        // Exactly one row carries the paused label, matching the single disabled job.
        assertEquals(1, words.stream().filter(app.getString(R.string.paused_job_disabled_run)::equals).count());
        row(activity, "Notes").performClick();
        Bundle bundle = shadowOf(activity).getResultIntent().getBundleExtra(BUNDLE);
        // Verifies the returned version, job and proof with the key from loadOrCreateKey(app,
        // false); the decision must be Start for the Notes id.
        Object decision = ProofManager.INSTANCE.verifyBundle(bundle.getInt("sellelia.halleluja.design.extra.VERSION"),
                bundle.getString("sellelia.halleluja.design.extra.JOB"), bundle.getString("sellelia.halleluja.design.extra.PROOF"),
                StartJobReceiver.Companion.loadOrCreateKey(app, false));
        assertEquals(new ProofManager.Decision.Start("cccccccccccc"), decision);
    }

    @Test
    public void pickerWithoutJobFileOffersNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(StartJobActivity.class, new Intent(EDIT)).setup().get();
        // Without a job file the picker shows exactly two texts, in this order: the title and the
        // "no jobs" string.
        assertEquals(List.of("SelleLia", app.getString(R.string.start_job_none)), shown(activity));
    }

    @Test
    public void cancelledLockCheckStoresNoChoice() throws Exception {
        writeJobs(app);
        // With the stored look setting lock true and a secure device, the picker starts an
        // activity for result, and cancelling it must finish the picker with RESULT_CANCELED.
        app.getSharedPreferences("look", 0).edit().putString("look", "{\"lock\":true}").commit();
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<StartJobActivity> controller = Robolectric.buildActivity(StartJobActivity.class, new Intent(EDIT)).setup();
        StartJobActivity activity = controller.get();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Broadcasts the bundle as the automation app does and runs the service it starts. */
    static String fire(Application app, Bundle bundle) throws Exception {
        new StartJobReceiver().onReceive(app, new Intent(FIRE).putExtra(BUNDLE, bundle));
        // Null when the receiver started no service, as happens for a refused proof.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            EngineService service = Robolectric.buildService(EngineService.class, started).create().get();
            // Robolectric does not run onStartCommand when a service is built, so it is called
            // here with start id 1.
            service.onStartCommand(started, 0, 1);
            // Waits up to 500 × 20 ms (10 s) for the service to stop itself.
            for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        }
        File runs = new File(FolderChangeNotifier.INSTANCE.getLogDir(app), "runs.log");
        // Gives "" when no run was logged at all.
        return runs.exists() ? Files.readString(runs.toPath()) : "";
    }

    /**
     * Keeps the first space-separated word of each non-empty line, joined by single spaces; e.g.
     * "aaa x\nccc y\n" gives "aaa ccc".
     */
    static String ran(String log) {
        StringBuilder ids = new StringBuilder();
        for (String line : log.split("\n")) if (!line.isEmpty()) ids.append(line.split(" ")[0]).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void firedChoiceRunsThatJobOnly() throws Exception {
        writeJobs(app);
        assertEquals("cccccccccccc", ran(fire(app, pick(app, "Notes"))));
    }

    @Test
    public void firedAllRunsTheReadyJobsNotPaused() throws Exception {
        writeJobs(app);
        // Firing "All jobs" runs Photos and Notes in file order and leaves out the disabled Music
        // job.
        assertEquals("aaaaaaaaaaaa cccccccccccc", ran(fire(app, pick(app, "All jobs"))));
    }

    @Test
    public void wrongProofIsRefused() throws Exception {
        writeJobs(app);
        Bundle bundle = pick(app, "Notes");
        // A tampered proof must yield no runs.log entry and no started service.
        bundle.putString("sellelia.halleluja.design.extra.PROOF", "00");
        assertEquals("", fire(app, bundle));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedServiceRunsInsideAJob() throws Exception {
        writeJobs(app);
        Bundle bundle = pick(app, "Notes");
        // Throws from startForegroundService, so the receiver falls back to scheduling job 1 with
        // JobScheduler; that job's extras are then handed to JobRunner.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed from the background");
            }
        };
        new StartJobReceiver().onReceive(refusing, new Intent(FIRE).putExtra(BUNDLE, bundle));
        JobRunner runner = Robolectric.buildService(JobRunner.class).create().get();
        android.os.PersistableBundle extras = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1).getExtras();
        // onStartJob returning true means the work goes on after the call, so the loop below waits
        // for jobFinished.
        assertTrue(runner.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, true, false, false, null, null, null)));
        for (int i = 0; i < 500 && !shadowOf(runner).getIsJobFinished(); i++) Thread.sleep(20);
        assertEquals("cccccccccccc", ran(read(new File(FolderChangeNotifier.INSTANCE.getLogDir(app), "runs.log"))));
    }

    /** Whether the engine's recorded variable names hold this one. */
    static boolean got(String line, String name) {
        // Turns spaces into commas and wraps the line in commas so only whole names match; e.g. "A
        // B" gives ",A,B,", which contains ",B," but not ",AB,".
        return ("," + line.trim().replace(' ', ',') + ",").contains("," + name + ",");
    }

    String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    /**
     * Uses SharedFolderTest's shadows for local sockets and the documents provider so the
     * shared-folder server can run.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {SharedFolderTest.ShadowLocalServerSocket.class, SharedFolderTest.ShadowLocalSocket.class,
            SharedFolderTest.ShadowDocumentsProvider.class})
    public void engineGetsTheKeyTheCasTheFoldersAndTheFileAccess() throws Exception {
        SharedFolderTest.grant(app, Files.createTempDirectory("granted").toFile());
        java.util.Collection<? extends java.security.cert.Certificate> cas = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificates(getClass().getResourceAsStream("/two-cas.pem"));
        // Installs both certificates from two-cas.pem as device CAs; the engine home must later
        // hold them in user-cas.pem.
        DeviceKeyStores.install(cas.toArray(new java.security.cert.Certificate[0]));
        writeJobs(app);
        Bundle bundle = pick(app, "Notes");
        // The first fire creates app.key.sealed; the second must leave its bytes unchanged.
        fire(app, bundle);
        File sealed = new File(app.getFilesDir(), "app.key.sealed");
        byte[] key = Files.readAllBytes(sealed.toPath());
        // Every line of runs.log, as read after the second fire, must name all four variables.
        for (String line : fire(app, bundle).split("\n")) {
            assertTrue(line, got(line, "SELLELIA_APP_KEY") && got(line, "SSL_CERT_FILE") && got(line, "SELLELIA_WEB_ADDR")
                    && got(line, "SELLELIA_DOCS_SOCKET"));
        }
        assertTrue(java.util.Arrays.equals(key, Files.readAllBytes(sealed.toPath())));
        File home = Storage.INSTANCE.homeDir(app);
        // user-cas.pem must hold the same certificates in the same order as the installed ones.
        assertEquals(new ArrayList<>(cas), new ArrayList<>(java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificates(new java.io.FileInputStream(new File(home, "user-cas.pem")))));
        assertEquals("granted", read(new File(home, "file-access")));
        assertTrue(new File(home, "volumes").exists());
    }

    @Test
    public void deniedAccessWithoutCertificates() throws Exception {
        // No device CAs and a denied app-op: SSL_CERT_FILE must be absent and file-access must
        // read "denied".
        DeviceKeyStores.install();
        fileAccess(false);
        writeJobs(app);
        String log = fire(app, pick(app, "Notes"));
        assertFalse(log, got(log, "SSL_CERT_FILE"));
        assertEquals("denied", read(new File(Storage.INSTANCE.homeDir(app), "file-access")));
    }
}
