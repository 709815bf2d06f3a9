/*
 * Receives the SDK's recording-completion callback and ignores all of its arguments.
 */
package com.bravevel.bravevel_flutter

import com.bravevel.effect.api.BravevelSDK

internal class CleanupRecordingCallback : BravevelSDK.RecordingCallback {
    override fun onCompleted(outputPath: String?, success: Boolean, error: String?) {
    }
}
