package example

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.bytedance.ttgame.channel.R
import com.bytedance.ttgame.sdk.module.account.api.IAgeGateCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pelnefen.toutiao.PelneFenStorage
import pelnefen.toutiao.PelneFenWithUIManager
import stubs.AgeGateServerStub

/** Runs the age gate as a game would, against the stubs/ server, and answers the dialog it shows. */
@RunWith(RobolectricTestRunner::class)
class AgeGateExample {
    @Test
    fun run() {
        val server = AgeGateServerStub(0, PelneFenWithUIManager.WindowType.TYPE_AGE_CONFIRM, 18, 3600)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Must come before the gate, which reads the server URL and stored answer from here.
        PelneFenStorage.init(activity, server.url)

        PelneFenWithUIManager.pelneFenWithUI(activity, object : IAgeGateCallback {
            override fun onResult(isPassed: Boolean) = println("onResult: $isPassed")
        })

        // The server answers on a background thread; the dialog opens once the main looper runs.
        while (ShadowDialog.getLatestDialog() == null) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dialog = ShadowDialog.getLatestDialog()
        // !! ends the run if the shown dialog has no such button, as when it is not the
        // age-confirm dialog.
        val over = dialog.findViewById<Button>(R.id.btn_over_age)!!
        println("dialog shows: [${over.text}] [${dialog.findViewById<Button>(R.id.btn_below_age)!!.text}]")
        println("tapping: ${over.text}")
        // Over the limit age: the gate stores a pass and onResult prints true.
        over.performClick()
        server.stop()
    }
}
