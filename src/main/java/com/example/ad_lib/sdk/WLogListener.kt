/*
 * Lets the host receive debug and error log lines by tag.
 */
package com.example.ad_lib.sdk

interface WLogListener {

    /**
     * Log.d
     */
    fun logD(tag: String, msg: String)

    /**
     * Log.e
     */
    fun logE(tag: String, msg: String)
}
