/*
 * Builds a full-screen dialog that the user cannot cancel, with a single try-again button. The
 * companion create passes the dialog to the callback when that button is tapped, so retrying and
 * dismissing are up to the caller.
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

class PelneFenNetworkErrorDialog(context: Context, themeResId: Int) :
    LifecycleDialog(context, themeResId) {
    companion object {
        fun create(
            activity: Activity,
            callback: ((dialog: DialogInterface) -> Unit)?
        ): PelneFenNetworkErrorDialog {
            val dialog =
                PelneFenNetworkErrorDialog(activity, R.style.lifecycle_dialog)
            val view =
                LayoutInflater.from(activity).inflate(R.layout.dialog_age_gate_network_error, null)

            // If inflation yields null, the dialog is returned with no content and keeps its
            // default cancel settings.
            view?.let {
                it.findViewById<Button>(R.id.btn_try_again)?.setOnClickListener {
                    callback?.invoke(dialog)
                }
                dialog.setContentView(it)
                dialog.window?.attributes?.run {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                // Back presses and outside touches cannot close it, so try again is the only exit
                // this dialog offers.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
            }

            return dialog
        }
    }
}
