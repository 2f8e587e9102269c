/*
 * The engine's home folder in the app's own storage.
 */
package sellelia.halleluja.design

import android.content.Context
import java.io.File

object Storage {
    fun homeDir(context: Context): File = File(context.filesDir, "home").apply { mkdirs() }
}
