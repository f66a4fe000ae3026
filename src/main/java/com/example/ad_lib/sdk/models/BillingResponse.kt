/*
 * A fixed failure record. The secondary constructor copies the code and message out of a
 * BillingResult, so the BillingResult object itself is not held.
 */
package com.example.ad_lib.sdk.models

import com.android.billingclient.api.BillingResult
import com.example.ad_lib.sdk.enums.ErrorType

/**
 * A billing failure: its type, response code and message, as handed to the purchase-failure callback.
 */
class BillingResponse(type: ErrorType, message: String, code: Int) {
    val errorType: ErrorType = type
    val responseCode: Int = code
    val debugMessage: String = message

    /** The failure from a Play billing result. */
    constructor(type: ErrorType, result: BillingResult) : this(type, result.debugMessage, result.responseCode)

    /**
     * Example: ERROR with code 6 and message m prints as ERROR(6): m.
     */
    override fun toString(): String = "$errorType($responseCode): $debugMessage"
}
