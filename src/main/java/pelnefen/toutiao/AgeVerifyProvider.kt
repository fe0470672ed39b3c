package pelnefen.toutiao

import android.content.Context

/**
 * A way to verify the user's age.
 */
interface AgeVerifyProvider {
    fun forceDisable(): Boolean

    fun canVerify(context: Context): Boolean

    fun showVerifyDialog(type: Int, callback: VerifyCallback)

    /**
     * Declares no members, so an empty object expression can be passed.
     */
    interface VerifyCallback
}
