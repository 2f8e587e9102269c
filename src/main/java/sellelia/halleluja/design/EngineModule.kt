/*
 * The engine's React Native module: tells the app's screens how its last processes ended.
 */
package sellelia.halleluja.design

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class EngineModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "Engine"

    @ReactMethod
    fun lastExits(promise: Promise) {
        promise.resolve(ExitInfoReader.INSTANCE.toWritableArray(ExitInfoReader.INSTANCE.lastExits(reactApplicationContext)))
    }
}
