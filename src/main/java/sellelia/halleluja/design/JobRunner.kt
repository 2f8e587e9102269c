/*
 * Runs a job inside a job (JobScheduler) when Android refuses to start EngineService, through the
 * same path as the service.
 */
package sellelia.halleluja.design

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import kotlin.concurrent.thread

/**
 * onStartJob reads the job name from the extras, using "all" when it is absent, and runs
 * EngineService.runJob on a new thread. It returns true, so the job counts as running until
 * jobFinished asks for no reschedule. onStopJob returns false, so a job the system stops is not
 * rescheduled. start schedules job id 1 with a zero override deadline.
 */
class JobRunner : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val job = params.extras.getString(EngineService.EXTRA_JOB) ?: "all"
        thread {
            EngineService.runJob(applicationContext, job)
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        fun start(context: Context, job: String) {
            val extras = PersistableBundle().apply { putString(EngineService.EXTRA_JOB, job) }
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
                JobInfo.Builder(1, ComponentName(context, JobRunner::class.java))
                    .setOverrideDeadline(0).setExtras(extras).build()
            )
        }
    }
}
