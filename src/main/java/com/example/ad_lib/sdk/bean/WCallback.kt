/*
 * A generic single-method callback; ConsentInfoCallback implements it for Boolean.
 */
package com.example.ad_lib.sdk.bean

/**
 * A callback that is handed one value.
 */
interface WCallback<T> {
    fun onCall(value: T)
}
