/*
 * Turns the copy-finished callback into a coroutine result by resuming the suspended continuation
 * with the copy result code; the isActive check skips a continuation that was already cancelled or
 * resumed.
 */
package com.altevel.player

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PixelCopyListener(
    private val continuation: CancellableContinuation<Int>
) : LegacyApi21.CopyListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        if (continuation.isActive) continuation.resume(copyResult)
    }
}
