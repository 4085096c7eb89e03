// Plain stand-in for the host IDE's API: a scope that cancels and joins its running children before it launches.
package com.jetbrains.cidr.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class PreemptiveCoroutineScope(name: String, parent: CoroutineScope) {
  private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext.job) + CoroutineName(name))

  @Synchronized
  fun launchCancelling(block: suspend CoroutineScope.() -> Unit): Job {
    val running = scope.coroutineContext.job.children.toList()
    return scope.launch {
      running.forEach { it.cancelAndJoin() }
      block()
    }
  }

  fun cancelAllChildren() = scope.coroutineContext.job.cancelChildren()
}
