/*
 * Runs an age gate with the SDK's own dialogs and reports the outcome to an IAgeGateCallback.
 * pelneFenWithUI first checks the stored result in PelneFenStorage. If no pass is stored, it asks
 * judgePelneFenNoUI for a verdict, which leads to a refusal during cooling, a birth-date picker, a
 * yes/no confirmation, or a plain pass. Answers from the picker and the confirmation are stored
 * and reported, so a later call with a stored pass returns at once. The callback gets true on a
 * pass, and false only when the user exits the refusal dialog.
 */
package pelnefen.toutiao

import android.app.Activity
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenAgeConfirmDialog
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenAgeNotSatisfyDialog
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenDateSelectDialog
import com.bytedance.ttgame.sdk.module.account.pelnefen.ui.PelneFenNetworkErrorDialog
import com.bytedance.ttgame.sdk.module.account.api.IAccountAgeGateCallback
import com.bytedance.ttgame.sdk.module.account.api.IAgeGateCallback
import java.util.Calendar
import timber.log.Timber

/**
 * 使用 SDK 自带的弹窗执行年龄验证流程
 */
object PelneFenWithUIManager {
    private const val TAG = "PelneFenWithUIManager"

    @JvmStatic
    fun pelneFenWithUI(activity: Activity?, callback: IAgeGateCallback?) {
        Timber.tag(TAG).d("pelneFenWithUI -> activity:$activity, callback:$callback")

        // A stored pass skips every dialog and the remote query, and the callback gets true at
        // once.
        if (PelneFenStorage.queryPelneFenNoUI()) {
            PelneFenReporter.sendPelneFenIsPassed(true)

            callback?.onResult(true)
            Timber.tag(TAG).d("pelneFenWithUI -> current age gate status is true, so do nothing")
            return
        }
        PelneFenReporter.sendPelneFenIsPassed(false)

        // On failure, the network error dialog offers a retry. On success, the cooling flag is
        // checked before the window type.
        PelneFenStorage.judgePelneFenNoUI(
            object : IAccountAgeGateCallback {
                override fun onSuccess(
                    currentTimestamp: Long,
                    windowType: Int,
                    limitAge: Int,
                    isInCoolingPeriod: Boolean,
                ) {
                    Timber.tag(TAG)
                        .d(
                            "pelneFenWithUI -> onSuccess, currentTimestamp:$currentTimestamp, windowType:$windowType, limitAge:$limitAge, " +
                                    "isInCoolingPeriod:$isInCoolingPeriod",
                        )
                    PelneFenReporter.sendPelneFenIsInCD(isInCoolingPeriod)

                    // During cooling no question is asked: the user goes straight to the refusal
                    // dialog, which ends with false.
                    if (isInCoolingPeriod) {
                        showNotSatisfyPelneFenDialog(activity, limitAge, callback)
                        Timber.tag(TAG).d("pelneFenWithUI -> current is in cooling period")
                        return
                    }

                    when (windowType) {
                        WindowType.TYPE_DATE_SELECT -> {
                            showDateSelectDialog(activity, currentTimestamp, limitAge, callback)
                        }

                        WindowType.TYPE_AGE_CONFIRM -> {
                            showAgeConfirmDialog(
                                activity,
                                currentTimestamp,
                                limitAge,
                                callback
                            )
                        }

                        else -> {
                            // Any other window type, including TYPE_UNKNOWN, passes without
                            // storing anything, so the next call queries again.
                            callback?.onResult(true)
                            Timber.tag(TAG)
                                .d("pelneFenWithUI -> window type is not match any type dialog, windowType:$windowType")
                        }
                    }
                }

                override fun onFail(code: Int, message: String) {
                    Timber.tag(TAG).d("pelneFenWithUI -> onFail, code:$code, message:$message")
                    showNetworkErrorDialog(activity, callback, code, message)
                }
            }
        )
    }

    private fun showNetworkErrorDialog(
        activity: Activity?,
        callback: IAgeGateCallback?,
        code: Int,
        message: String,
    ) {
        Timber.tag(TAG).d("showNetworkErrorDialog")

        // With a null activity no dialog is shown and the callback is never called. The same holds
        // for every dialog helper here.
        activity?.let {
            PelneFenNetworkErrorDialog.create(it) { dialog ->
                dialog.dismiss()
                // Retry re-runs the whole flow, including the stored-result check, with the same
                // activity and callback.
                pelneFenWithUI(it, callback)
            }.showDialog()
        }
    }

