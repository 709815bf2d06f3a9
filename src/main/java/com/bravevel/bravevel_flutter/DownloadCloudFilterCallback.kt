/*
 * Passes a cloud download's outcome back through shared holders: it stores the success flag and
 * local path, then releases the latch so a waiting caller can read both.
 */
package com.bravevel.bravevel_flutter

import com.bravevel.effect.api.BravevelCloud
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Callback for cloud filter download operations. */
internal class DownloadCloudFilterCallback(
    private val ok: Ref.BooleanRef,
    private val path: Ref.ObjectRef<String?>,
    private val latch: CountDownLatch,
) : BravevelCloud.DownloadCallback {
    override fun onComplete(id: String, success: Boolean, localPath: String?, error: String?) {
        ok.element = success
        path.element = localPath
        // Counted down only after both holders are written.
        latch.countDown()
    }
}
