/*
 * Hands a bound Shizuku user service's binder back to startShizukuService, whose thread waits on
 * the latch for up to ten seconds.
 */
package sellelia.halleluja.design;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/**
 * Keeps the binder of the user service and releases the latch once it is
 * connected.
 */
public final class BinderConnection implements ServiceConnection {
    final Ref.ObjectRef<IBinder> binderRef;
    final CountDownLatch connected;

    BinderConnection(Ref.ObjectRef<IBinder> binderRef, CountDownLatch connected) {
        this.binderRef = binderRef;
        this.connected = connected;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is stored before the countdown, so the thread returning from await sees it
        // set.
        this.binderRef.element = binder;
        this.connected.countDown();
    }

    /**
     * Nothing happens on disconnection; the stored binder stays as it was.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
