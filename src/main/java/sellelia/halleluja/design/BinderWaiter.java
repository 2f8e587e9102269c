/*
 * Stores the binder from a service connection in a shared holder, then releases a latch so the
 * thread waiting on it can read that binder.
 */
package sellelia.halleluja.design;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/**
 * Hands over the bound service's Binder and releases the waiting latch.
 */
public final class BinderWaiter implements ServiceConnection {
    final Ref.ObjectRef<IBinder> holder;
    final CountDownLatch latch;

    BinderWaiter(Ref.ObjectRef<IBinder> holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.holder.element = iBinder;
        // Counting down after the write lets a thread returning from await see the binder.
        this.latch.countDown();
    }

    /**
     * A disconnect leaves the holder and latch unchanged.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
