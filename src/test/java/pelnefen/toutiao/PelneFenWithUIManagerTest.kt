/*
 * Robolectric tests that run the age gate end to end against local HTTP server stubs. They tap the
 * dialogs it shows and check three things: the answers reaching callback, the answer kept by
 * PelneFenStorage, and the events sent through Timber. Most tests start a stub and point
 * PelneFenStorage.init at its URL. They may store an earlier answer, then call pelneFenWithUI. The
 * server replies on a background thread and its answer is posted to the main looper, so the tests
 * poll with await instead of asserting at once. PelneFenStorage is a shared object, and each init
 * rebinds its storage and URL.
 */
package pelnefen.toutiao

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.bytedance.ttgame.channel.R
import com.bytedance.ttgame.sdk.module.account.api.IAccountAgeGateCallback
import com.bytedance.ttgame.sdk.module.account.api.IAgeGateCallback
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenAgeConfirmDialog
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenAgeNotSatisfyDialog
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenDateSelectDialog
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenNetworkErrorDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AgeGateServerStub
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class PelneFenWithUIManagerTest {
    /**
     * Built through setup(), the activity is the context for storage and for the dialogs.
     * Robolectric makes a fresh one for each test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Every stub started by a test is kept here so that tearDown can stop it, even when an
     * assertion has already failed.
     */
    private val servers = mutableListOf<AgeGateServerStub>()
    private val results = mutableListOf<Boolean>()
    private val callback = object : IAgeGateCallback {
        override fun onResult(isPassed: Boolean) {
            results.add(isPassed)
        }
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        // Removes the tree planted in eachStepIsReported, so it stops collecting events in later
        // tests.
        Timber.uprootAll()
    }

    /**
     * Port 0 lets the system pick a free port, and the stub's url reports the port actually bound.
     * The network error test passes a fixed port so it can reopen a closed one.
     */
    private fun startServer(windowType: Int, limitAge: Int = 18, coolingPeriod: Long = 3600, port: Int = 0) =
        AgeGateServerStub(port, windowType, limitAge, coolingPeriod).also { servers.add(it) }

    /** Points the gate at a new server, stores an answer when one is given, and runs the gate. */
    private fun startGate(windowType: Int, limitAge: Int = 18, coolingPeriod: Long = 3600, stored: Boolean? = null) {
        // init must come first: modifyPelneFenNoUI returns without storing anything while
        // preferences is null. A stored false also records the fail time that the cooling check
        // compares against.
        PelneFenStorage.init(activity, startServer(windowType, limitAge, coolingPeriod).url)
        stored?.let { PelneFenStorage.modifyPelneFenNoUI(it) }
        PelneFenWithUIManager.pelneFenWithUI(activity, callback)
    }

    /** Runs the main looper until value gives something, as the server answers on another thread. */
    private fun <T> await(value: () -> T?): T {
        // Gives up after 500 rounds of about 10 ms each, roughly five seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // repeat is inline, so this return leaves await itself with the first non-null value.
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came")
    }

    /**
     * The latest dialog may be an earlier one that is already dismissed, or of another class.
     * Polling continues until a showing dialog of type T appears.
     */
    private inline fun <reified T : Dialog> awaitDialog(): T =
        await { (ShadowDialog.getLatestDialog() as? T)?.takeIf { it.isShowing } }

    private fun click(dialog: Dialog, id: Int) {
        // The !! fails the test when the layout lacks the id. Idling afterwards runs work the
        // click posted to the main looper.
        dialog.findViewById<Button>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pickBirthDate(dialog: PelneFenDateSelectDialog, calendar: Calendar) {
        dialog.findViewById<TextView>(R.id.tv_date_selector)!!.performClick()
        // Tapping the date field opens a DatePickerDialog, which is now the latest dialog. Its
        // positive button delivers the chosen date.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * For example, yearsAgo(30) is today's date with the year moved back by 30.
     */
    private fun yearsAgo(years: Int) = Calendar.getInstance().apply { add(Calendar.YEAR, -years) }

    @Test
    fun storedPassAnswersTrueWithNoDialogAndNoServerCall() {
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, stored = true)

        // The pass is checked before the looper is idled, so a stored pass must be answered
        // synchronously, with no server round trip.
        assertEquals(listOf(true), results)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun birthDateBeforeTheLimitPassesAndIsStored() {
        startGate(PelneFenWithUIManager.WindowType.TYPE_DATE_SELECT)
        val dialog = awaitDialog<PelneFenDateSelectDialog>()
        val continueButton = dialog.findViewById<Button>(R.id.btn_continue)!!
        val dateView = dialog.findViewById<TextView>(R.id.tv_date_selector)!!
        assertFalse(continueButton.isEnabled)
        assertEquals(activity.getString(R.string.gsdk_account_age_gate_date_select_dialog_date_hint), dateView.text.toString())

        val birthDate = yearsAgo(30)
        pickBirthDate(dialog, birthDate)
        assertEquals(SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()).format(birthDate.time), dateView.text.toString())
        assertTrue(continueButton.isEnabled)
        click(dialog, R.id.btn_continue)

        assertEquals(listOf(true), results)
        assertFalse(dialog.isShowing)
        assertTrue(PelneFenStorage.queryPelneFenNoUI())
    }

    @Test
    fun birthDateOnOrAfterTheLimitFailsAndShowsNotSatisfy() {
        startGate(PelneFenWithUIManager.WindowType.TYPE_DATE_SELECT)
        val dialog = awaitDialog<PelneFenDateSelectDialog>()
        // Continue before a date is picked must keep the dialog open.
        click(dialog, R.id.btn_continue)
        assertTrue("Continue does nothing before a date is picked", dialog.isShowing)

        // The birth date is exactly the limit timestamp, at 18. The expected failure shows that
        // the limit date itself does not pass.
        val limitDate = Calendar.getInstance().apply {
            timeInMillis = PelneFenWithUIManager.getLimitTimestamp(timeInMillis, 18)
        }
        pickBirthDate(dialog, limitDate)
        click(dialog, R.id.btn_continue)

        awaitDialog<PelneFenAgeNotSatisfyDialog>()
        assertTrue(results.isEmpty())
        assertFalse(PelneFenStorage.queryPelneFenNoUI())
    }

    @Test
    fun limitDateKeepsMonthAndDayAndMovesFeb29ToMar1() {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val limit = { date: String, age: Int ->
            format.format(PelneFenWithUIManager.getLimitTimestamp(format.parse(date)!!.time, age))
        }
        // 2024-03-10 at age 18 gives 2006-03-10. 2006 has no Feb 29, so 2024-02-29 becomes
        // 2006-03-01. 2008 is a leap year, so at age 16 it stays 2008-02-29.
        assertEquals("2006-03-10", limit("2024-03-10", 18))
        assertEquals("2006-03-01", limit("2024-02-29", 18))
        assertEquals("2008-02-29", limit("2024-02-29", 16))
    }

    @Test
    fun ageConfirmOverPassesAndBelowShowsNotSatisfy() {
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, limitAge = 21)
        var dialog = awaitDialog<PelneFenAgeConfirmDialog>()
        assertTrue(dialog.findViewById<Button>(R.id.btn_over_age)!!.text.contains("21"))
        assertTrue(dialog.findViewById<Button>(R.id.btn_below_age)!!.text.contains("21"))
        click(dialog, R.id.btn_over_age)
        assertEquals(listOf(true), results)
        assertTrue(PelneFenStorage.queryPelneFenNoUI())

        results.clear()
        // With coolingPeriod 0 the stored fail can never be in cooling: now minus the fail time is
        // at least 0, and 0 < 0 is false. The confirm dialog is shown again.
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, limitAge = 21, coolingPeriod = 0, stored = false)
        // The type parameter is inferred from dialog, so this waits for a new
        // PelneFenAgeConfirmDialog.
        dialog = awaitDialog()
        click(dialog, R.id.btn_below_age)
        awaitDialog<PelneFenAgeNotSatisfyDialog>()
        assertTrue(results.isEmpty())
        assertFalse(PelneFenStorage.queryPelneFenNoUI())
    }

    @Test
    fun storedFailInCoolingPeriodGoesStraightToNotSatisfyAndExitAnswersFalse() {
        // The fail stored just now is about 0 seconds old, under the default 3600, so the gate
        // skips asking and opens the not-satisfy dialog.
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, limitAge = 13, stored = false)

        val dialog = awaitDialog<PelneFenAgeNotSatisfyDialog>()
        assertEquals(
            activity.getString(R.string.gsdk_account_age_gate_age_not_satisfy_content, "13"),
            dialog.findViewById<TextView>(R.id.tv_content)!!.text.toString(),
        )
        click(dialog, R.id.btn_exit)
        assertEquals(listOf(false), results)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun storedFailAfterTheCoolingPeriodAsksAgain() {
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, coolingPeriod = 0, stored = false)

        awaitDialog<PelneFenAgeConfirmDialog>()
    }

    @Test
    fun networkErrorShowsDialogAndTryAgainPassesOnceServerAnswers() {
        // This stub only reserves a free port. Stopping it makes the first request fail to
        // connect, which storage reports as onFail(-1, ...).
        val down = startServer(PelneFenWithUIManager.WindowType.TYPE_UNKNOWN)
        val url = down.url
        val port = url.substringAfterLast(':').substringBefore('/').toInt()
        down.stop()
        PelneFenStorage.init(activity, url)
        PelneFenWithUIManager.pelneFenWithUI(activity, callback)

        val dialog = awaitDialog<PelneFenNetworkErrorDialog>()
        // A new stub on the same port lets Try again reach a server. Window type TYPE_UNKNOWN then
        // answers true with no further dialog.
        startServer(PelneFenWithUIManager.WindowType.TYPE_UNKNOWN, port = port)
        click(dialog, R.id.btn_try_again)

        assertEquals(listOf(true), await { results.takeIf { it.isNotEmpty() } })
        assertFalse(dialog.isShowing)
    }

    @Test
    fun httpErrorFailsWithItsStatus() {
        // The stub serves only /age_gate, so the changed path gets 404. That is at least 400, so
        // judgePelneFenNoUI calls onFail with that code.
        PelneFenStorage.init(activity, startServer(PelneFenWithUIManager.WindowType.TYPE_UNKNOWN).url.replace("age_gate", "missing"))
        var failure: Int? = null
        PelneFenStorage.judgePelneFenNoUI(object : IAccountAgeGateCallback {
            override fun onSuccess(currentTimestamp: Long, windowType: Int, limitAge: Int, isInCoolingPeriod: Boolean) {
                // A success sets 0 rather than staying null, so a wrong success fails the
                // assertion at once instead of timing out.
                failure = 0
            }

            override fun onFail(code: Int, message: String) {
                failure = code
            }
        })
        assertEquals(404, await { failure })
    }

    @Test
    fun unknownWindowTypeAnswersTrueWithNoDialog() {
        // 7 is taken as a window type the gate does not handle; the test expects a pass with no
        // dialog.
        startGate(7)

        assertEquals(listOf(true), await { results.takeIf { it.isNotEmpty() } })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun eachStepIsReported() {
        val events = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // Only messages tagged by PelneFenReporter are kept. Each one reads as
                // event=value.
                if (tag == "PelneFenReporter") events.add(message)
            }
        })
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, coolingPeriod = 0, stored = false)
        click(awaitDialog<PelneFenAgeConfirmDialog>(), R.id.btn_below_age)
        click(awaitDialog<PelneFenAgeNotSatisfyDialog>(), R.id.btn_exit)
        // No answer is stored here. The fail from the first run is recent and the default cooling
        // period is 3600, so this run reports is_in_cd=true and goes straight to the not-satisfy
        // dialog.
        startGate(PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM)
        awaitDialog<PelneFenAgeNotSatisfyDialog>()

        assertEquals(
            listOf(
                "pelnefen_is_passed=false", "pelnefen_is_in_cd=false", "pelnefen_is_required=false",
                "pelnefen_show_not_satisfy_dialog=true", "pelnefen_not_satisfy_dialog_quit=true",
                "pelnefen_is_passed=false", "pelnefen_is_in_cd=true", "pelnefen_show_not_satisfy_dialog=true",
            ),
            events,
        )
    }

    @Test
    fun disabledProviderCanVerifyAndShowsNothing() {
        // Checks only what the interface exposes: verification is possible, it is not
        // force-disabled, and showing the dialog opens no dialog.
        val provider: AgeVerifyProvider = DisabledAgeVerifyProvider()

        assertTrue(provider.canVerify(activity))
        assertFalse(provider.forceDisable())
        provider.showVerifyDialog(1, object : AgeVerifyProvider.VerifyCallback {})
        assertNull(ShadowDialog.getLatestDialog())
    }
}
