// Plain stand-in for the host IDE's API: logging through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CancellationException
import java.util.logging.Level

class Logger(private val delegate: java.util.logging.Logger) {
  fun info(message: String) = delegate.info(message)

  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  fun warnWithDebug(t: Throwable) = delegate.warning(t.toString())
}

inline fun <reified T : Any> logger(): Logger = Logger(java.util.logging.Logger.getLogger(T::class.java.name))

/**
 * Only CancellationException is rethrown here, unlike IntelliJ, which also rethrows its
 * control-flow exceptions.
 */
fun Throwable.rethrowControlFlowException() {
  if (this is CancellationException) throw this
}
