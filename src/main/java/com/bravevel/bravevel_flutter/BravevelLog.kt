/*
 * Forwards debug and info messages, with their tags, straight to android.util.Log.
 */
package com.bravevel.bravevel_flutter

import android.util.Log

/** The plugin's log, over android.util.Log. */
object BravevelLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
