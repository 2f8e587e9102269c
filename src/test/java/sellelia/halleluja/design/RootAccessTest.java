/*
 * Robolectric tests of RootAccessManager against stub executables. setUp points the engine binary
 * and the su path at files under stubs, and tearDown switches both servers off so none outlives a
 * test. listens reports whether a TCP connection to "host:port" succeeds. The tests cover turning
 * the servers on and off, an absent su, a su stub that reports another uid, and DataService's
 * binder path run in the test's own process.
 */
package sellelia.halleluja.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Android/data and root servers, started through the su stand-in with the engine stand-in's serve-data. */
@RunWith(RobolectricTestRunner.class)
public class RootAccessTest {
    Application app;
    RootAccessManager access = RootAccessManager.instance;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // FolderChangeNotifier.getDataDir reads this setting, so the stub runs instead of
        // libsellelia.so. commit writes the setting before the test goes on.
        app.getSharedPreferences("engine", 0).edit()
                .putString("binary", new File("stubs/sellelia-engine").getAbsolutePath()).commit();
        app.getSharedPreferences("appdata", 0).edit().putString("su", new File("stubs/su").getAbsolutePath()).commit();
    }

    @After
    public void tearDown() {
        access.setEnabled(app, false);
        access.setRootTarget(app, false);
    }

    static boolean listens(String address) {
        String[] hostPort = address.split(":");
        // The socket is closed at once. Any IOException, such as a refused connection, counts as
        // not listening.
        try (Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void enabledServersListenAndStopWhenDisabled() throws Exception {
        assertEquals(RootAccessManager.AccessState.ROOT, access.setEnabled(app, true).getState());
        Map<String, String> env = access.buildEnvironment(app);
        // Checks the order of the keys too, not only their names.
        assertEquals("[SELLELIA_DATA_PASS, SELLELIA_DATA_HOSTKEY, SELLELIA_DATA_ADDR]", env.keySet().toString());
        String data = env.get("SELLELIA_DATA_ADDR");
        assertTrue(listens(data));

        // The root target adds SELLELIA_ROOT_ADDR while the data address stays.
        RootAccessManager.AccessStatus status = access.setRootTarget(app, true);
        assertEquals(RootAccessManager.AccessState.ROOT, status.getRootTarget());
        env = access.buildEnvironment(app);
        assertTrue(env.containsKey("SELLELIA_DATA_ADDR"));
        String root = env.get("SELLELIA_ROOT_ADDR");
        assertTrue(listens(root));

        access.setEnabled(app, false);
        assertEquals(RootAccessManager.AccessState.OFF, access.setRootTarget(app, false).getRootTarget());
        assertEquals(Map.of(), access.buildEnvironment(app));
        // The servers may stop after setEnabled returns, so there are up to 100 checks 50 ms
        // apart, five seconds in all.
        for (int i = 0; i < 100 && (listens(data) || listens(root)); i++) Thread.sleep(50);
        assertFalse(listens(data) || listens(root));
    }

    @Test
    public void missingSuIsAbsent() {
        // A su path with no file behind it.
        access.setSu(app, new File("stubs/no-such-su").getAbsolutePath());
        RootAccessManager.AccessStatus status = access.setEnabled(app, true);
        assertEquals(RootAccessManager.AccessState.NO_WAY, status.getState());
        assertEquals("absent", status.getRootAnswer());
        assertFalse(status.isRooted());
        assertEquals("missing", status.getShizukuState());
        assertEquals(Map.of(), access.buildEnvironment(app));
    }

    @Test
    public void suAnsweringAnotherUidIsDenied() throws Exception {
        File su = new File(app.getFilesDir(), "su");
        // A wrapper script that runs the su stub with SU_UID=2000 in its environment and passes
        // every argument on.
        Files.writeString(su.toPath(), "#!/bin/sh\nSU_UID=2000 exec " + new File("stubs/su").getAbsolutePath() + " \"$@\"\n");
        // Without the execute bit the script could not be run.
        su.setExecutable(true);
        access.setSu(app, su.getPath());
        RootAccessManager.AccessStatus status = access.setRootTarget(app, true);
        assertEquals(RootAccessManager.AccessState.ROOT_DENIED, status.getRootTarget());
        assertEquals("denied", status.getRootAnswer());
        assertEquals(Map.of(), access.buildEnvironment(app));
    }

    @Test
    public void shizukuServiceRunsTheServerWithItsEnvironment() throws Exception {
        File seen = new File(app.getFilesDir(), "seen");
        // A local Binder: transact calls onTransact in this process, so no Shizuku is needed.
        DataService service = new DataService();
        // The shell writes the password to seen and exits with 3. DataService discards the process
        // output, but the shell's own redirect still writes the file.
        DataService.Companion.start(service, java.util.List.of("sh", "-c", "echo \"$SELLELIA_DATA_PASS\" > " + seen + "; exit 3"),
                Map.of("SELLELIA_DATA_PASS", "it's secret"));
        // describe waits for the process, so the file is complete when it is read.
        assertEquals("the server exited with code 3", DataService.Companion.describe(service));
        assertEquals("it's secret\n", Files.readString(seen.toPath()));
    }
}
