/*
 * Logs a throwable with its stack trace at error level under tag Logger.
 */
package unnamed

import android.util.Log

object Logger {
    fun log(e: Throwable) = Log.e("Logger", "$e", e)
}
