package com.bytedance.ttgame.sdk.module.account.api

/**
 * The age gate's answer to its caller: true when the user may play.
 */
interface IAgeGateCallback {
    /**
     * Not called while the not-satisfy dialog shows; its exit answers false.
     */
    fun onResult(isPassed: Boolean)
}
