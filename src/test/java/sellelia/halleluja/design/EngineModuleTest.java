/*
 * Robolectric tests of the Engine module and the HTTP client factory. ShadowArguments swaps the
 * array and map makers in Arguments for pure-Java ones. exit adds ApplicationExitInfo records to
 * the shadow ActivityManager, and lastExits builds the module through EnginePackage, calls it and
 * returns what the promise resolved with. The tests check the order and fields of two exits, the
 * empty case and the per-host request limit.
 */
package sellelia.halleluja.design;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** React Native's side of the bridge: the package's module answers lastExits, the factory gives the client. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineModuleTest.ShadowArguments.class)
public class EngineModuleTest {

    /** Stands in for the host's native arrays and maps, whose library does not load here. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableArray createArray() {
            // JavaOnlyArray and JavaOnlyMap keep their values in Java collections, so the module's
            // result can be read back here.
            return new JavaOnlyArray();
        }

        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    static ReadableArray lastExits() {
        BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        // Assumes the module comes first in the package's list.
        EngineModule module = (EngineModule) new EnginePackage().createNativeModules(context).get(0);
        // A one-element array, since a lambda may only capture effectively final locals.
        Object[] resolved = new Object[1];
        // A rejection throws, which fails the test with the reject's first argument.
        module.lastExits(new PromiseImpl(args -> resolved[0] = args[0], args -> {
            throw new AssertionError(args[0]);
        }));
        // Read right after the call, because lastExits resolves before it returns.
        return (ReadableArray) resolved[0];
    }

    static void exit(long at, int pid, int reason, int status, int importance) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setTimestamp(at).setPid(pid).setReason(reason)
                        .setStatus(status).setImportance(importance).setProcessName("sellelia.halleluja.design").build());
    }

    static void assertExit(ReadableMap map, long at, int pid, int reason, int status, int importance) {
        // Bridge maps carry numbers as doubles. 1_700_000_500_000 is below 2^53, so the cast back
        // to long is exact.
        assertEquals(at, (long) map.getDouble("at"));
        assertEquals(pid, map.getInt("pid"));
        assertEquals(reason, map.getInt("reason"));
        assertEquals(status, map.getInt("status"));
        assertEquals(importance, map.getInt("importance"));
    }

    @Test
    public void moduleGivesTheLastExitsNewestFirst() {
        // Added oldest first, while the assertions want the newer exit, pid 4377, at index 0.
        exit(1_700_000_000_000L, 4021, ApplicationExitInfo.REASON_CRASH, 0, 100);
        exit(1_700_000_500_000L, 4377, ApplicationExitInfo.REASON_LOW_MEMORY, 9, 400);
        ReadableArray exits = lastExits();
        assertEquals(2, exits.size());
        assertExit(exits.getMap(0), 1_700_000_500_000L, 4377, ApplicationExitInfo.REASON_LOW_MEMORY, 9, 400);
        assertExit(exits.getMap(1), 1_700_000_000_000L, 4021, ApplicationExitInfo.REASON_CRASH, 0, 100);
    }

    @Test
    public void noExitGivesAnEmptyArray() {
        // Robolectric gives each test a fresh application, so no exits carry over and the array is
        // empty.
        assertEquals(0, lastExits().size());
    }

    @Test
    public void clientFromTheProviderAllows64RequestsPerHost() {
        OkHttpClientProvider.setOkHttpClientFactory(ClientFactory.INSTANCE);
        // OkHttp's dispatcher allows 5 requests per host by default, so 64 shows that the
        // factory's client is used.
        assertEquals(64, OkHttpClientProvider.createClient().dispatcher().getMaxRequestsPerHost());
    }
}
