/*
 * Shows a full-screen dialog that the user cannot cancel, where they pick a date and then
 * continue. The companion create wires the continue button to the callback and then calls the
 * overridden setContentView. That override binds the date label and the button, and resets the
 * screen to its unpicked state, with continue disabled. Tapping the label opens a system date
 * picker. A pick formats the date into the label, enables continue and stores selectedTimestamp,
 * which the callback can read from the dialog.
 */
package com.bytedance.ttgame.sdk.module.account.pelnefen.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.bytedance.ttgame.channel.R
import com.bytedance.ttgame.framework.module.widget.LifecycleDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.app.Activity
import android.content.DialogInterface

class PelneFenDateSelectDialog(context: Context, themeResId: Int) :
    LifecycleDialog(context, themeResId) {
    /**
     * Both views are held so that setDate and resetSelection can restyle them after layout. They
     * stay null if the layout lacks the ids.
     */
    private var dateView: TextView? = null
    private var continueButton: Button? = null
    /**
     * Milliseconds of the picked date. Zero means nothing has been picked yet, and only setDate
     * changes it.
     */
    var selectedTimestamp = 0L
        private set

    companion object {
        fun create(
            activity: Activity,
            continueCallback: ((dialog: DialogInterface) -> Unit)?
        ): PelneFenDateSelectDialog {
            val dialog = PelneFenDateSelectDialog(activity, R.style.lifecycle_dialog)
            val view =
                LayoutInflater.from(dialog.context).inflate(R.layout.dialog_age_gate_date_select, null)

            view?.let {
                it.findViewById<Button>(R.id.btn_continue)?.setOnClickListener {
                    continueCallback?.invoke(dialog)
                }
                dialog.setContentView(it)
                dialog.window?.attributes?.run {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
            }

            return dialog
        }
    }

    /**
     * The date view must be bound before the button, because resetSelection, called from
     * bindContinueButton, writes the hint into dateView. If the order were swapped, the hint would
     * not appear.
     */
    override fun setContentView(view: View) {
        bindDateView(view.findViewById<TextView>(R.id.tv_date_selector))
        bindContinueButton(view.findViewById<Button>(R.id.btn_continue))
        super.setContentView(view)
    }

    private fun bindContinueButton(continueView: Button?) {
        continueButton = continueView
        // Runs after the listener from create is attached, so continue starts disabled until a
        // date is picked.
        resetSelection()
    }

    private fun bindDateView(dateView: TextView?) {
        // Bind date view
        dateView?.let {
            this.dateView = it

            it.setOnClickListener { showDatePicker() }
        }
    }

    private fun showDatePicker() {
        val datePicker: DatePickerDialog
        // The same calendar is set to the start date and later receives the pick. calendar.set
        // changes only the date, so the time of day from now or from the earlier pick stays.
        val calendar = Calendar.getInstance(Locale.getDefault())

        val onDateSetListener =
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                calendar.set(year, monthOfYear, dayOfMonth)

                setDate(calendar.time)
            }
        // Without a prior pick the picker opens on today. Otherwise it opens on the stored date.
        // Months stay zero-based in both directions.
        if (selectedTimestamp <= 0) {
            calendar.time = Date()
            datePicker = DatePickerDialog(
                context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        } else {
            calendar.time = Date(selectedTimestamp)
            datePicker = DatePickerDialog(
                context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        }

        // Clearing the dim flag keeps the age dialog behind the picker from being darkened a
        // second time.
        datePicker.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        datePicker.show()
    }

    private fun setDate(date: Date) {
        // Update date view
        dateView?.run {
            // For example, a pick of 5 March 2010 shows as "03-05-2010".
            text = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()).format(date)
        }
        dateView?.setTextColor(context.resources.getColor(R.color.gsdk_account_color_222))

        // Enable button
        continueButton?.isEnabled = true
        continueButton?.background = context.resources.getDrawable(R.drawable.select_button_click)
        continueButton?.setTextColor(context.resources.getColor(android.R.color.white))

        // Save selected timestamp to time in milliseconds
        selectedTimestamp = date.time
    }

    /**
     * Restores the unpicked look: a grey hint text and a grey, disabled continue button.
     */
    private fun resetSelection() {
        continueButton?.isEnabled = false

        // Update date view
        dateView?.text = context.getString(R.string.gsdk_account_age_gate_date_select_dialog_date_hint)
        dateView?.setTextColor(context.resources.getColor(R.color.gsdk_account_color_666))

        // Disable button
        continueButton?.background =
            context.resources.getDrawable(R.drawable.shape_enter_game_gray)
        continueButton?.setTextColor(context.resources.getColor(R.color.gsdk_account_color_666))
    }
}
