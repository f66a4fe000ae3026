/*
 * Invokes the supplied listener with the level and message, both flags false.
 */
package app.network

class LogReporter (
 val code: Int ,
 val message: String,
 val listener: (Boolean, Int, String, Boolean) -> Unit,
 val level: Int
) {
    operator fun invoke() {
        listener(false, level, message, false)
    }

}
