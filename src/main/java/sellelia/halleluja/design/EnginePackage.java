/*
 * Supplies React Native with the engine's native module, built from the application context it
 * passes in.
 */
package sellelia.halleluja.design;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Registers the engine bridge.
 */
public final class EnginePackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A fresh EngineModule is built on every call, bound to the context given.
        return CollectionsKt.listOf(new EngineModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return CollectionsKt.emptyList();
    }
}
