/*
 * Builds a full-screen dialog that the user cannot cancel, with two buttons asking whether they
 * are above or below a given age. The companion create inflates the layout, puts limitAge into
 * both button labels, and sends both buttons to one callback. The over-age button passes true and
 * the below-age button passes false. The caller shows the returned dialog and decides in the
 * callback what happens next.
 */
package com.bytedance.ttgame.sdk.module.account.pelnefen.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.bytedance.ttgame.channel.R
import com.bytedance.ttgame.framework.module.widget.LifecycleDialog

class PelneFenAgeConfirmDialog(context: Context, themeResId: Int) :
    LifecycleDialog(context, themeResId) {
    companion object {
        fun create(
            activity: Activity,
            limitAge: Int,
            callback: ((dialog: DialogInterface, isAgeOver: Boolean) -> Unit)?
        ): PelneFenAgeConfirmDialog {
            val dialog = PelneFenAgeConfirmDialog(activity, R.style.lifecycle_dialog)
            val view = LayoutInflater.from(dialog.context).inflate(R.layout.dialog_age_gate_age_confirm, null)

            // If inflation yields null, the dialog is returned without content or listeners and
            // keeps the default cancel behaviour.
            view?.let {
                // limitAge is converted to text for the format string, so a limit of 18 puts "18"
                // into each label's placeholder.
                it.findViewById<Button>(R.id.btn_over_age)?.text =
                    dialog.context.getString(R.string.gsdk_account_age_gate_age_confirm_dialog_btn_over_age, limitAge.toString())

                it.findViewById<Button>(R.id.btn_below_age)?.text =
                    dialog.context.getString(R.string.gsdk_account_age_gate_age_confirm_dialog_btn_below_age, limitAge.toString())

                it.findViewById<Button>(R.id.btn_over_age)?.setOnClickListener {
                    // The callback does not close the dialog by itself, so the callback must
                    // dismiss the dialog it is given.
                    callback?.invoke(dialog, true)
                }
                it.findViewById<Button>(R.id.btn_below_age)?.setOnClickListener {
                    callback?.invoke(dialog, false)
                }
                dialog.setContentView(it)
                dialog.window?.attributes?.run {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                // With both cancel paths off, back presses and outside touches leave the dialog
                // open.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
            }

            return dialog
        }
    }
}
