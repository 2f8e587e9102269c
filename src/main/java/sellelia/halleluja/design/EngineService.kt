/*
 * The foreground service that runs a job an automation app asked for. `runJob` is the one path
 * that EngineService and JobRunner share: it starts the engine with its environment, asks it for
 * its jobs, starts the picked ones and stops the engine when their runs are over.
 */
package sellelia.halleluja.design

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class EngineService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("engine", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.engine_running)).build()
        )
        // startForegroundService in start obliges the service to call startForeground soon after
        // it starts, so this comes before any work.
        startForeground(
            1,
            NotificationCompat.Builder(this, "engine").setSmallIcon(R.drawable.ic_engine)
                .setContentTitle(getString(R.string.engine_running)).build()
        )
        // A null intent or a missing extra falls back to "all", which is passed to
        // ProofManager.selectJobs as it is.
        val job = intent?.getStringExtra(EXTRA_JOB) ?: "all"
        // runJob blocks on HTTP calls and sleeps, so it runs off the main thread.
        thread {
            try {
                runJob(applicationContext, job)
            } finally {
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // earlier run cannot end a newer one.
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_JOB = "sellelia.halleluja.design.extra.JOB"

        private var engine: Process? = null

        fun start(context: Context, job: String) {
            ContextCompat.startForegroundService(context, Intent(context, EngineService::class.java).putExtra(EXTRA_JOB, job))
        }

        /** The loopback address the engine listens on, from the "engine" setting "addr". */
        fun address(context: Context): String =
            context.getSharedPreferences("engine", Context.MODE_PRIVATE).getString("addr", null) ?: "127.0.0.1:8920"

        /**
         * Blocks until the picked jobs stop running. Failures are logged, not thrown, and the
         * finally block stops the engine even when launching it failed.
         */
        fun runJob(context: Context, job: String) {
            try {
                launchEngine(context)
                val address = address(context)
                val listed = waitForJobs(address)
                @Suppress("UNCHECKED_CAST")
                for (id in ProofManager.INSTANCE.selectJobs(job, listed) as List<String>) {
                    // The answer code is only logged, so a refused start does not stop the loop
                    // over the other ids.
                    val code = ProofManager.INSTANCE.postAndGetCode(URL("http://$address/jobs/$id/start").openConnection() as HttpURLConnection)
                    Log.i("SelleLia", "job $id: the engine answered $code")
                }
                while (listJobs(address).any { it.isRunning }) Thread.sleep(500)
            } catch (e: Exception) {
                Log.w("SelleLia", "the job could not be run: ${e.javaClass.simpleName} ${e.message}", e)
            } finally {
                stopEngine()
            }
        }

        /** Starts a running engine again with a fresh environment; nothing when none runs. */
        @Synchronized
        fun restartEngine(context: Context) {
            // Nothing starts when no engine is running. A restart during runJob swaps in a new
            // process, which runJob's finally later stops.
            if (engine == null) return
            stopEngine()
            launchEngine(context)
        }

        @Synchronized
        private fun launchEngine(context: Context) {
            StorageFileAccess.INSTANCE.publishFileAccess(context)
            val home = Storage.homeDir(context)
            // Output and errors are merged and appended to logs/engine.log, so every run adds to
            // one file. The process starts in the home folder.
            val builder = ProcessBuilder(
                ProcessUtils.buildServeArgs(
                    FolderChangeNotifier.getDataDir(context).path,
                    File(FolderChangeNotifier.jobFolder(context), "sellelia.json").path,
                    false
                ) as List<String>
            ).directory(home).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(FolderChangeNotifier.getLogDir(context), "engine.log")))
            // Each later putAll replaces keys of the same name, so RootAccessManager's values win,
            // and any of the maps could override HOME or SELLELIA_WEB_ADDR.
            val environment = builder.environment()
            environment["HOME"] = home.path
            environment["SELLELIA_WEB_ADDR"] = address(context)
            @Suppress("UNCHECKED_CAST")
            environment.putAll(AppKeyProvider.INSTANCE.loadOrCreateKey(context) { line: Any? -> Log.w("SelleLia", "$line") } as Map<String, String>)
            environment.putAll(CertificateBundle.INSTANCE.environmentOverrides(context))
            @Suppress("UNCHECKED_CAST")
            environment.putAll(SharedFolderServer.INSTANCE.getEnvironment(context) as Map<String, String>)
            environment.putAll(RootAccessManager.instance.buildEnvironment(context))
            engine = builder.start()
        }

        @Synchronized
        private fun stopEngine() {
            val process = engine ?: return
            engine = null
            process.destroy()
            ProcessUtils.destroyProcess(process)
        }

        private fun listJobs(address: String): List<ProofManager.Listed> {
            // Each job needs id, ready, paused and running. A missing key throws JSONException,
            // which waitForJobs does not retry.
            val jobs = JSONObject(URL("http://$address/jobs").readText()).getJSONArray("jobs")
            return (0 until jobs.length()).map { index ->
                val job = jobs.getJSONObject(index)
                ProofManager.Listed(job.getString("id"), job.getBoolean("ready"), job.getBoolean("paused"), job.getBoolean("running"))
            }
        }

        /** Asks the engine for its jobs until it answers, for up to ten seconds. */
        private fun waitForJobs(address: String): List<ProofManager.Listed> {
            // 50 tries with 200 ms sleeps give about ten seconds. Only IOException, such as a
            // refused connection, is retried.
            repeat(50) {
                try {
                    return listJobs(address)
                } catch (e: java.io.IOException) {
                    Thread.sleep(200)
                }
            }
            return listJobs(address)
        }
    }
}
