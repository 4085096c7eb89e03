// Plain stand-in for the host IDE's API: the application's message bus, and read and write actions under one lock.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

object ApplicationManager {
  val messageBus = MessageBus()

  fun getApplication() = this
}

private val lock = ReentrantReadWriteLock()

suspend fun <T> readAction(action: () -> T): T = lock.read(action)

suspend fun <T> edtWriteAction(action: () -> T): T = lock.write(action)