    private fun showAgeConfirmDialog(
        activity: Activity?,
        timestamp: Long,
        limitAge: Int,
        callback: IAgeGateCallback?,
    ) {
        Timber.tag(TAG).d("showAgeConfirmDialog")

        activity?.let {
            PelneFenAgeConfirmDialog.create(it, limitAge) { dialog, isOverAgeLimit ->
                Timber.tag(TAG).d("showNetworkErrorDialog -> isOverAgeLimit:$isOverAgeLimit")
                // The answer is stored before the callback, so a later call to pelneFenWithUI sees
                // it.
                PelneFenStorage.modifyPelneFenNoUI(isOverAgeLimit)

                PelneFenReporter.sendPelneFenIsRequired(isOverAgeLimit)

                dialog.dismiss()

                // A "no" answer leads to the refusal dialog rather than an immediate false.
                if (isOverAgeLimit) {
                    callback?.onResult(true)
                } else {
                    showNotSatisfyPelneFenDialog(activity, limitAge, callback)
                }
            }.showDialog()
        }
    }

    private fun showDateSelectDialog(
        activity: Activity?,
        timestamp: Long,
        limitAge: Int,
        callback: IAgeGateCallback?,
    ) {
        Timber.tag(TAG).d("showDateSelectDialog")

        activity?.let {
            PelneFenDateSelectDialog.create(it) { dialog ->
                val selectedTimestamp =
                    (dialog as PelneFenDateSelectDialog).selectedTimestamp / 1000

                // A value of zero or less means no date was picked: the dialog stays open and
                // nothing is stored or reported.
                if (selectedTimestamp > 0) {
                    val limitedTimestamp = getLimitTimestamp(timestamp * 1000, limitAge) / 1000

                    // Strictly earlier means old enough. With limitAge 18, a birth instant exactly
                    // 18 years before now fails, and one day earlier passes.
                    if (selectedTimestamp < limitedTimestamp) {
                        PelneFenStorage.modifyPelneFenNoUI(true)
                        PelneFenReporter.sendPelneFenIsRequired(true)

                        callback?.onResult(true)
                    } else {
                        // The refusal dialog is shown first and then false is stored. The callback
                        // only hears false once the user exits that dialog.
                        showNotSatisfyPelneFenDialog(activity, limitAge, callback)
                        PelneFenStorage.modifyPelneFenNoUI(false)

                        PelneFenReporter.sendPelneFenIsRequired(false)
                    }

                    dialog.dismiss()
                    Timber.tag(TAG)
                        .d("showNetworkErrorDialog -> selectedTimestamp:$selectedTimestamp, limitedTimestamp:$limitedTimestamp")
                } else {
                    Timber.tag(TAG)
                        .d("showNetworkErrorDialog -> have not select time, selectedTimestamp:$selectedTimestamp")
                }
            }.showDialog()
        }
    }

    internal fun showNotSatisfyPelneFenDialog(
        activity: Activity?,
        limitAge: Int,
        callback: IAgeGateCallback?,
    ) {
        Timber.tag(TAG).d("showNotSatisfyPelneFenDialog")

        activity?.apply {
            PelneFenAgeNotSatisfyDialog.create(this, limitAge) { dialog ->
                Timber.tag(TAG).d("showNotSatisfyPelneFenDialog -> onExit")

                dialog.dismiss()

                callback?.onResult(false)

                PelneFenReporter.sendPelneFenNotSatisfyDialogQuit()
            }.showDialog()

            // The shown event is sent as soon as the dialog is displayed, before the user reacts.
            // The quit event is sent later, on exit.
            PelneFenReporter.sendPelneFenShowNotSatisfyDialog()
        }
    }

    /**
     * Moves a millisecond instant back by limitAge years in the default time zone, keeping month,
     * day and time of day. The default Calendar is lenient, so the 29th of February moved into a
     * non-leap year rolls to the 1st of March. limitAge 0 returns the input unchanged.
     */
    internal fun getLimitTimestamp(timestamp: Long, limitAge: Int): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = timestamp
        }

        calendar.set(
            calendar[Calendar.YEAR] - limitAge,
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH],
        )

        return calendar.timeInMillis
    }

    /**
     * These values are matched against windowType from the judge callback. Only TYPE_DATE_SELECT
     * and TYPE_AGE_CONFIRM open a dialog.
     */
    interface WindowType {
        companion object {
            /**
             * 未知，不展示任何弹窗
             */
            const val TYPE_UNKNOWN = 0

            /**
             * 展示日期选择 dialog
             */
            const val TYPE_DATE_SELECT = 1

            /**
             * 展示年龄确定 dialog
             */
            const val TYPE_AGE_CONFIRM = 2
        }
    }
}
