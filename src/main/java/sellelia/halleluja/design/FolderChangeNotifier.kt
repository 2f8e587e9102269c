/*
 * The engine's folders and binary, and the signal that its environment changed: a running engine
 * is started again so that it gets the fresh environment.
 */
package sellelia.halleluja.design

import android.content.Context
import java.io.File

object FolderChangeNotifier {
    /** The folder of the job file `sellelia.json`: the engine's home. */
    fun jobFolder(context: Context): File = Storage.homeDir(context)

    /** Where the plain copy of the app key lives: the engine's home too. */
    fun keyDirectory(context: Context): File = jobFolder(context)

    fun getLogDir(context: Context): File = File(Storage.homeDir(context), "logs").apply { mkdirs() }

    /** The engine's binary; the "engine" setting "binary" points it elsewhere. */
    fun getDataDir(context: Context): File =
        File(
            context.getSharedPreferences("engine", Context.MODE_PRIVATE).getString("binary", null)
                ?: File(context.applicationInfo.nativeLibraryDir, "libsellelia.so").path
        )

    fun notifyChanged(context: Context) = EngineService.restartEngine(context)
}
