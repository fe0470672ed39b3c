package pelnefen.toutiao

import timber.log.Timber

/**
 * Sends each step of the age gate as an event, its name and value, to the log through Timber; an
 * app forwards the events by planting a Timber tree.
 */
object PelneFenReporter {
    private const val TAG = "PelneFenReporter"

    fun sendPelneFenIsPassed(isPassed: Boolean) = send("pelnefen_is_passed", isPassed)

    fun sendPelneFenIsInCD(isInCD: Boolean) = send("pelnefen_is_in_cd", isInCD)

    fun sendPelneFenIsRequired(isRequired: Boolean) = send("pelnefen_is_required", isRequired)

    fun sendPelneFenShowNotSatisfyDialog() = send("pelnefen_show_not_satisfy_dialog", true)

    fun sendPelneFenNotSatisfyDialogQuit() = send("pelnefen_not_satisfy_dialog_quit", true)

    private fun send(event: String, value: Boolean) {
        // Logged at info level as "name=value" under the tag above; with no tree planted, Timber
        // drops it.
        Timber.tag(TAG).i("%s=%s", event, value)
    }
}
