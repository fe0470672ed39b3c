package pelnefen.toutiao

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.sdk.module.account.api.IAccountAgeGateCallback
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The age gate's stored answer, and the remote check of the gate's settings.
 */
object PelneFenStorage {
    private const val PREFS_NAME = "pelnefen_age_gate"
    private const val KEY_IS_PASSED = "is_passed"
    private const val KEY_FAIL_TIMESTAMP = "fail_timestamp"

    /**
     * Null until init; reads then give false and writes are dropped.
     */
    private var preferences: SharedPreferences? = null
    private var judgeUrl: String? = null

    /**
     * Called once before the gate: keeps the app's storage and the URL of the gate server.
     */
    @JvmStatic
    fun init(context: Context, judgeUrl: String) {
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        this.judgeUrl = judgeUrl
    }

    fun queryPelneFenNoUI(): Boolean = preferences?.getBoolean(KEY_IS_PASSED, false) ?: false

    /**
     * Stores the answer; a fail also stores when it was given, in seconds, for the cooling period.
     */
    fun modifyPelneFenNoUI(isPassed: Boolean) {
        val editor = preferences?.edit() ?: return
        editor.putBoolean(KEY_IS_PASSED, isPassed)
        if (!isPassed) {
            // Seconds, to compare with the server's current_timestamp. A pass leaves an older fail
            // time in place; isInCoolingPeriod ignores it because it checks the pass first.
            editor.putLong(KEY_FAIL_TIMESTAMP, System.currentTimeMillis() / 1000)
        }
        // apply changes the in-memory values at once, so a read right after sees them; the disk
        // write follows later.
        editor.apply()
    }

    /**
     * Asks the gate server for its settings on a background thread and answers on the main thread.
     */
    fun judgePelneFenNoUI(callback: IAccountAgeGateCallback) {
        val url = judgeUrl
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            // Each branch yields the callback call as a lambda, so this thread only decides the
            // answer and the main thread runs it.
            val answer: () -> Unit = try {
                // A null judgeUrl, as before init, makes URL throw, which the catch turns into
                // onFail(-1, ...).
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    val code = connection.responseCode
                    // A status of 400 or more is a fail with that status; the body is not read.
                    if (code >= 400) {
                        val message = connection.responseMessage ?: "HTTP $code"
                        ({ callback.onFail(code, message) })
                    } else {
                        // A body that is not JSON or lacks a key throws and ends in onFail(-1,
                        // ...).
                        val body = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        val currentTimestamp = body.getLong("current_timestamp")
                        val windowType = body.getInt("window_type")
                        val limitAge = body.getInt("limit_age")
                        val isInCoolingPeriod = isInCoolingPeriod(currentTimestamp, body.getLong("cooling_period"))
                        ({ callback.onSuccess(currentTimestamp, windowType, limitAge, isInCoolingPeriod) })
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ({ callback.onFail(-1, e.toString()) })
            }
            // Exactly one callback per call, always on the main thread.
            mainHandler.post(answer)
        }.start()
    }

    /**
     * True while a stored fail is less than coolingPeriod seconds old at currentTimestamp.
     */
    private fun isInCoolingPeriod(currentTimestamp: Long, coolingPeriod: Long): Boolean {
        val prefs = preferences ?: return false
        // A stored pass, or no fail ever stored, is never in the cooling period.
        if (queryPelneFenNoUI() || !prefs.contains(KEY_FAIL_TIMESTAMP)) {
            return false
        }
        // Compares device seconds with the server's. Example: fail at 1000, server time 4000,
        // period 3600: 3000 < 3600, so still cooling.
        return currentTimestamp - prefs.getLong(KEY_FAIL_TIMESTAMP, 0) < coolingPeriod
    }
}
