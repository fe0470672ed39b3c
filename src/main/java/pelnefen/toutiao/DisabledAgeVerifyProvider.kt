/*
 * Never force-disables, always says verification is possible, and showVerifyDialog shows nothing
 * and never calls back.
 */
package pelnefen.toutiao

import android.content.Context

class DisabledAgeVerifyProvider : AgeVerifyProvider {
    override fun forceDisable(): Boolean {
        return false
    }

    override fun canVerify(context: Context): Boolean {
        return true
    }

    override fun showVerifyDialog(
        type: Int,
        callback: AgeVerifyProvider.VerifyCallback
    ) {

    }
}
