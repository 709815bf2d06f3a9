/*
 * Logs a debug line when a recording finishes, ignoring the output path, success flag and error
 * message.
 */
package com.bravevel.bravevel_flutter

import com.bravevel.effect.api.BravevelSDK

internal class DisposeRecordingCallback : BravevelSDK.RecordingCallback {
    override fun onCompleted(outputPath: String?, success: Boolean, error: String?) {
        BravevelLog.d("BravevelFlutterPlugin", "Recording stopped during dispose")
    }
}
