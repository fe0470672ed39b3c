package com.bytedance.ttgame.sdk.module.account.api

/**
 * The gate server's settings, or why they could not be had.
 */
interface IAccountAgeGateCallback {
    fun onSuccess(currentTimestamp: Long, windowType: Int, limitAge: Int, isInCoolingPeriod: Boolean)

    /**
     * code is the HTTP status, or -1 when the request or the JSON threw.
     */
    fun onFail(code: Int, message: String)
}
