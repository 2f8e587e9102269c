/*
 * Shows a picker of jobs for an automation app's "Start job" action and returns the pick to that
 * app as a signed bundle, without running anything. `onCreate` loads the `Look` first, because
 * every view builder reads it. Next comes an optional device-credential check, whose result comes
 * back in `onActivityResult`. Only after that does `loadJobs` read the job file on a worker thread
 * and hand the list to `buildContent`. Tapping a row calls `finishWithResult`, which signs the
 * choice with the key from `StartJobReceiver` and closes the activity.
 */
package sellelia.halleluja.design

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject
import java.io.File

/**
 * The picker an automation app opens to set up a "Start job" action.
 *
 * It shows the jobs you could start and hands the one you pick back to the automation
 * app. Opening it runs nothing on its own.
 *
 * It looks the way you set yourself up, and when the looks ask for locking, the device
 * credential has to be confirmed before the jobs are shown.
 */
class StartJobActivity : Activity() {

    /**
     * Set only by a successful credential check and carried across recreation through
     * `onSaveInstanceState`, so a rotated picker does not ask again.
     */
    private var unlocked = false
    /**
     * Must be loaded before `loadJobs` can run, since `buildContent`, `jobRow` and `cornerRadii`
     * all read it.
     */
    private lateinit var look: Look

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        look = Look.load(this)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The window uses the look's background and transparent bars; `buildContent` pads the
        // content from the window insets.
        window.setBackgroundDrawable(ColorDrawable(look.background))
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = look.light
            isAppearanceLightNavigationBars = look.light
        }

        // A fresh start always begins locked; only a saved state can carry `true` forward.
        unlocked = savedInstanceState?.getBoolean("unlocked") ?: false
        val km = getSystemService(KeyguardManager::class.java)
        // The prompt is shown only when all of these hold: the look asks for a lock, the check has
        // not passed yet, and the device has a secure lock screen. For example, with `lock` set
        // but no PIN on the device, the jobs load at once. The same happens if the keyguard
        // returns no prompt intent.
        if (look.lock && !unlocked && km != null && km.isDeviceSecure) {
            // On recreation the earlier prompt is still up: a second one would stack
            // on top of the first.
            if (savedInstanceState != null) return
            val prompt = km.createConfirmDeviceCredentialIntent(null, null)
            if (prompt != null) {
                @Suppress("DEPRECATION")
                startActivityForResult(prompt, REQUEST_UNLOCK)
                return
            }
        }
        loadJobs()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("unlocked", unlocked)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code is ignored.
        if (requestCode != REQUEST_UNLOCK) return
        if (resultCode == RESULT_OK) {
            unlocked = true
            loadJobs()
        } else {
            // A cancelled or failed check closes the picker without calling `setResult`, so the
            // automation app receives the default `RESULT_CANCELED` and stores no choice.
            finish()
        }
    }

    /**
     * Hands the choice back to the automation app in the bundle it resends to fire the
     * job, with a proof made from the connection key so the receiver can check it.
     */
    private fun finishWithResult(jobChoice: String, blurb: String) {
        // Version 1 and the job choice travel together with a proof computed over that same choice
        // string. Passing `true` creates the key here if none exists yet, so the receiver only
        // finds a key once a pick has happened.
        val bundle = Bundle().apply {
            putInt("sellelia.halleluja.design.extra.VERSION", 1)
            putString("sellelia.halleluja.design.extra.JOB", jobChoice)
            putString("sellelia.halleluja.design.extra.PROOF", ProofManager.INSTANCE.hmacProof(StartJobReceiver.loadOrCreateKey(this@StartJobActivity, true), jobChoice))
        }
        // These are the Locale plug-in extras: the bundle is stored and later broadcast back, and
        // the blurb is the text the host app shows for the action.
        val result = Intent()
            .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
            .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * The jobs are read on a background thread; the picker shows once they are in.
     */
    private fun loadJobs() {
        // The choice saved from an earlier edit, used only to highlight its row. A missing or
        // unreadable bundle simply means no row is highlighted.
        val jobChoice = try {
            intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
                ?.getString("sellelia.halleluja.design.extra.JOB")
        } catch (e: Exception) {
            null
        }
        val activity = this
        // File reading stays off the main thread. The `isFinishing` check stops a view being set
        // after the user has already left or the unlock was refused.
        Thread {
            val jobs = readJobs(activity)
            activity.runOnUiThread {
                if (!activity.isFinishing) {
                    activity.setContentView(activity.buildContent(jobs, jobChoice))
                }
            }
        }.start()
    }

    private fun buildContent(jobs: List<ProofManager.Job>, jobChoice: String?): View {
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(makeLabel(getString(R.string.app_name), 22f, look.text, bold = true))
        column.addView(makeLabel(
            getString(if (jobs.isEmpty()) R.string.start_job_none else R.string.start_job_hint),
            14f,
            look.muted,
            bold = false
        ).apply { setPadding(0, dp(4), 0, dp(16)) })

        // With no jobs, the picker shows only the title and the "none" hint, so nothing can be
        // picked.
        if (jobs.isNotEmpty()) {
            // "All" sits on top.
            column.addView(
                jobRow(getString(R.string.topbar_all_jobs), getString(R.string.run_all_jobs_blurb), chosen = jobChoice == "all") {
                    finishWithResult("all", getString(R.string.start_job_all_blurb))
                }
            )
            for (job in jobs) {
                // Paused jobs are still listed and can be picked; they just carry a note.
                val detail = if (job.isPaused) getString(R.string.paused_job_disabled_run) else null
                column.addView(jobRow(job.name, detail, chosen = jobChoice == job.id) {
                    finishWithResult(job.id, getString(R.string.start_job_one_blurb, job.name))
                })
            }
        }

        val scroll = ScrollView(this).apply {
            // This lets the column stretch to the full screen height even when there are few rows.
            isFillViewport = true
            clipToPadding = false
        }
        scroll.addView(column, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // Each time insets arrive, the padding is set to the bar insets plus 16, 24, 16 and 16 dp.
        // The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            view.setPadding(
                bars.left + dp(16), bars.top + dp(24),
                bars.right + dp(16), bars.bottom + dp(16)
            )
            insets
        }
        return scroll
    }

    private fun jobRow(title: String, detail: String?, chosen: Boolean, pick: () -> Unit): View {
        // A chosen row swaps to the accent fill with ink-coloured text, so the earlier choice
        // stands out.
        val fill = if (chosen) look.accent else look.surface
        val labelColor = if (chosen) look.ink else look.text
        val above = GradientDrawable().apply { setColor(fill); cornerRadii = cornerRadii() }
        // The mask shares the corner shape, so the ripple stays inside the rounded or leaf
        // outline.
        val mask = GradientDrawable().apply { setColor(Color.WHITE); cornerRadii = cornerRadii() }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = dp(48)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = RippleDrawable(ColorStateList.valueOf(look.border), above, mask)
            isClickable = true
            isFocusable = true
            // Marks the preselected row for accessibility services as well.
            isSelected = chosen
            // An overlaid window must never decide your tap.
            filterTouchesWhenObscured = true
        }
        row.addView(makeLabel(title, 16f, labelColor, bold = false))
        if (detail != null) {
            row.addView(makeLabel(detail, 13f, if (chosen) look.ink else look.muted, bold = false))
        }
        row.setOnClickListener { pick() }
        row.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(8) }
        return row
    }

    private fun makeLabel(value: String, sp: Float, color: Int, bold: Boolean): TextView = TextView(this).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    /**
     * The result is truncated, not rounded. For example, 3 dp at a density of 1.5 is 4.5, which
     * becomes 4 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** The leaf shape rounds two opposite corners, mirrored for right-to-left layouts. */
    private fun cornerRadii(): FloatArray {
        val radius = dp(look.radius).toFloat()
        // A `GradientDrawable` takes x/y radius pairs for the corners in the order top-left,
        // top-right, bottom-right, bottom-left. Left to right, the leaf rounds the top-left and
        // bottom-right corners; right to left, it rounds the top-right and bottom-left ones.
        if (!look.leaf) return FloatArray(8) { radius }
        return if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            floatArrayOf(0f, 0f, radius, radius, 0f, 0f, radius, radius)
        } else {
            floatArrayOf(radius, radius, 0f, 0f, radius, radius, 0f, 0f)
        }
    }

    /**
     * The colours and shapes you set up, kept in the "look" preferences. Beneath that
     * it is the built-in fallback theme, so you always get the picker.
     */
    private class Look(
        val light: Boolean,
        val background: Int,
        val surface: Int,
        val border: Int,
        val text: Int,
        val muted: Int,
        val accent: Int,
        val ink: Int,
        val radius: Int,
        val leaf: Boolean,
        val lock: Boolean,
    ) {
        companion object {
            /**
             * Only the exact form `#RRGGBB` is accepted. A short form such as `#FFF`, an alpha
             * form, or the empty string that `optString` returns for a missing key all fall back.
             */
            private fun parseColorOr(value: String?, fallback: String): Int {
                val hex = if (value != null && hexPattern.matches(value)) value else fallback
                return Color.parseColor(hex)
            }

            private val hexPattern = Regex("#[0-9a-fA-F]{6}")

            fun load(context: Context): Look {
                // Missing or malformed preferences turn into an empty object, so every field takes
                // its default.
                val stored = try {
                    val raw = context.getSharedPreferences("look", Context.MODE_PRIVATE).getString("look", null)
                    JSONObject(raw ?: "{}")
                } catch (e: Exception) {
                    JSONObject()
                }
                val systemDark = (context.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                val theme = stored.optString("theme")
                // A theme of "light" or "dark" forces that mode, and anything else follows the
                // system night mode. For example, an empty theme on a device in night mode gives
                // `light = false`.
                val light = theme == "light" || (theme != "dark" && !systemDark)
                // Only the accent and ink come from the per-mode scheme; a missing scheme means
                // both use their defaults.
                val scheme = stored.optJSONObject(if (light) "light" else "dark")
                val accent = parseColorOr(scheme?.optString("accent"), "#FCC419")
                val ink = parseColorOr(scheme?.optString("ink"), "#161616")
                // A stored 50 becomes 32, and -3 becomes 0.
                val radius = stored.optInt("radius", 8).coerceIn(0, 32)
                val leaf = stored.optBoolean("leaf", false)
                val lock = stored.optBoolean("lock", false)

                // The five entries follow the constructor order. `oled` is only consulted in dark
                // mode.
                val slots = when {
                    light -> listOf("#f4f4f4", "#ffffff", "#e0e0e0", "#161616", "#525252") // background, surface, border, text, muted
                    stored.optBoolean("oled", false) -> listOf("#000000", "#161616", "#232323", "#f4f4f4", "#c6c6c6")
                    else -> listOf("#161616", "#262626", "#353535", "#f4f4f4", "#c6c6c6")
                }
                val colors = slots.map { Color.parseColor(it) }
                return Look(light, colors[0], colors[1], colors[2], colors[3], colors[4], accent, ink, radius, leaf, lock)
            }
        }
    }

    companion object {
        private const val REQUEST_UNLOCK = 1

        /**
         * Everything the picker can offer: the jobs from the job file, paused ones
         * included. Anything that goes wrong leaves the picker with no jobs.
         */
        fun readJobs(context: Context): List<ProofManager.Job> = try {
            // The job file sits in the job folder. Any read or parse failure ends in the catch
            // below.
            val root = JSONObject(File(FolderChangeNotifier.jobFolder(context), "sellelia.json").readText())
            val array = root.optJSONArray("jobs")
            // A missing "jobs" array gives an empty range, and elements that are not objects are
            // dropped.
            val objects = (0 until (array?.length() ?: 0)).mapNotNull { index -> array?.optJSONObject(index) }
            ProofManager.INSTANCE.prepareEntries(objects.map { entry ->
                ProofManager.Entry(
                    entry.optString("id"),
                    entry.optString("name"),
                    entry.optString("left"),
                    entry.optString("right"),
                    entry.optBoolean("disabled", false)
                )
            }) as List<ProofManager.Job>
        } catch (e: Exception) {
            // Only the exception class is logged.
            Log.w("SelleLia", "could not read the jobs for the automation picker: ${e.javaClass.simpleName}")
            emptyList()
        }
    }
}
