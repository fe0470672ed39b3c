/*
 * Builds a full-screen dialog that the user cannot cancel, telling them they are below limitAge,
 * with one exit button. The companion create fills the message with the age and passes the dialog
 * to the callback when exit is tapped. What happens next, including dismissal, is left to the
 * caller.
 */
package com.bytedance.ttgame.sdk.module.account.pelnefen.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bytedance.ttgame.channel.R
import com.bytedance.ttgame.framework.module.widget.LifecycleDialog

class PelneFenAgeNotSatisfyDialog(context: Context, themeResId: Int) :
    LifecycleDialog(context, themeResId) {
    companion object {
        fun create(
            activity: Activity,
            limitAge: Int,
            callback: ((dialog: DialogInterface) -> Unit)?
        ): PelneFenAgeNotSatisfyDialog {
            val dialog =
                PelneFenAgeNotSatisfyDialog(activity, R.style.lifecycle_dialog)
            val view =
                LayoutInflater.from(dialog.context)
                    .inflate(R.layout.dialog_age_gate_age_not_satisfy, null)

            // If inflation yields null, no content or listeners are set, and the bare dialog is
            // still returned.
            view?.let {
                // limitAge is turned into a string for the placeholder, so 13 appears as "13" in
                // the message.
                it.findViewById<TextView>(R.id.tv_content)?.text =
                    dialog.context.getString(
                        R.string.gsdk_account_age_gate_age_not_satisfy_content,
                        limitAge.toString()
                    )

                it.findViewById<Button>(R.id.btn_exit)?.setOnClickListener {
                    callback?.invoke(dialog)
                }
                dialog.setContentView(it)
                dialog.window?.attributes?.run {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                // Back presses and outside touches are ignored, so the exit button is the only way
                // this dialog offers out.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
            }

            return dialog
        }
    }
}
