// Plain stand-in for the host IDE's API: a progress indicator bound to the calling coroutine.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

class ProgressIndicator(private val job: Job) {
  fun checkCanceled() {
    if (job.isCancelled) throw CancellationException("cancelled")
  }
}

suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(ProgressIndicator(currentCoroutineContext().job))
