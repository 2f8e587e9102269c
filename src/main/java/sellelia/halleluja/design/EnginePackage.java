/*
 * Supplies React Native with the engine's native module, built from the application context it
 * passes in.
 */
package sellelia.halleluja.design;

import Z4.CollectionsKt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import n5.Intrinsics;

/**
 * Registers the engine bridge.
 */
public final class EnginePackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext context) {
        Intrinsics.f(context, "context");
        // A fresh EngineModule is built on every call, bound to the context given.
        return CollectionsKt.e(new EngineModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        Intrinsics.f(context, "context");
        return CollectionsKt.l();
    }
}
