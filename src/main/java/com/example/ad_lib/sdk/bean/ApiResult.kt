package com.example.ad_lib.sdk.bean

/**
 * The result of a signed request to the server: the parsed response, or the exception that stopped it.
 */
sealed class ApiResult<out T> {

    /** The response, parsed into the expected type. */
    data class Success<out T>(val data: T) : ApiResult<T>()

    /** The request failed, or its response could not be parsed. */
    data class Failure(val exception: Exception) : ApiResult<Nothing>()
}
