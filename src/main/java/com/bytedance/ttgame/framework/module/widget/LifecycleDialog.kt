package com.bytedance.ttgame.framework.module.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context

/**
 * Dialog bound to the activity that opens it; it is not shown once that activity is finishing or
 * destroyed.
 */
open class LifecycleDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    init {
        (context as? Activity)?.let { setOwnerActivity(it) }
    }

    fun showDialog() {
        val activity = ownerActivity
        // An ownerActivity of null, as when the context is not an Activity, never stops the dialog
        // from showing.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
            return
        }
        show()
    }
}
