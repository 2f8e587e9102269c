/*
 * Receives the Locale "fire setting" broadcast, checks the stored choice and its proof through
 * `ProofManager.verifyBundle`, and starts the chosen job. A missing bundle or a failed read
 * becomes a `Refused` decision that is only logged. A `Start` decision goes to `EngineService`,
 * falling back to `JobRunner` when the service cannot be started. The companion keeps the
 * connection key in a file, which the picker creates and this receiver only reads.
 */
package sellelia.halleluja.design

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.security.SecureRandom

/**
 * Starts jobs for automation apps that implement the Locale plug-in protocol: they
 * broadcast the choice they got from the picker, we run it.
 *
 * The bundle carries a proof that only this app's key can make and that this receiver
 * checks before anything is started.
 */
class StartJobReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != "com.twofortyfouram.locale.intent.action.FIRE_SETTING") return

        val decision = try {
            val bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
            if (bundle == null) ProofManager.Decision.Refused("the broadcast carries no bundle") else ProofManager.INSTANCE.verifyBundle(
                bundle.getInt("sellelia.halleluja.design.extra.VERSION", -1),
                bundle.getString("sellelia.halleluja.design.extra.JOB"),
                bundle.getString("sellelia.halleluja.design.extra.PROOF"),
                loadOrCreateKey(context, create = false)
            )
        } catch (e: Exception) {
            ProofManager.Decision.Refused("the bundle could not be read: ${e.javaClass.simpleName}")
        }

        when (decision) {
            is ProofManager.Decision.Start -> {
                Log.i(
                    "SelleLia",
                    "an automation app asked to start ${if (decision.job == "all") "every job" else "job ${decision.job}"}"
                )
                try {
                    EngineService.start(context, decision.job)
                } catch (e: IllegalStateException) {
                    // Android refused to start the service from here, so run the job
                    // inside a job instead.
                    Log.i("SelleLia", "starting inside a job, since Android refused the service: ${e.message}")
                    JobRunner.start(context, decision.job)
                }
            }
            is ProofManager.Decision.Refused -> {
                Log.w("SelleLia", "an automation app asked to start a job, refused: ${decision.why}")
            }
        }
    }

    companion object {
        /**
         * Each byte becomes two lower-case hex digits, so 32 random bytes give a 64-character key.
         */
        private val Byte.hex get() = "%02x".format(this)

        private fun keyFile(context: Context): File =
            File(context.getFilesDir(), "start-job.key")

        /**
         * The connection key: a random secret kept in this app's internal storage.
         * It is only created when [create] is set and none is stored yet.
         */
        @Synchronized
        fun loadOrCreateKey(context: Context, create: Boolean): String {
            // `@Synchronized` keeps the read-check-write sequence from interleaving between
            // callers in this process.
            val file = keyFile(context)
            // A missing or unreadable file counts as no key, and trimming drops a trailing
            // newline.
            val stored = try { file.readText().trim() } catch (e: Exception) { "" }
            // A stored key always wins; without `create`, whatever was read is returned unchanged.
            if (stored.isNotEmpty() || !create) return stored
            val fresh = ByteArray(32)
            SecureRandom().nextBytes(fresh)
            val key = fresh.joinToString("") { it.hex }
            file.writeText(key)
            return key
        }
    }
}
