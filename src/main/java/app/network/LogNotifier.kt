/*
 * Passes tag, code and message, flagged false, to ApiClient's error callback if registered.
 */
package app.network

class LogNotifier(
    private val tag: String,
    private val code: Int,
    private val message: String
) {
    operator fun invoke() {
        ApiClient.errorCallback?.invoke(
            false,
            tag,
            code,
            message
        )
    }
}
